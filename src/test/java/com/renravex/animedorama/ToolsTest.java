/*
 * Checks the tools section and the admin screen. Each test signs up its own account and opens the
 * main screen with the tools section already chosen. Roles live in the Firestore collections admin
 * and premium, which hold email fields. A granted role is checked by signing in as that address
 * and opening the main screen again.
 */
package com.renravex.animedorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.renravex.animedorama.objetos.Tema;
import com.renravex.animedorama.ui.AnimeDorama;
import com.renravex.animedorama.ui.logIn.LogIn;
import com.renravex.animedorama.ui.tools.Admin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Jobs 19 to 21: the admin screen, the tools section, log out and deleting the account. */
public class ToolsTest extends AppTest {

    private static AnimeDorama openTools() {
        AnimeDorama main = openMain();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.navigation_tools));
        settle();
        return main;
    }

    /**
     * Adds a document with a generated id and a single field, and waits for the write so the app
     * can read it.
     */
    private static void put(String collection, String field, String value) throws Exception {
        Map<String, Object> entry = new HashMap<>();
        entry.put(field, value);
        result(db().collection(collection).document().set(entry));
    }

    /**
     * The button decides the list: img_admin adds to admin and img_user to premium, as the counts
     * below show. The address goes into the dialog's name field.
     */
    private static void add(Admin admin, int button, String email) {
        admin.findViewById(button).performClick();
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.txt_name)).setText(email);
        dialog.findViewById(R.id.bt_save).performClick();
        settle();
    }

    @Test
    public void theAdminScreenGrantsAdminAndPremiumForTheNextStart() throws Exception {
        signUp("admin@example.com");
        put("admin", "admin", "admin@example.com");
        Map<String, Object> ads = new HashMap<>();
        ads.put("ads", 3);
        result(db().collection("anuncios").document("ads").set(ads));
        AnimeDorama main = openTools();
        // The role is only known after the main screen has read it, so the test waits before
        // opening the admin card.
        waitUntil(() -> Manager.getManager().isAdmin());
        main.findViewById(R.id.img_user).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cv_admin).getVisibility());
        // For an admin, tapping the app name shows the ads value stored in anuncios/ads as a
        // toast.
        main.findViewById(R.id.txt_nameapp).performClick();
        settle();
        assertEquals("3", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.txt_admin).performClick();
        Admin admin = Robolectric.buildActivity(Admin.class, nextStarted(main)).setup().get();
        settle();
        add(admin, R.id.img_admin, "otro@example.com");
        add(admin, R.id.img_user, "vip@example.com");
        add(admin, R.id.img_user, "ex@example.com");
        // There are two admins, counting the one put above, and two premium entries.
        assertEquals(2, count("admin"));
        assertEquals(2, count("premium"));
        RecyclerView users = admin.findViewById(R.id.recycler_users);
        waitUntil(() -> users.getAdapter().getItemCount() == 2);
        // Deleting a row removes its premium document once the popup is accepted.
        menu(row(users, 0), R.id.admin_delete);
        acceptPopup();
        assertEquals(1, count("premium"));

        FirebaseAuth.getInstance().signOut();
        signUp("otro@example.com");
        openMain();
        waitUntil(() -> Manager.getManager().isAdmin());
        FirebaseAuth.getInstance().signOut();
        signUp("vip@example.com");
        AnimeDorama vip = openMain();
        // A premium address starts without ads and without admin rights, and the separator is
        // hidden.
        waitUntil(() -> !Manager.getManager().isShowAds());
        assertFalse(Manager.getManager().isAdmin());
        assertEquals(View.GONE, vip.findViewById(R.id.linear_separator).getVisibility());
    }

    @Test
    public void toolsSwitchSectionsThemeAndAdsAndOpenTheLinks() throws Exception {
        signUp("ana@example.com");
        AnimeDorama main = openTools();
        Tema tema = Manager.getManager().getTema();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);

        // Turning Anime off removes its entry from the bottom menu.
        main.findViewById(R.id.animes).performClick();
        assertFalse(tema.isAnimes());
        // MENU_ANIMES, the bottom menu's id of the animes
        assertNull(nav.getMenu().findItem(4));
        main.findViewById(R.id.bl).performClick();
        assertTrue(tema.isBL());
        // With BL added the bar already holds five sections, the most a BottomNavigationView
        // allows, so switching Anime back on is refused and the switch unchecks itself.
        main.findViewById(R.id.animes).performClick();
        assertFalse("a fifth section is refused", ((Switch) main.findViewById(R.id.animes)).isChecked());
        assertFalse(tema.isAnimes());
        assertEquals(5, nav.getMenu().size());

        ((Spinner) main.findViewById(R.id.sp_theme)).setSelection(3);
        settle();
        assertEquals(3, tema.getTipoTema());

        // The ads switch inverts whatever value it started with.
        boolean ads = tema.isAds();
        main.findViewById(R.id.ads).performClick();
        assertEquals(!ads, tema.isAds());

        // A file placed in the images cache folder is removed after the clear-cache prompt is
        // confirmed.
        File cached = new File(Manager.getManager().getExternalFilesDir(null), "images/Naruto_a.jpg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        main.findViewById(R.id.txt_cache).performClick();
        acceptPopup();
        assertFalse(cached.exists());
        assertEquals(string(R.string.deleted_cache), ShadowToast.getTextOfLatestToast());

        // The policy, web and Twitter entries each open a view intent for their address.
        main.findViewById(R.id.txt_web_policy).performClick();
        assertEquals("https://policies.example/animedorama/Home/AnimeDoramaPolicy", nextStarted(main).getDataString());
        main.findViewById(R.id.txt_web).performClick();
        assertEquals("https://policies.example/animedorama/Home/AnimeDorama", nextStarted(main).getDataString());
        main.findViewById(R.id.img_twitter).performClick();
        assertEquals("https://twitter.com/sample_studio", nextStarted(main).getDataString());
    }

    @Test
    public void logOutAndDeleteTheAccountGoBackToTheLogin() throws Exception {
        signUp("ana@example.com");
        AnimeDorama main = openTools();
        // Logging out asks first, then signs out and returns to LogIn.
        main.findViewById(R.id.txt_logout).performClick();
        assertEquals(string(R.string.ask_logout), message());
        acceptPopup();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LogIn.class.getName(), nextStarted(main).getComponent().getClassName());

        String uid = signUp("beto@example.com");
        Manager.getManager().setUser(uid, "beto@example.com", true);
        AnimeDorama again = openTools();
        // Deleting the account removes its user document and the Auth account, so the password no
        // longer signs in, and returns to LogIn.
        again.findViewById(R.id.img_delete).performClick();
        acceptPopup();
        assertFalse(doc("user/" + uid).exists());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("beto@example.com", PASSWORD).isSuccessful());
        assertEquals(LogIn.class.getName(), nextStarted(again).getComponent().getClassName());
    }
}
