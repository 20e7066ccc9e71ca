package com.renravex.animedorama;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.renravex.animedorama.ui.AnimeDorama;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the job tests share: the stores behind the app, waiting for it, and reading its screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /**
     * One password for every account the tests create, so a sign-in form can reuse it.
     */
    protected static final String PASSWORD = "secreto1";

    protected static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    /**
     * Frames are drawn only as the test moves the clock on: a view that asks for a new layout on
     * every frame (TextInputLayout with an end icon does) would otherwise never let the looper idle.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper, a frame at a time, until the condition holds while the app's threads go on. */
    protected static void waitUntil(BooleanSupplier condition) {
        // 250 rounds give about 5 s of real sleep and 4.25 s of looper time (17 ms each) before
        // the test fails.
        for (int i = 0; i < 250; i++) {
            frame();
            // Checked after each frame, so even a condition that already holds costs one frame.
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        // A last check after the final round; it fails with "timed out" only if the condition
        // still does not hold.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets the app's worker threads (some wait 500 ms) and their posted work finish. */
    protected static void settle() {
        // 40 rounds give about 800 ms of real sleep, enough for the 500 ms waits, and 680 ms of
        // looper time.
        for (int i = 0; i < 40; i++) {
            frame();
            sleep(20);
        }
    }

    private static void frame() {
        // Moves the looper clock by about one frame at 60 Hz, so posted work and frames due by
        // then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped so callers need not declare InterruptedException.
            throw new IllegalStateException(e);
        }
    }

    /** The stand-ins answer at once, so their tasks are read on the test's (main) thread. */
    protected static <T> T result(Task<T> task) throws Exception {
        // Read without waiting: a task that is not yet complete fails the test here.
        assertTrue(task.isComplete());
        if (!task.isSuccessful()) {
            // The task's own failure is rethrown, so the test reports the real cause.
            throw task.getException();
        }
        return task.getResult();
    }

    protected static String signUp(String email) throws Exception {
        result(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD));
        // Creating the account also signs it in, so the current uid is the new user's.
        return FirebaseAuth.getInstance().getUid();
    }

    protected static byte[] png(int color) {
        // A tiny single-colour bitmap keeps uploads small; PNG is lossless, so the quality of 100
        // changes nothing.
        Bitmap bitmap = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A picture file as the picker hands it back. */
    protected static Uri pictureFile() throws Exception {
        // Written to the app's cache dir so that a file Uri can point at it.
        File file = new File(Manager.getManager().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(Color.RED));
        }
        return Uri.fromFile(file);
    }

    /** Stores an item as the app writes it, with its pictures; cap below 0 means a movie. */
    protected static String putItem(String collectionPath, String name, int type, int cap, int current, String video, boolean server)
            throws Exception {
        Map<String, Object> item = new HashMap<>();
        // The id is drawn before writing so the picture paths can contain it.
        String id = db().collection(collectionPath).document().getId();
        // For example fotos_grandes/<id>/Naruto/a.jpg goes in "foto" and .../2a.jpg, the small
        // picture, goes in "f".
        String path = "fotos_grandes/" + id + "/" + name + "/";
        result(FirebaseStorage.getInstance().getReference(path + "a.jpg").putBytes(png(Color.BLUE), null));
        result(FirebaseStorage.getInstance().getReference(path + "2a.jpg").putBytes(png(Color.BLUE), null));
        item.put("foto", path + "a.jpg");
        item.put("f", path + "2a.jpg");
        item.put("name", name);
        item.put("year", "2020");
        item.put("video", video);
        // Items without chapters get no cap or current field at all.
        if (cap >= 0) {
            item.put("cap", cap);
            item.put("current", current);
        }
        item.put("rating", 7);
        item.put("type", type);
        item.put("server", server);
        result(db().collection(collectionPath).document(id).set(item));
        return id;
    }

    protected static DocumentSnapshot doc(String path) throws Exception {
        // Splits at the last slash: "user/u/items/x" gives collection "user/u/items" and document
        // "x".
        int slash = path.lastIndexOf('/');
        return result(db().collection(path.substring(0, slash)).document(path.substring(slash + 1)).get());
    }

    protected static int count(String collectionPath) throws Exception {
        return result(db().collection(collectionPath).get()).size();
    }

    protected static AnimeDorama openMain() {
        // setup() creates, starts and resumes the activity; settle then lets its loads finish.
        AnimeDorama main = Robolectric.buildActivity(AnimeDorama.class).setup().get();
        settle();
        return main;
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the app's latest PopupDialog. */
    protected static String message() {
        Dialog dialog = dialog();
        // Null when no dialog has shown yet, or when the latest one has no message view.
        return dialog == null || dialog.findViewById(R.id.txt_message) == null ? null
                : ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString();
    }

    protected static void acceptPopup() {
        dialog().findViewById(R.id.bt_accept).performClick();
        settle();
    }

    protected static String string(int id) {
        return Manager.getManager().getString(id);
    }

    protected static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) Manager.getManager().getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read; this throws if nothing was copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lays the list out and returns the row at the position. */
    protected static View row(RecyclerView recycler, int position) {
        // An exact 1080 x 4000 size lays out enough rows; findViewHolderForAdapterPosition gives
        // null for a row that is not laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The count title of the section on screen. */
    protected static String title(AnimeDorama main) {
        TextView title = main.findViewById(R.id.txt_title);
        // Null when the current screen has no title view.
        return title == null ? null : title.getText().toString();
    }

    /** Picks an entry of a card's menu. */
    protected static void menu(View row, int item) {
        ((Toolbar) row.findViewById(R.id.card_toolbar)).getMenu().performIdentifierAction(item, 0);
        settle();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
