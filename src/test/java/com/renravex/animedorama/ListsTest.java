/*
 * Covers a user's own lists in the lists section and lists shared through links. Each list
 * document under user/<uid>/lists holds a name, an owner uid and a value, and items whose type
 * equals that value belong to the list. putList writes such a document directly, and shareList
 * copies a link from the first row's menu. Link tests sign a second user in, build LogIn with the
 * link as ACTION_VIEW data, and pass the intent LogIn starts, whose data extra is
 * /list/<owner>/<list id>, to AnimeDorama. AnimeDorama adds the list and reports the outcome in a
 * popup. The last test fills an open list with a new item and with one taken from the catalogue.
 */
package com.renravex.animedorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.renravex.animedorama.ui.AddItemActivity;
import com.renravex.animedorama.ui.AnimeDorama;
import com.renravex.animedorama.ui.SearchItem;
import com.renravex.animedorama.ui.lists.List_ItemsSpecial;
import com.renravex.animedorama.ui.logIn.LogIn;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** Jobs 13 to 16: own lists, sharing them, opening shared links, and adding to an open list. */
public class ListsTest extends AppTest {

    // MENU_LISTS, the bottom menu's id of the lists
    private static final int MENU_LISTS = 14;

    /**
     * A new id is taken first and the document is set under it, so the id can be returned to build
     * the expected link path.
     */
    private static String putList(String uid, String name, String owner, int value) throws Exception {
        Map<String, Object> list = new HashMap<>();
        list.put("name", name);
        list.put("owner", owner);
        list.put("value", value);
        String id = db().collection("user/" + uid + "/lists").document().getId();
        result(db().collection("user/" + uid + "/lists").document(id).set(list));
        return id;
    }

    /**
     * Opens the main screen, switches the bottom menu to the lists section and settles so its rows
     * can load.
     */
    private static AnimeDorama openLists() {
        AnimeDorama main = openMain();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(MENU_LISTS);
        settle();
        return main;
    }

    /**
     * Waits until the list has a row at the position, then lays the list out and returns that row.
     */
    private static View listRow(AnimeDorama main, int position) {
        waitUntil(() -> ((RecyclerView) main.findViewById(R.id.recycler_animes)).getAdapter().getItemCount() > position);
        return row(main.findViewById(R.id.recycler_animes), position);
    }

