/*
 * Drives the catalogue screen, SearchItem, against items written straight into the shared "items"
 * collection, then checks what lands in the signed-in user's own user/<uid>/items collection or
 * back in the catalogue. Each test seeds data with the AppTest helpers and opens the main screen
 * first. Only then does it build SearchItem and wait until its list holds the seeded count. The
 * first test filters by category and by search text, then copies one item with a chosen current
 * chapter. The second makes the user an admin, edits a movie through EditItemAdmin (including an
 * upload that fails), and deletes another item from the catalogue.
 */
package com.renravex.animedorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.renravex.animedorama.ui.EditItemAdmin;
import com.renravex.animedorama.ui.SearchItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** Jobs 17 and 18: the public catalogue, and what admins do with it. */
public class CatalogueTest extends AppTest {

    private static final String VIDEO = "https://youtu.be/v";

    /**
     * Builds the catalogue and blocks until the adapter reports exactly the expected number of
     * rows; a count that never matches fails the wait with "timed out".
     */
    private static SearchItem openCatalogue(int items) {
        SearchItem search = Robolectric.buildActivity(SearchItem.class).setup().get();
        waitUntil(() -> list(search).getAdapter().getItemCount() == items);
        return search;
    }

    private static RecyclerView list(SearchItem search) {
        return search.findViewById(R.id.recycler_animes);
    }

    /**
     * Reads the title text of the row at the position, laying the list out first so the row's view
     * holder exists.
     */
    private static String name(SearchItem search, int position) {
        return text(row(list(search), position), R.id.txt_title);
    }

