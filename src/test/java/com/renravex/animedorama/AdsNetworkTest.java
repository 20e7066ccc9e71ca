/*
 * Robolectric tests of the main screen's ads and network alert, driven through AppTest's helpers
 * for signing up, opening the main screen, settling tasks and reading documents and dialogs. Each
 * test signs up a user and sets up stored data such as the ad counter, a consent or a premium
 * entry. It then opens the main screen and checks what it shows.
 */
package com.renravex.animedorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.renravex.animedorama.ui.AnimeDorama;
import com.renravex.animedorama.ui.Internet_Connection;
import com.renravex.animedorama.ui.SearchItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

/** Jobs 22 and 23: ads, and the alert when the connection is lost. */
public class AdsNetworkTest extends AppTest {

    /**
     * Writes the shared ad counter anuncios/ads with the given count and waits for the write.
     */
    private static void counter(int shown) throws Exception {
        Map<String, Object> ads = new HashMap<>();
        ads.put("ads", shown);
        result(db().collection("anuncios").document("ads").set(ads));
    }

    @Test
    public void aNewUserChoosesConsentThenSeesTheBannerAndCountedInterstitials() throws Exception {
        signUp("ana@example.com");
        counter(5);
        AnimeDorama main = openMain();
        // A new user with no stored consent is asked with a dialog, and ads stay non-personalized
        // until an answer.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse("no personalized ads before a choice", Manager.getManager().getTema().isAds());
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button picks non-personalized ads, so isAds stays false after the choice.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(Manager.getManager().getTema().isAds());

        LinearLayout banner = main.findViewById(R.id.linear_ad);
        // A non-premium user gets a banner as the first child of linear_ad, and the separator is
        // shown.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_separator).getVisibility());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.navigation_search));
        Intent search = nextStarted(main);
        assertEquals(SearchItem.class.getName(), search.getComponent().getClassName());
        Robolectric.buildActivity(SearchItem.class, search).setup().get().onBackPressed();
        settle();
        // Opening search and coming back counts one interstitial, so the counter goes from 5 to 6.
        // It is read back as a Long because Firestore returns whole numbers that way.
        assertEquals(6L, doc("anuncios/ads").get("ads"));
    }

    @Test
    public void aStoredConsentIsNotAskedForAgain() throws Exception {
        signUp("ana@example.com");
        ConsentInformation.getInstance(Manager.getManager()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        openMain();
        settle();
        // With a consent already stored, no dialog appears at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(Manager.getManager().getTema().isAds());
    }

    @Test
    public void aPremiumUserSeesNoAds() throws Exception {
        signUp("vip@example.com");
        Map<String, Object> premium = new HashMap<>();
        premium.put("user", "vip@example.com");
        // An entry in "premium" whose "user" is the signed-in email stops ads, so neither the
        // consent dialog nor a banner appears.
        result(db().collection("premium").document().set(premium));
        AnimeDorama main = openMain();
        waitUntil(() -> !Manager.getManager().isShowAds());
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.linear_ad)).getChildCount());
    }

    @Test
    public void losingTheConnectionShowsTheAlertAndGettingItBackRemovesIt() throws Exception {
        signUp("ana@example.com");
        openMain();
        // The main screen is opened twice to check that the receiver isn't registered twice for
        // the same action.
        openMain();
        Context app = Manager.getManager();
        // one registration for each of the two actions, however often the main screen opens
        assertEquals(2, shadowOf((android.app.Application) app).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getBroadcastReceiver() == Internet_Connection.getInstance()).count());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Setting a disconnected Wi-Fi network and sending a connectivity broadcast must bring up
        // the no-internet alert; reconnecting and broadcasting again closes it.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(string(R.string.no_internet), message());
        assertTrue(dialog().isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertFalse(dialog().isShowing());
    }
}