    /**
     * Types the name into a name dialog and saves, returning the latest popup's message so a
     * refusal can be checked.
     */
    private static String nameDialog(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.txt_name)).setText(name);
        dialog.findViewById(R.id.bt_save).performClick();
        settle();
        return message();
    }

    /** The owner shares the list from the lists section; returns the link that was copied. */
    private static String shareList() {
        AnimeDorama main = openLists();
        menu(listRow(main, 0), R.id.m_list_link);
        return clipboard();
    }

    @Test
    public void ownListsAreCreatedRenamedOpenedAndDeleted() throws Exception {
        String uid = signUp("ana@example.com");
        AnimeDorama main = openLists();
        // A list created from the add button gets the current user as owner and the value 5.
        main.findViewById(R.id.fab_add).performClick();
        nameDialog(dialog(), "Favoritos");
        DocumentSnapshot list = result(db().collection("user/" + uid + "/lists").get()).iterator().next();
        assertEquals("Favoritos", list.get("name"));
        assertEquals(uid, list.get("owner"));
        assertEquals(5L, list.get("value"));

        menu(listRow(main, 0), R.id.m_list_edit);
        Dialog rename = dialog();
        // A blank name is refused with write_name_error, and the same dialog is then used for the
        // real name.
        assertEquals(string(R.string.write_name_error), nameDialog(rename, " "));
        nameDialog(rename, "Mejores");
        assertEquals("Mejores", doc("user/" + uid + "/lists/" + list.getId()).get("name"));
        // Renaming changes only the name; the value stays 5, so the list keeps its items.
        assertEquals(5L, doc("user/" + uid + "/lists/" + list.getId()).get("value"));

        // Tapping the card starts List_ItemsSpecial with the list's value 5 as its type extra,
        // plus the list's name and owner.
        listRow(main, 0).findViewById(R.id.cv_item).performClick();
        Intent open = nextStarted(main);
        assertEquals(List_ItemsSpecial.class.getName(), open.getComponent().getClassName());
        assertEquals(5, open.getIntExtra("type", -1));
        assertEquals("Mejores", open.getStringExtra("name"));
        assertEquals(uid, open.getStringExtra("owner"));

        String item = putItem("user/" + uid + "/items", "Naruto", 5, 12, 1, "", false);
        String kept = putItem("user/" + uid + "/items", "Bleach", 0, 12, 1, "", false);
        // Deleting one's own list asks ask_delete_list and also removes items whose type equals
        // its value, 5 here, while the type 0 item stays.
        menu(listRow(main, 0), R.id.m_list_delete);
        assertEquals(string(R.string.ask_delete_list), message());
        acceptPopup();
        assertEquals(0, count("user/" + uid + "/lists"));
        assertFalse(doc("user/" + uid + "/items/" + item).exists());
        assertTrue(doc("user/" + uid + "/items/" + kept).exists());
    }

    @Test
    public void removingAnotherUsersListKeepsItsItems() throws Exception {
        String owner = signUp("ana@example.com");
        String item = putItem("user/" + owner + "/items", "Naruto", 5, 12, 1, "", false);
        FirebaseAuth.getInstance().signOut();
        String uid = signUp("beto@example.com");
        // The second user's list names the first user as owner, so deleting it asks
        // ask_delete_list2 and leaves the owner's type 5 item in place.
        putList(uid, "Favoritos", owner, 5);

        AnimeDorama main = openLists();
        menu(listRow(main, 0), R.id.m_list_delete);
        assertEquals(string(R.string.ask_delete_list2), message());
        acceptPopup();
        assertEquals(0, count("user/" + uid + "/lists"));
        assertTrue(doc("user/" + owner + "/items/" + item).exists());
    }

    @Test
    public void aSharedListLinkAddsTheListOnce() throws Exception {
        String owner = signUp("ana@example.com");
        String listId = putList(owner, "Favoritos", owner, 5);
        // The popup shows link_copied with the link put in place of the semicolon.
        String link = shareList();
        assertTrue(link.startsWith("https://shortlinks.example/"));
        assertEquals(string(R.string.link_copied).replace(";", link), message());

        FirebaseAuth.getInstance().signOut();
        String uid = signUp("beto@example.com");
        // LogIn receives the link as its view intent and, with a user signed in, starts the next
        // screen with the list path in the data extra.
        LogIn login = Robolectric.buildActivity(LogIn.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        settle();
        Intent main = nextStarted(login);
        assertEquals("/list/" + owner + "/" + listId, main.getStringExtra("data"));

        // Opening the main screen with that intent adds a list with the owner's uid and value 5
        // under the second user and names it in list_added.
        Robolectric.buildActivity(AnimeDorama.class, main).setup();
        settle();
        assertEquals(string(R.string.list_added).replace(";", "Favoritos"), message());
        DocumentSnapshot added = result(db().collection("user/" + uid + "/lists").get()).iterator().next();
        assertEquals(owner, added.get("owner"));
        assertEquals(5L, added.get("value"));

        // The same intent a second time finds the list already there: list_exist_error is shown
        // and the count stays at 1.
        Robolectric.buildActivity(AnimeDorama.class, main).setup();
        settle();
        assertEquals(string(R.string.list_exist_error).replace(";", "Favoritos"), message());
        assertEquals(1, count("user/" + uid + "/lists"));

        // a list deleted since it was shared adds nothing
        result(db().collection("user/" + owner + "/lists").document(listId).delete());
        // With the owner's list document removed, the link adds nothing and the count stays at 1.
        Robolectric.buildActivity(AnimeDorama.class, main).setup();
        settle();
        assertEquals(1, count("user/" + uid + "/lists"));
    }

    @Test
    public void aSectionLinkAddsThatSectionOfItsOwner() throws Exception {
        String owner = signUp("ana@example.com");
        putItem("user/" + owner + "/items", "Naruto", 0, 12, 1, "", false);
        AnimeDorama mine = openMain();
        // The test waits for the section's link icon to become visible, clicks it, and reads the
        // copied link from the clipboard.
        waitUntil(() -> mine.findViewById(R.id.img_link).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.img_link).performClick();
        settle();
        String link = clipboard();

        FirebaseAuth.getInstance().signOut();
        String uid = signUp("beto@example.com");
        LogIn login = Robolectric.buildActivity(LogIn.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        settle();
        Robolectric.buildActivity(AnimeDorama.class, nextStarted(login)).setup();
        settle();
        // A section link adds a list named after the section, anime here, with the owner's uid and
        // value 0, the type of the seeded item.
        assertEquals(string(R.string.list_added).replace(";", string(R.string.anime)), message());
        DocumentSnapshot added = result(db().collection("user/" + uid + "/lists").get()).iterator().next();
        assertEquals(owner, added.get("owner"));
        assertEquals(0L, added.get("value"));
    }

    @Test
    public void aListLinkOpenedWhileSignedOutArrivesAfterAnEmailSignIn() throws Exception {
        // The second account is created first, then the owner shares a list and signs out, so
        // nobody is signed in when the link is opened.
        signUp("beto@example.com");
        FirebaseAuth.getInstance().signOut();
        String owner = signUp("ana@example.com");
        String listId = putList(owner, "Favoritos", owner, 5);
        String link = shareList();
        FirebaseAuth.getInstance().signOut();

        LogIn login = Robolectric.buildActivity(LogIn.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        waitUntil(() -> ((ViewPager2) login.findViewById(R.id.pager)).getAdapter() != null);
        // An email sign-in through the login dialog still hands the link's list path on to the
        // started screen.
        login.findViewById(R.id.bt_login).performClick();
        Dialog form = dialog();
        ((EditText) form.findViewById(R.id.txt_user)).setText("beto@example.com");
        ((EditText) form.findViewById(R.id.txt_pass)).setText(PASSWORD);
        form.findViewById(R.id.bt_save).performClick();
        settle();
        assertEquals("/list/" + owner + "/" + listId, nextStarted(login).getStringExtra("data"));
    }

    @Test
    public void anOpenListTakesANewItemAndOneFromTheCatalogue() throws Exception {
        String uid = signUp("ana@example.com");
        // An own list with value 7 and one catalogue item.
        putList(uid, "Favoritos", uid, 7);
        putItem("items", "Naruto", 0, 220, 220, "https://youtu.be/n", true);
        openMain();
        // The list screen opened with type 7 starts empty, which the title shows as no_items_list.
        List_ItemsSpecial screen = Robolectric.buildActivity(List_ItemsSpecial.class, new Intent()
                .putExtra("type", 7).putExtra("name", "Favoritos").putExtra("owner", uid)).setup().get();
        TextView title = screen.findViewById(R.id.txt_title);
        waitUntil(() -> string(R.string.no_items_list).equals(title.getText().toString()));

        screen.findViewById(R.id.fab_add).performClick();
        // bt_new in the add dialog leads to the add form, and the item saved there joins the list,
        // so the title counts 1.
        dialog().findViewById(R.id.bt_new).performClick();
        AddItemActivity form = Robolectric.buildActivity(AddItemActivity.class, nextStarted(screen)).setup().get();
        ItemFormTest.fill(form, "Dark", "2017", "10", "2");
        ItemFormTest.pickPicture(form);
        ItemFormTest.save(form);
        waitUntil(() -> "Favoritos (1)".equals(title.getText().toString()));

        screen.findViewById(R.id.fab_add).performClick();
        // bt_server leads to the catalogue, which holds the one seeded item.
        dialog().findViewById(R.id.bt_server).performClick();
        SearchItem search = Robolectric.buildActivity(SearchItem.class, nextStarted(screen)).setup().get();
        RecyclerView catalogue = search.findViewById(R.id.recycler_animes);
        waitUntil(() -> catalogue.getAdapter().getItemCount() == 1);
        View add = row(catalogue, 0).findViewById(R.id.img_item_add);
        waitUntil(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        // In the spinner the four default sections take positions 0 to 3, so position 4 is the
        // user's single list, Favoritos.
        Dialog options = dialog();
        // the default sections come first (animes, doramas, series, movies), then the own lists
        ((Spinner) options.findViewById(R.id.sp_list)).setSelection(4);
        settle();
        ((EditText) options.findViewById(R.id.txt_current_cap)).setText("220");
        options.findViewById(R.id.bt_save).performClick();
        waitUntil(() -> "Favoritos (2)".equals(title.getText().toString()));
        // Both items now carry type 7, the list's value.
        assertEquals(2, result(db().collection("user/" + uid + "/items").whereEqualTo("type", 7).get()).size());

        // the copy is finished and already in the catalogue: the owner gets neither next nor upload
        Menu actions = ((Toolbar) row(screen.findViewById(R.id.recycler_animes), 1).findViewById(R.id.card_toolbar)).getMenu();
        // The entries' visibility is read from the card's toolbar menu without opening it.
        assertFalse(actions.findItem(R.id.m_item_next).isVisible());
        assertFalse(actions.findItem(R.id.m_item_server).isVisible());
        assertTrue(actions.findItem(R.id.m_item_delete).isVisible());
    }
}
