/*
 * Runs under the night qualifier and opens each screen in turn, checking that Manager's theme
 * reports dark mode and reading back a colour from one of each screen's views. The login screen is
 * checked before any user or data exists. Then one anime goes into the user's own items and one
 * item into the catalogue, so the main list and the catalogue each have a row. The main screen is
 * switched to the lists section and then to the tools, and the remaining screens are each built
 * fresh with Robolectric.
 */
package com.renravex.animedorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.renravex.animedorama.ui.AddItemActivity;
import com.renravex.animedorama.ui.AnimeDorama;
import com.renravex.animedorama.ui.SearchItem;
import com.renravex.animedorama.ui.lists.List_ItemsSpecial;
import com.renravex.animedorama.ui.logIn.LogIn;
import com.renravex.animedorama.ui.tools.Admin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The screens follow the system's night mode: each opens in the dark theme with its views coloured. */
@Config(qualifiers = "night")
public class DarkThemeTest extends AppTest {

    /**
     * Reads the colour of the root view's background, which has to be a plain ColorDrawable or the
     * cast fails.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getRootView().getBackground()).getColor();
    }

    @Test
    public void everyScreenOpensDark() throws Exception {
        LogIn login = Robolectric.buildActivity(LogIn.class).setup().get();
        // The pager getting its adapter marks the login screen as built.
        waitUntil(() -> ((ViewPager2) login.findViewById(R.id.pager)).getAdapter() != null);
        assertTrue(Manager.getManager().getTema().isDark_mode());
        assertEquals(Color.WHITE, ((TextView) login.findViewById(R.id.lb_appname)).getCurrentTextColor());

        String uid = signUp("ana@example.com");
        putItem("user/" + uid + "/items", "Naruto", 0, 12, 3, "https://youtu.be/n", false);
        putItem("items", "Goblin", 1, 16, 16, "https://youtu.be/g", true);
        AnimeDorama main = openMain();
        // The count title "Anime (1)" shows the seeded own item has loaded, so row 0 exists and
        // its card background can be read as black.
        waitUntil(() -> "Anime (1)".equals(((TextView) main.findViewById(R.id.txt_title)).getText().toString()));
        View card = row((RecyclerView) main.findViewById(R.id.recycler_animes), 0);
        assertEquals(Color.BLACK, ((ColorDrawable) card.getBackground()).getColor());

        // MENU_LISTS, then the tools
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(14);
        settle();
        // The tools are chosen through onOptionsItemSelected with the toolbar's own menu item; the
        // theme card then reads #242323.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.navigation_tools));
        settle();
        assertEquals(Color.parseColor("#242323"),
                ((CardView) main.findViewById(R.id.cv_theme)).getCardBackgroundColor().getDefaultColor());

        SearchItem search = Robolectric.buildActivity(SearchItem.class).setup().get();
        waitUntil(() -> ((RecyclerView) search.findViewById(R.id.recycler_animes)).getAdapter().getItemCount() == 1);
        assertEquals(Color.BLACK, background(search.findViewById(R.id.recycler_animes)));

        Admin admin = Robolectric.buildActivity(Admin.class).setup().get();
        settle();
        assertEquals(Color.BLACK, background(admin.findViewById(R.id.recycler_admins)));

        // The list screen takes type, name and owner extras; here it shows the current user's
        // anime section.
        List_ItemsSpecial list = Robolectric.buildActivity(List_ItemsSpecial.class, new Intent()
                .putExtra("type", 0).putExtra("name", "Anime").putExtra("owner", FirebaseAuth.getInstance().getUid())).setup().get();
        settle();
        assertEquals(Color.BLACK, background(list.findViewById(R.id.recycler_animes)));

        // The add form for type 0 is read without settling, so its data panel is black from
        // creation.
        AddItemActivity form = Robolectric.buildActivity(AddItemActivity.class, new Intent().putExtra("type", 0)).setup().get();
        assertEquals(Color.BLACK, ((ColorDrawable) form.findViewById(R.id.datos).getBackground()).getColor());
    }
}