    @Test
    public void theCatalogueFiltersAndCopiesAnItemToMyList() throws Exception {
        // Three catalogue items: an anime of type 0, a series of type -4, and a movie of type -3
        // whose cap of -1 makes putItem leave out cap and current.
        String uid = signUp("ana@example.com");
        putItem("items", "Naruto", 0, 220, 220, VIDEO, true);
        putItem("items", "Dark", -4, 16, 16, VIDEO, true);
        putItem("items", "Coco", -3, -1, 0, VIDEO, true);
        // openMain settles, so the app's worker threads and their posted work are done before the
        // catalogue opens.
        openMain();
        SearchItem search = openCatalogue(3);

        // The cv_anime card narrows the three rows to the one of type 0; the cv_todo card brings
        // back all three.
        search.findViewById(R.id.cv_anime).performClick();
        settle();
        assertEquals(1, list(search).getAdapter().getItemCount());
        assertEquals("Naruto", name(search, 0));
        search.findViewById(R.id.cv_todo).performClick();
        settle();
        assertEquals(3, list(search).getAdapter().getItemCount());

        // The query "dar" is set without submitting and still filters to Dark, so the name match
        // here does not depend on the capital D.
        Toolbar toolbar = search.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.navigation_search).getActionView()).setQuery("dar", false);
        settle();
        assertEquals(1, list(search).getAdapter().getItemCount());
        assertEquals("Dark", name(search, 0));

        // The test waits until the row's add icon is visible before clicking it, and the click
        // opens the options dialog read below.
        View add = row(list(search), 0).findViewById(R.id.img_item_add);
        waitUntil(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        settle();
        // Saving with the current chapter left empty is refused with the chapter error.
        Dialog options = dialog();
        options.findViewById(R.id.bt_save).performClick();
        settle();
        assertEquals(string(R.string.write_cap_error), message());
        ((EditText) options.findViewById(R.id.txt_current_cap)).setText("99999999999");
        // 99999999999 does not fit in an int and gets the same error, and the count check after it
        // shows that no copy was written.
        options.findViewById(R.id.bt_save).performClick();
        settle();
        assertEquals(string(R.string.write_cap_error), message());
        assertEquals(0, count("user/" + uid + "/items"));

        ((EditText) options.findViewById(R.id.txt_current_cap)).setText("5");
        // With 5, the copy is written: name, series type -4 and the 16 chapters come from the
        // catalogue item, current takes the typed 5, and server stays true.
        options.findViewById(R.id.bt_save).performClick();
        settle();
        // Firestore hands whole numbers back as Long, so the checks compare with -4L, 16L and 5L
        // rather than int values.
        DocumentSnapshot mine = result(db().collection("user/" + uid + "/items").get()).iterator().next();
        assertEquals("Dark", mine.get("name"));
        assertEquals("the series list is preselected", -4L, mine.get("type"));
        assertEquals(16L, mine.get("cap"));
        assertEquals(5L, mine.get("current"));
        assertEquals(true, mine.get("server"));
    }

    @Test
    public void anAdminEditsAMovieWithANewPictureAndDeletesAnItem() throws Exception {
        // Writing an "admin" document holding the signed-in email makes Manager report isAdmin,
        // which the test waits for before opening the catalogue.
        signUp("admin@example.com");
        Map<String, Object> admin = new HashMap<>();
        admin.put("admin", "admin@example.com");
        result(db().collection("admin").document().set(admin));
        String movie = putItem("items", "Coco", -3, -1, 0, VIDEO, true);
        String anime = putItem("items", "Naruto", 0, 220, 220, VIDEO, true);
        openMain();
        waitUntil(() -> Manager.getManager().isAdmin());
        SearchItem search = openCatalogue(2);

        // Row 0 is the movie, as the id extra of the started edit intent shows.
        menu(row(list(search), 0), R.id.m_item_edit);
        Intent edit = nextStarted(search);
        assertEquals(movie, edit.getStringExtra("id"));
        shadowOf(Manager.getManager()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // its small picture is missing: the form opens all the same
        result(FirebaseStorage.getInstance().getReference("fotos_grandes/" + movie + "/Coco/2a.jpg").delete());
        // The admin form is built from the intent the edit menu started; the data panel turning
        // visible marks the item as loaded.
        EditItemAdmin form = Robolectric.buildActivity(EditItemAdmin.class, edit).setup().get();
        waitUntil(() -> form.findViewById(R.id.datos).getVisibility() == View.VISIBLE);
        assertEquals("Coco", text(form.getWindow().getDecorView(), R.id.txt_name));

        form.findViewById(R.id.img_search).performClick();
        // The picker's result is handed straight to the form with the file Uri of picked.png,
        // whose file name later becomes the stored picture's name.
        shadowOf(form).receiveResult(nextStarted(form), Activity.RESULT_OK, new Intent().setData(pictureFile()));

        // an upload that fails (an object stands where its folder would go) keeps the old picture
        result(FirebaseStorage.getInstance().getReference("fotos_grandes/" + movie + "/Coco 2").putBytes(png(Color.RED), null));
        ((EditText) form.findViewById(R.id.txt_name)).setText("Coco 2");
        // The save under "Coco 2" fails with send_fail; the old a.jpg is checked through
        // isSuccessful rather than result(), since result() would throw on a failed read.
        form.findViewById(R.id.bt_add).performClick();
        settle();
        assertEquals(string(R.string.send_fail), message());
        assertTrue(FirebaseStorage.getInstance().getReference("fotos_grandes/" + movie + "/Coco/a.jpg").getBytes(1 << 20).isSuccessful());

        ((EditText) form.findViewById(R.id.txt_name)).setText("Coco");
        ((EditText) form.findViewById(R.id.txt_year)).setText("2018");
        // Back under the name Coco with year 2018, the save moves the picture to picked.png in the
        // same folder, removes the old a.jpg and finishes the form.
        form.findViewById(R.id.bt_add).performClick();
        settle();
        DocumentSnapshot edited = doc("items/" + movie);
        assertEquals("2018", edited.get("year"));
        assertEquals("fotos_grandes/" + movie + "/Coco/picked.png", edited.get("foto"));
        assertTrue(result(FirebaseStorage.getInstance().getReference(edited.get("foto").toString()).getBytes(1 << 20)).length > 0);
        assertFalse(FirebaseStorage.getInstance().getReference("fotos_grandes/" + movie + "/Coco/a.jpg").getBytes(1 << 20).isSuccessful());
        assertTrue(form.isFinishing());

        // Row 1 is the anime; deleting it through the menu and accepting the popup removes its
        // document and leaves one row.
        waitUntil(() -> list(search).getAdapter().getItemCount() == 2);
        menu(row(list(search), 1), R.id.m_item_delete);
        acceptPopup();
        assertFalse(doc("items/" + anime).exists());
        assertEquals(1, list(search).getAdapter().getItemCount());
    }
}
