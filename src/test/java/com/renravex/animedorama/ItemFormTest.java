/*
 * Fills the add and edit item forms through their views and checks the documents written under the
 * signed-in user's items collection, the uploaded picture, and what the main list shows
 * afterwards. A fresh user signs up before each test and its items path is kept. The static
 * helpers are also used by ListsTest: fill sets the four text fields, and pickPicture clicks the
 * picture button and answers the started GET_CONTENT intent with a file. save presses the add
 * button, settles and returns the latest popup's message.
 */
package com.renravex.animedorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.renravex.animedorama.ui.AddItemActivity;
import com.renravex.animedorama.ui.AnimeDorama;
import com.renravex.animedorama.ui.EditItemActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 8 and 9: the item form, adding from a section and editing, with its checks. */
public class ItemFormTest extends AppTest {

    /**
     * Path of the user's own items, user/<uid>/items, set anew before each test.
     */
    private String items;

    @Before
    public void signIn() throws Exception {
        items = "user/" + signUp("ana@example.com") + "/items";
    }

    /**
     * Every field is set as plain text, so blanks and single spaces reach the form exactly as
     * typed.
     */
    static void fill(Activity form, String name, String year, String cap, String current) {
        ((EditText) form.findViewById(R.id.txt_name)).setText(name);
        ((EditText) form.findViewById(R.id.txt_year)).setText(year);
        ((EditText) form.findViewById(R.id.txt_size_cap)).setText(cap);
        ((EditText) form.findViewById(R.id.txt_current_cap)).setText(current);
    }

    /** The picker's part: the picture the user chose comes back to the form. */
    static void pickPicture(Activity form) throws Exception {
        form.findViewById(R.id.img_search).performClick();
        Intent pick = nextStarted(form);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result goes straight to the form as if the picker had returned, carrying the file
        // from pictureFile as its data.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pictureFile()));
    }

    /**
     * message() reads the latest dialog, so if this save shows none the text of an earlier popup
     * comes back.
     */
    static String save(Activity form) {
        form.findViewById(R.id.bt_add).performClick();
        settle();
        return message();
    }

    @Test
    public void anItemAddedFromTheSeriesTabIsASeriesWithItsPicture() throws Exception {
        // After bottom menu id 8 is selected the section shows as empty; the item added from it is
        // stored with type -4 and counted under "Series".
        AnimeDorama main = openMain();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(8);
        waitUntil(() -> string(R.string.no_items_list).equals(title(main)));
        main.findViewById(R.id.fab_add).performClick();
        // The form is built from the intent the add button started, so whatever the section passed
        // along reaches it.
        AddItemActivity form = Robolectric.buildActivity(AddItemActivity.class, nextStarted(main)).setup().get();
        settle();

        fill(form, "Dark", "2017", "10", "2");
        pickPicture(form);
        save(form);

        // One document: type -4, cap 10 and current 2 as Long, server false and an empty video
        // string.
        QuerySnapshot stored = result(db().collection(items).get());
        assertEquals(1, stored.size());
        DocumentSnapshot item = stored.iterator().next();
        assertEquals(-4L, item.get("type"));
        assertEquals(10L, item.get("cap"));
        assertEquals(2L, item.get("current"));
        assertEquals(false, item.get("server"));
        assertEquals("", item.get("video"));
        assertTrue(result(FirebaseStorage.getInstance().getReference(item.get("foto").toString()).getBytes(1 << 20)).length > 0);
        assertTrue(form.isFinishing());

        // The section title and the row's picture load asynchronously; the picture counts as
        // loaded once the ImageView holds a BitmapDrawable.
        waitUntil(() -> "Series (1)".equals(title(main)));
        View row = row((RecyclerView) main.findViewById(R.id.recycler_animes), 0);
        waitUntil(() -> ((ImageView) row.findViewById(R.id.img_item)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void theFormRefusesWhatIsMissingAndMoviesHaveNoChapters() throws Exception {
        openMain();
        // With every text field valid but no picture chosen, the save is refused for the missing
        // picture.
        AddItemActivity form = Robolectric.buildActivity(AddItemActivity.class,
                new Intent().putExtra("type", 0)).setup().get();
        fill(form, "Naruto", "2002", "220", "1");
        assertEquals(string(R.string.select_image_error), save(form));
        pickPicture(form);
        // Once a picture is set, each field in turn is left blank while the others stay valid; a
        // single space counts as no name.
        fill(form, " ", "2002", "220", "1");
        assertEquals(string(R.string.write_name_error), save(form));
        fill(form, "Naruto", "", "220", "1");
        assertEquals(string(R.string.write_year_error), save(form));
        fill(form, "Naruto", "2002", "", "1");
        assertEquals(string(R.string.write_cap_error), save(form));
        fill(form, "Naruto", "2002", "220", "");
        assertEquals(string(R.string.write_currentcap_error), save(form));
        // None of the refused saves wrote a document.
        assertEquals(0, count(items));

        // position 3 is the movies tab
        AddItemActivity movie = Robolectric.buildActivity(AddItemActivity.class,
                new Intent().putExtra("type", 3)).setup().get();
        // For type extra 3 the chapter card is gone and empty cap and current are accepted; the
        // item is stored with type -3 and no cap field.
        assertEquals(View.GONE, movie.findViewById(R.id.cv_size_cap).getVisibility());
        fill(movie, "Coco", "2017", "", "");
        pickPicture(movie);
        save(movie);
        DocumentSnapshot item = result(db().collection(items).get()).iterator().next();
        assertEquals(-3L, item.get("type"));
        assertNull(item.get("cap"));
    }

    @Test
    public void editLoadsTheItemAndSavesTheChanges() throws Exception {
        // The stored name Narto and current 3 let the test see that the form loads the item before
        // the edit renames it.
        String id = putItem(items, "Narto", 0, 12, 3, "", false);
        AnimeDorama main = openMain();
        waitUntil(() -> "Anime (1)".equals(title(main)));
        View row = row((RecyclerView) main.findViewById(R.id.recycler_animes), 0);
        menu(row, R.id.m_item_edit);

        EditItemActivity edit = Robolectric.buildActivity(EditItemActivity.class, nextStarted(main)).setup().get();
        settle();
        assertEquals("Narto", text(edit.getWindow().getDecorView(), R.id.txt_name));
        assertEquals("3", text(edit.getWindow().getDecorView(), R.id.txt_current_cap));
        fill(edit, "Naruto", "2002", "12", "4");
        save(edit);

        DocumentSnapshot item = doc(items + "/" + id);
        assertEquals("Naruto", item.get("name"));
        assertEquals(4L, item.get("current"));
        // After the rename to Naruto, the picture path still points into the Narto folder, and
        // server stays false.
        assertEquals("fotos_grandes/" + id + "/Narto/a.jpg", item.get("foto"));
        assertEquals(false, item.get("server"));
        // The row is laid out and read again on each try, so the new name is found once the main
        // list refreshes.
        waitUntil(() -> "Naruto".equals(text(row((RecyclerView) main.findViewById(R.id.recycler_animes), 0), R.id.txt_title_main)));
    }
}
