/*
 * Drives the LogIn screen inside Robolectric and checks three outcomes of each action: the message
 * shown, the Firebase Auth or Firestore state, and the next activity started. openLogin, form and
 * submit chain into one step, submit(form(login, email, password, confirm)), which returns the
 * message, and one LogIn instance takes several submissions in a row. Accounts that must already
 * exist come from signUp, followed by signOut when the test needs a signed-out start.
 */
package com.renravex.animedorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.renravex.animedorama.ui.AnimeDorama;
import com.renravex.animedorama.ui.logIn.LogIn;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 to 6: start, register, log in, forgotten password, Google sign-in, policy link. */
public class LoginTest extends AppTest {

    /**
     * Waits for the carousel pager's adapter after start-up, because tests read its item count and
     * setup() alone is not relied on to have attached it.
     */
    private LogIn openLogin() {
        LogIn login = Robolectric.buildActivity(LogIn.class).setup().get();
        waitUntil(() -> ((ViewPager2) login.findViewById(R.id.pager)).getAdapter() != null);
        return login;
    }

    /** Opens the email form and fills it; confirm null leaves the login form. */
    private Dialog form(LogIn login, String email, String password, String confirm) {
        // A null confirmation chooses the login button and anything else the register button; both
        // dialogs share the email and password fields, so one helper fills either.
        login.findViewById(confirm == null ? R.id.bt_login : R.id.bt_logup).performClick();
        Dialog form = dialog();
        ((EditText) form.findViewById(R.id.txt_user)).setText(email);
        ((EditText) form.findViewById(R.id.txt_pass)).setText(password);
        if (confirm != null) {
            ((EditText) form.findViewById(R.id.txt_pass_confirm)).setText(confirm);
        }
        return form;
    }

    /**
     * Returns the message on screen after saving, so a refused form can be checked against its
     * string resource.
     */
    private String submit(Dialog form) {
        form.findViewById(R.id.bt_save).performClick();
        settle();
        return message();
    }

    @Test
    public void startShowsTheCarouselOrSkipsToTheMainScreen() throws Exception {
        LogIn login = openLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.data).getVisibility());
        assertEquals(3, ((ViewPager2) login.findViewById(R.id.pager)).getAdapter().getItemCount());

        // With an account signed in, a fresh LogIn starts the main screen and finishes itself
        // instead of showing the carousel.
        signUp("ana@example.com");
        LogIn again = Robolectric.buildActivity(LogIn.class).setup().get();
        settle();
        assertEquals(AnimeDorama.class.getName(), nextStarted(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void registerCreatesTheAccountAndOpensTheMainScreen() throws Exception {
        LogIn login = openLogin();
        submit(form(login, "ana@example.com", PASSWORD, PASSWORD));
        assertEquals("ana@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(true, doc("user/" + FirebaseAuth.getInstance().getUid()).get("enable"));
        assertEquals(AnimeDorama.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void registerRefusesBadDataWithItsMessage() throws Exception {
        LogIn login = openLogin();
        // A blank email gives invalid_data, a five-character password invalid_pass, and differing
        // confirmations pass_match. With PASSWORD and "123" the answer is still pass_match, so
        // only the first password's length is judged and the short confirmation just fails to
        // match.
        assertEquals(string(R.string.invalid_data), submit(form(login, " ", PASSWORD, PASSWORD)));
        assertEquals(string(R.string.invalid_pass), submit(form(login, "ana@example.com", "12345", "12345")));
        assertEquals(string(R.string.pass_match), submit(form(login, "ana@example.com", PASSWORD, "otra-clave")));
        assertEquals(string(R.string.pass_match), submit(form(login, "ana@example.com", PASSWORD, "123")));
        signUp("ana@example.com");
        FirebaseAuth.getInstance().signOut();
        // An address that already has an account is refused with user_exist, and nobody stays
        // signed in.
        assertEquals(string(R.string.user_exist), submit(form(login, "ana@example.com", PASSWORD, PASSWORD)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void logInOpensTheMainScreenAndAWrongPasswordIsRefused() throws Exception {
        signUp("ana@example.com");
        FirebaseAuth.getInstance().signOut();
        LogIn login = openLogin();
        // A wrong password gets the same invalid_data message as bad input, not a message of its
        // own.
        assertEquals(string(R.string.invalid_data), submit(form(login, "ana@example.com", "mala-clave", null)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        submit(form(login, "ana@example.com", PASSWORD, null));
        assertEquals("ana@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(AnimeDorama.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordSendsTheMailForAKnownUser() throws Exception {
        signUp("ana@example.com");
        FirebaseAuth.getInstance().signOut();
        LogIn login = openLogin();

        Dialog form = form(login, "ana@example.com", "", null);
        // The first click only asks; the mail is sent once the popup is accepted.
        form.findViewById(R.id.lb_changepass).performClick();
        assertEquals(string(R.string.send_email), message());
        acceptPopup();
        assertEquals(string(R.string.sent_email), message());

        ((EditText) form.findViewById(R.id.txt_user)).setText("nadie@example.com");
        form.findViewById(R.id.lb_changepass).performClick();
        acceptPopup();
        assertEquals(string(R.string.user_dont_exist), message());

        ((EditText) form.findViewById(R.id.txt_user)).setText("a@b.c");
        // An address that fails the app's email check is stopped before any confirmation popup, so
        // none is accepted here.
        form.findViewById(R.id.lb_changepass).performClick();
        assertEquals(string(R.string.most_write_email), message());
    }

    @Test
    public void googleSignInSignsInTheAccountOfTheToken() throws Exception {
        LogIn login = openLogin();
        // The Google button sits inside the login dialog, so the form is opened with empty fields
        // just to reach it.
        Dialog form = form(login, "", "", null);
        ((ViewGroup) form.findViewById(R.id.google)).getChildAt(0).performClick();
        Intent picker = nextStarted(login);

        // The account picker's part: Play services hands back the chosen account with its ID token.
        String claims = Base64.encodeToString("{\"email\":\"gina@example.com\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        // The ID token has three dot-separated parts as in a JWT, a placeholder header and
        // signature around the claims that carry the email. The expiry Long.MAX_VALUE / 2000,
        // about 4.6e15 seconds, lies far ahead and still fits a long even when multiplied by 1000.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"tokenId\":\"h." + claims + ".s\",\"email\":\"gina@example.com\","
                + "\"expirationTime\":" + Long.MAX_VALUE / 2000 + ",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[]}");
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, result);
        settle();

        // The Firebase user takes its email from the token's claims.
        assertEquals("gina@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(AnimeDorama.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void policyLinkOpensThePolicy() {
        LogIn login = openLogin();
        login.findViewById(R.id.lb_policy_link).performClick();
        Intent open = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://policies.example/animedorama/Home/AnimeDoramaPolicy", open.getDataString());
    }
}
