/*
 * Checks the main screen's item lists with a fresh account signed in before each test. Items are
 * written straight to Firestore under user/<uid>/items, the main screen is opened, and the test
 * waits for the toolbar title, which shows the section and its item count. From there it drives a
 * card's buttons and popup menu and checks the effect in Firestore, Firebase Storage, the
 * clipboard, toasts or the next activity started.
 */
package com.renravex.animedorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.storage.FirebaseStorage;
import com.renravex.animedorama.ui.AnimeDorama;
import com.renravex.animedorama.ui.ShowImage;
import com.renravex.animedorama.ui.ShowVideo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 7 and 10 to 13: the sections and what each item card offers. */
public class SectionsTest extends AppTest {

    private static final String VIDEO = "https://www.youtube.com/watch?v=abc";
    private String uid;
    private String items;

    @Before
    public void signIn() throws Exception {
        uid = signUp("ana@example.com");
        items = "user/" + uid + "/items";
    }

    private static RecyclerView list(AnimeDorama main) {
        return main.findViewById(R.id.recycler_animes);
    }

    @Test
    public void eachSectionListsItsTypeAndTheMenusMoveBetweenThem() throws Exception {
        // putItem's second argument picks the section: the two items with 0 land in Anime and the
        // one with -4 in Series, as the titles below show.
        putItem(items, "Naruto", 0, 12, 3, "", false);
        putItem(items, "Bleach", 0, 24, 0, "", false);
        putItem(items, "Dark", -4, 10, 10, "", false);
        AnimeDorama main = openMain();
        waitUntil(() -> "Anime (2)".equals(title(main)));
        // Bleach is listed before Naruto, in name order.
        assertEquals("Bleach", text(row(list(main), 0), R.id.txt_title_main));

        // MENU_SERIES, the bottom menu's id of the series
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(8);
        waitUntil(() -> "Series (1)".equals(title(main)));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.navigation_tools));
        settle();
        assertNotNull(main.findViewById(R.id.sp_theme));

        // Back from tools returns to the Anime section, not to Series where the user was before.
        main.onBackPressed();
        waitUntil(() -> "Anime (2)".equals(title(main)));
        assertEquals(string(R.string.title_animes), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void aCardExpandsToItsStarsAdvancesAChapterAndIsDeleted() throws Exception {
        String id = putItem(items, "Naruto", 0, 12, 3, "", false);
        AnimeDorama main = openMain();
        waitUntil(() -> "Anime (1)".equals(title(main)));
        View row = row(list(main), 0);

        row.findViewById(R.id.img_expand).performClick();
        settle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.datos_expandidos).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.txt_title_main).getVisibility());
        assertTrue(((ImageView) row.findViewById(R.id.img_star7)).getDrawable() instanceof AnimationDrawable);
        assertFalse(((ImageView) row.findViewById(R.id.img_star8)).getDrawable() instanceof AnimationDrawable);

        menu(row, R.id.m_item_next);
        // The question's ';' placeholder carries the next chapter: current 3 plus one gives 4.
        // That value is then stored, read back as a Long because Firestore returns whole numbers
        // that way, and shown on the card.
        assertEquals(string(R.string.ask_next_chapter).replace(";", "4"), message());
        acceptPopup();
        assertEquals(4L, doc(items + "/" + id).get("current"));
        assertEquals(string(R.string.current_chapter) + ": 4", text(row(list(main), 0), R.id.txt_current_cap));

        menu(row(list(main), 0), R.id.m_item_delete);
        acceptPopup();
        assertFalse(doc(items + "/" + id).exists());
        // Deleting also removes the item's cover from Storage, so a download of up to 1 << 20
        // bytes (1 MiB) no longer succeeds.
        assertFalse(FirebaseStorage.getInstance().getReference("fotos_grandes/" + id + "/Naruto/a.jpg").getBytes(1 << 20).isSuccessful());
        waitUntil(() -> string(R.string.no_items_list).equals(title(main)));
    }

    @Test
    public void aRecycledCardKeepsItsOwnCoverWhenAnEarlierDownloadArrives() throws Exception {
        putItem(items, "Bleach", 0, 24, 0, "", false);
        String naruto = putItem(items, "Naruto", 0, 12, 3, "", false);
        // Naruto's cover is stored as a green image, so the right final picture can be told apart
        // by its colour.
        result(FirebaseStorage.getInstance().getReference("fotos_grandes/" + naruto + "/Naruto/2a.jpg").putBytes(png(Color.GREEN), null));
        AnimeDorama main = openMain();
        waitUntil(() -> "Anime (2)".equals(title(main)));
        View row = row(list(main), 1);
        settle();

        // the card is bound to Bleach, whose cover is downloaded again, then recycled for Naruto's cached one
        new File(main.getExternalFilesDir(null), "images/Bleach_2a.jpg").delete();
        RecyclerView.Adapter adapter = list(main).getAdapter();
        // Binding position 0 and then 1 to one holder is what recycling does; the Bleach download
        // started by the first bind finishes after the second.
        adapter.onBindViewHolder(list(main).getChildViewHolder(row), 0);
        adapter.onBindViewHolder(list(main).getChildViewHolder(row), 1);
        settle();
        // The corner pixel stays green, so the late Bleach result did not replace Naruto's cover.
        assertEquals(Color.GREEN, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img_item)).getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void uploadSendsTheItemToTheCatalogueOnceAndOnlyWithALink() throws Exception {
        String id = putItem(items, "Naruto", 0, 12, 3, VIDEO, false);
        putItem(items, "Bleach", 0, 24, 0, "", false);
        AnimeDorama main = openMain();
        waitUntil(() -> "Anime (2)".equals(title(main)));

        // Row 0 is Bleach, which has no video link, so the upload is refused with a message and
        // nothing reaches the shared items collection.
        menu(row(list(main), 0), R.id.m_item_server);
        assertEquals("El item debe tener un link de Youtube para subirlo al servidor.", message());
        assertEquals(0, count("items"));

        menu(row(list(main), 1), R.id.m_item_server);
        acceptPopup();
        // Naruto has a link: after confirming, the catalogue gets one document owned by the user,
        // and the user's own copy is marked as sent.
        assertEquals(1, count("items"));
        assertEquals(uid, result(db().collection("items").get()).iterator().next().get("owner"));
        assertEquals(true, doc(items + "/" + id).get("server"));
        assertEquals(string(R.string.send_success), ShadowToast.getTextOfLatestToast());

        String other = putItem(items, "Naruto", 0, 12, 3, VIDEO, false);
        AnimeDorama again = openMain();
        waitUntil(() -> "Anime (3)".equals(title(again)));
        // The two Narutos share a name and fall in document-id order. If the new id sorts below
        // the first one it sits at row 1 and pushes the first to row 2; otherwise it sits at row
        // 2.
        View row = row(list(again), other.compareTo(id) < 0 ? 1 : 2);
        menu(row, R.id.m_item_server);
        acceptPopup();
        // Though it is a separate document, the second Naruto is refused as already in the
        // catalogue, and the count stays at 1.
        assertEquals(string(R.string.send_fail_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("items"));
    }

    @Test
    public void aCardOpensItsPictureAndVideoAndCopiesItsLink() throws Exception {
        putItem(items, "Naruto", 0, 12, 3, VIDEO, false);
        AnimeDorama main = openMain();
        waitUntil(() -> "Anime (1)".equals(title(main)));
        View row = row(list(main), 0);

        row.findViewById(R.id.img_item).performClick();
        Intent picture = nextStarted(main);
        // The started intent is handed to a real ShowImage, which loads the picture and hides its
        // progress bar once the bitmap is set.
        ShowImage image = Robolectric.buildActivity(ShowImage.class, picture).setup().get();
        settle();
        assertEquals(4, ((BitmapDrawable) ((ImageView) image.findViewById(R.id.img_foto)).getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, image.findViewById(R.id.circularProgressbar).getVisibility());

        row.findViewById(R.id.img_link).performClick();
        // ShowVideo loads the item's link in its WebView and titles itself with the section name.
        ShowVideo video = Robolectric.buildActivity(ShowVideo.class, nextStarted(main)).setup().get();
        assertEquals(VIDEO, shadowOf((android.webkit.WebView) video.findViewById(R.id.web_video)).getLastLoadedUrl());
        assertEquals(string(R.string.anime), text(video.getWindow().getDecorView(), R.id.lb_title));

        menu(row, R.id.m_item_link);
        // Copying the link puts it on the clipboard and fills the ';' placeholder in the
        // confirmation message.
        assertEquals(VIDEO, clipboard());
        assertEquals(string(R.string.link_copied).replace(";", VIDEO), message());
    }

    @Test
    public void aSectionIsSharedByAShortLink() throws Exception {
        putItem(items, "Naruto", 0, 12, 3, "", false);
        AnimeDorama main = openMain();
        // The section's share icon only appears once the list has loaded, so the test waits for it
        // before clicking.
        waitUntil(() -> main.findViewById(R.id.img_link).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.img_link).performClick();
        settle();
        assertTrue(clipboard().startsWith("https://share.example/"));
        assertEquals(string(R.string.link_copied).replace(";", clipboard()), message());
    }
}
