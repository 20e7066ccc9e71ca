/*
 * Decides at launch whether to skip straight to the AnimeDorama activity or show a sign-in screen,
 * then runs email/password sign-in, account creation, password reset and Google sign-in against
 * the FirebaseAuth object returned by Manager.getManager().getmAuth(). onCreate looks up a dynamic
 * link from a worker thread; when no user is signed in it reveals the login UI, and checkDarkMode
 * then calls update, which themes the views and fills the slide pager. loginUser builds the dialog
 * whose Google button leads through onActivityResult into handleSignInResult. All sign-in paths
 * share the deep-link path in download, the current dialog in alertDialog, and the spinner and
 * form container of the most recent dialog.
 */
package com.renravex.animedorama.ui.logIn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.InfoLogIn;
import com.renravex.animedorama.ui.AnimeDorama;
import com.renravex.animedorama.ui.PopupDialog;

import java.util.ArrayList;

/*
 * Descripcion: El responsable de esta clase es la de manejar las sesiones de los usarios.
 * Tarea: Login. Registro de cuenta. Recuperación de cuenta.
 */
public class LogIn extends AppCompatActivity {

    /**
     * Pager that shows the three InfoLogIn slides. It is assigned only when the login UI is
     * revealed and gets its adapter in update().
     */
    private ViewPager2 mPager2;
    /**
     * Replaced by a new adapter with a new list on every update() call, so repeated theming never
     * reuses old slides.
     */
    private PagerAdapterLogin mPagerAdapter;

    /**
     * Kept in step with mPager2 by the TabLayoutMediator attached in update(). The empty tab
     * configuration leaves every tab without a label.
     */
    private TabLayout tab;

    /**
     * Slides handed to the adapter. Each holds a resized drawable and a string, and the list is
     * rebuilt from scratch in update().
     */
    private ArrayList<InfoLogIn> lista;

    /**
     * bt_login opens loginUser(false) and bt_logup opens loginUser(true). Both are looked up only
     * on the no-user path, so update() running before that throws inside its own try and skips the
     * rest of its theming.
     */
    private Button bt_login,bt_logup;
    /**
     * lb_appname is found in onCreate. The two policy labels are found only when the login UI is
     * shown, and update() colours all three.
     */
    private TextView lb_appname,lb_policy,lb_policy_link;

    /**
     * Indeterminate spinner inside data_progress, shown while the dynamic-link lookup and the
     * signed-in check are still pending.
     */
    private ProgressBar circularProgressbar;
    /**
     * data holds the login controls and stays GONE until it is known that no user is signed in.
     * data_progress is the waiting view that is hidden at the same moment.
     */
    private LinearLayout data,data_progress;

    /**
     * Dialog from the latest loginUser call. It is cancelled by bt_cancel and before AnimeDorama
     * is started on each successful sign-in.
     */
    private AlertDialog alertDialog;
    /**
     * Google button inside the login dialog. It is looked up and rebound every time loginUser
     * builds a new dialog.
     */
    private SignInButton signInButton;
    /**
     * Rebuilt on each loginUser call. Its sign-in intent is launched with RC_SIGN_IN and answered
     * in onActivityResult.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code given to startActivityForResult for Google sign-in. onActivityResult compares
     * against it to tell that result apart from other activity results.
     */
    private int RC_SIGN_IN = 46546;

    /**
     * Starts empty, and each sign-in path adds the "data" extra only when its length is above
     * zero. Example: a launch from a link with path "/abc" forwards "/abc"; a plain launch
     * forwards nothing.
     */
    private String download = "";

    /**
     * progressBar_login and linearLayout belong to the most recent login dialog and are reassigned
     * on each loginUser call. Every request swaps them, spinner visible and form gone, then back
     * on failure. onActivityResult uses them and depends on loginUser having run first, which
     * holds because the Google button exists only in that dialog.
     */
    ProgressBar progressBar_login;
    LinearLayout linearLayout;
    /**
     * Shows the waiting view, themes it, and then starts a thread that asks Firebase Dynamic Links
     * to resolve a link from the launching intent. Both the success and failure listeners end the
     * same way. A signed-in user goes straight to AnimeDorama and this activity finishes;
     * otherwise the login UI is revealed on the UI thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Manager.getManager().setContext(this);

        // The status bar and navigation bar get the theme's principal colour here, and update()
        // sets the same colour again later.
        getWindow().setStatusBarColor(Manager.getManager().getTema().getPrincipal());
        getWindow().setNavigationBarColor(Manager.getManager().getTema().getPrincipal());

        circularProgressbar = findViewById(R.id.circularProgressbar);
        data = findViewById(R.id.data);
        data_progress = findViewById(R.id.data_progress);
        // SRC_IN keeps the spinner drawable's shape and alpha and replaces its colour with the
        // theme's button colour.
        circularProgressbar.getIndeterminateDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_IN);

        // Login controls stay hidden, so the user cannot sign in before the signed-in check
        // decides whether the screen is needed at all.
        data.setVisibility(View.GONE);
        lb_appname = findViewById(R.id.lb_appname);
        lb_appname.setTextColor(Manager.getManager().getTema().getTexto());

        // Both branches give the root view the theme's principal colour, so the launch background
        // looks the same in dark and light mode.
        if (Manager.getManager().getTema().isDark_mode())
            lb_appname.getRootView().setBackgroundColor(Manager.getManager().getTema().getPrincipal());
            else
            lb_appname.getRootView().setBackgroundColor(Manager.getManager().getTema().getPrincipal());

        // The lookup is started from a worker thread. Its listeners are registered with LogIn.this
        // as the activity, so the Tasks API delivers them on the main thread and removes them when
        // the activity stops.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A successful lookup can carry null data, which means the app was opened without
                // a dynamic link.
                FirebaseDynamicLinks.getInstance()
                        .getDynamicLink(getIntent())
                        .addOnSuccessListener(LogIn.this, new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                // deepLink stays null when there is no link, and then the direct
                                // jump below adds no "data" extra.
                                Uri deepLink = null;
                                if (pendingDynamicLinkData != null) {
                                    deepLink = pendingDynamicLinkData.getLink();
                                    // download keeps the deep-link path so that a later
                                    // sign-in can still forward it to AnimeDorama. It stays empty
                                    // when the app was opened without a link.
                                    download = deepLink.getPath();
                                }

                                // An already signed-in user skips the login screen. No transition
                                // override is applied here, unlike on the dialog sign-in paths.
                                if (Manager.getManager().getmAuth().getCurrentUser() != null)
                                {
                                                Intent intent = new Intent(LogIn.this,AnimeDorama.class);
                                                if (deepLink != null)
                                                    intent.putExtra("data",download);
                                                startActivity(intent);
                                                finish();
                                }
                                else
                                {
                                    // Reveals the login UI, looks up the views that are only
                                    // needed now and wires their listeners. The pager and tabs
                                    // must be found before checkDarkMode, because the update() it
                                    // triggers uses them.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            data.setVisibility(View.VISIBLE);
                                            data_progress.setVisibility(View.GONE);

                                            lb_appname = findViewById(R.id.lb_appname);
                                            lb_policy = findViewById(R.id.lb_policy);
                                            lb_policy_link = findViewById(R.id.lb_policy_link);
                                            bt_login = findViewById(R.id.bt_login);
                                            bt_logup = findViewById(R.id.bt_logup);

                                            // The whole policy string is underlined, from index 0
                                            // to its full length, so the label reads as a link.
                                            SpannableString spannableString = new SpannableString(Manager.getManager().getString(R.string.policy));
                                            spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);

                                            lb_policy_link.setText(spannableString);
                                            lb_policy_link.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Opens the address from Manager.getPolicy() in
                                                    // whichever app handles ACTION_VIEW for it.
                                                    Intent openURL = new Intent(Intent.ACTION_VIEW);
                                                    openURL.setData(Uri.parse(Manager.getManager().getPolicy()));
                                                    startActivity(openURL);
                                                }
                                            });

                                            // Signing in and creating an account share one dialog,
                                            // and the boolean flag alone selects the mode.
                                            bt_login.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    loginUser(false);
                                                }
                                            });

                                            bt_logup.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    loginUser(true);
                                                }
                                            });

                                            // If these were still null when update() ran, the
                                            // exception would be caught there and the slides would
                                            // never be built.
                                            mPager2 = findViewById(R.id.pager);
                                            tab = findViewById(R.id.tab);

                                            // On API 29 and above this returns at once and the
                                            // theming finishes later on another thread.
                                            checkDarkMode();
                                        }
                                    });
                                }
                            }
                        })
                        .addOnFailureListener(LogIn.this, new OnFailureListener() {
                            // Handles a failed lookup the same way as a lookup without a link. A
                            // signed-in user goes straight to AnimeDorama with no "data" extra;
                            // otherwise the login UI is set up.
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                try
                                {
                                    if (Manager.getManager().getmAuth().getCurrentUser() != null)
                                    {
                                                    Intent intent = new Intent(LogIn.this,AnimeDorama.class);
                                                    startActivity(intent);
                                                    finish();
                                    }
                                    else
                                    {
                                        // Same setup as the success path, except that lb_appname
                                        // is not looked up again because onCreate already assigned
                                        // it.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                data.setVisibility(View.VISIBLE);
                                                data_progress.setVisibility(View.GONE);

                                                lb_policy = findViewById(R.id.lb_policy);
                                                lb_policy_link = findViewById(R.id.lb_policy_link);
                                                bt_login = findViewById(R.id.bt_login);
                                                bt_logup = findViewById(R.id.bt_logup);

                                                SpannableString spannableString = new SpannableString(Manager.getManager().getString(R.string.policy));
                                                spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);

                                                lb_policy_link.setText(spannableString);
                                                lb_policy_link.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent openURL = new Intent(Intent.ACTION_VIEW);
                                                        openURL.setData(Uri.parse(Manager.getManager().getPolicy()));
                                                        startActivity(openURL);
                                                    }
                                                });

                                                bt_login.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        loginUser(false);
                                                    }
                                                });

                                                bt_logup.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        loginUser(true);
                                                    }
                                                });

                                                mPager2 = findViewById(R.id.pager);
                                                tab = findViewById(R.id.tab);

                                                checkDarkMode();
                                            }
                                        });
                                    }
                                }
                                catch (Exception error)
                                {
                                    // An exception here is only printed. If it happens before the
                                    // UI post, the waiting view stays on screen.
                                    error.printStackTrace();
                                }
                            }
                        });
            }
        });
        // onCreate returns without waiting, and the waiting view remains until one of the
        // listeners runs.
        thread.start();
    }

    /**
     * Colours the bars, buttons and labels according to the theme's dark_mode flag, then rebuilds
     * the slide list, adapter and tab mediator. All work is posted to the UI thread because
     * checkDarkMode may call this from a worker thread. Any exception, such as views not yet
     * looked up, is printed and the remaining steps are skipped.
     */
    public void update()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    getWindow().setStatusBarColor(Manager.getManager().getTema().getPrincipal());
                    getWindow().setNavigationBarColor(Manager.getManager().getTema().getPrincipal());

                    // In dark mode the buttons are filled with the secondary colour and carry
                    // button-coloured text. In light mode they are filled with the button colour
                    // and carry text-coloured text. The labels and root background are coloured
                    // the same way in both modes.
                    if (Manager.getManager().getTema().isDark_mode())
                    {
                        // mutate() gives this button its own drawable state, so the tint does not
                        // spread to other views that share the same background resource.
                        bt_login.getBackground().mutate().setColorFilter(
                                Manager.getManager().getTema().getSecundario(), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        bt_logup.getBackground().mutate().setColorFilter(
                                Manager.getManager().getTema().getSecundario(), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        bt_login.setTextColor(Manager.getManager().getTema().getBotones());
                        bt_logup.setTextColor(Manager.getManager().getTema().getBotones());

                        lb_appname.getRootView().setBackgroundColor(Manager.getManager().getTema().getPrincipal());
                        lb_appname.setTextColor(Manager.getManager().getTema().getTexto());

                        lb_policy.setTextColor(Manager.getManager().getTema().getTexto());
                        lb_policy_link.setTextColor(Manager.getManager().getTema().getTexto());
                    }
                    else
                    {
                        bt_login.getBackground().mutate().setColorFilter(
                                Manager.getManager().getTema().getBotones(), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        bt_logup.getBackground().mutate().setColorFilter(
                                Manager.getManager().getTema().getBotones(), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        bt_login.setTextColor(Manager.getManager().getTema().getTexto());
                        bt_logup.setTextColor(Manager.getManager().getTema().getTexto());

                        lb_appname.getRootView().setBackgroundColor(Manager.getManager().getTema().getPrincipal());
                        lb_appname.setTextColor(Manager.getManager().getTema().getTexto());

                        lb_policy.setTextColor(Manager.getManager().getTema().getTexto());
                        lb_policy_link.setTextColor(Manager.getManager().getTema().getTexto());
                    }

                    // Three slides in a fixed order: cloud, link, video, each paired with its
                    // infologin string. The tab mediator then creates exactly three tabs.
                    lista = new ArrayList<>();

                    lista.add(new InfoLogIn(Manager.getManager().getDrawableSized(Manager.getManager().getDrawable(R.drawable.cloud_info)),Manager.getManager().getString(R.string.infologin1)));
                    lista.add(new InfoLogIn(Manager.getManager().getDrawableSized(Manager.getManager().getDrawable(R.drawable.link_info)),Manager.getManager().getString(R.string.infologin2)));
                    lista.add(new InfoLogIn(Manager.getManager().getDrawableSized(Manager.getManager().getDrawable(R.drawable.video_info)),Manager.getManager().getString(R.string.infologin3)));

                    // A new adapter on every call means that a re-theme or a restore shows slides
                    // built with the current resources.
                    mPagerAdapter = new PagerAdapterLogin(LogIn.this);
                    mPagerAdapter.setLista(lista);

                    mPager2.setAdapter(mPagerAdapter);
                    // Resets to the first slide, including when update() runs again after a
                    // restore.
                    mPager2.setCurrentItem(0);

                    // The mediator creates one tab per adapter item and keeps the selected tab and
                    // the current page in sync. It must be attached after setAdapter so it can
                    // read the item count.
                    TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tab, mPager2, new TabLayoutMediator.TabConfigurationStrategy() {
                        @Override
                        public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) { }
                    });
                    tabLayoutMediator.attach();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * On API 29 and above, reads the system night mode on a worker thread, stores it in the theme
     * and then calls update. Below API 29 the stored dark_mode flag is left unchanged and update
     * runs directly.
     */
    public void checkDarkMode()
    {
        if (Build.VERSION.SDK_INT >= 29)
        {
            Thread temp = new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits. A value
                        // other than NO or YES, such as UNDEFINED, matches neither case and keeps
                        // the previous flag.
                        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

                        switch (currentNightMode)
                        {
                            case Configuration.UI_MODE_NIGHT_NO:
                                Manager.getManager().getTema().setDark_mode(false);
                                break;

                            case Configuration.UI_MODE_NIGHT_YES:
                                Manager.getManager().getTema().setDark_mode(true);
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Placed outside the try, so the screen is still themed with the previous flag
                    // when reading the configuration fails.
                    update();
                }
            });
            temp.start();
        }
        else
            update();
    }

    /**
     * Builds and shows a non-cancelable dialog with email, password and confirm fields, plus
     * Google sign-in. When nuevouser_ is true it creates an account: the confirm field is shown
     * and the reset link is hidden. When false it signs in. Each call overwrites alertDialog,
     * progressBar_login, linearLayout, signInButton and mGoogleSignInClient, and any exception
     * while building is only printed.
     */
    public void loginUser(boolean nuevouser_)
    {
        try
        {
            // The same style resource is also used below for the dialog window's animations.
            AlertDialog.Builder builder = new AlertDialog.Builder(LogIn.this, R.style.alert_dialog);

            TextView title = new TextView(LogIn.this);

            if (nuevouser_)
            title.setText(Manager.getManager().getString(R.string.checkin));
            else
            title.setText(Manager.getManager().getString(R.string.login));

            title.setPadding(10,10,10,10);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Manager.getManager().getTema().getTexto());
            title.setTextSize(20);
            builder.setCustomTitle(title);

            // Back and outside taps do not dismiss the dialog. It closes only through bt_cancel or
            // a successful sign-in.
            builder.setCancelable(false);
            LayoutInflater inflater = LayoutInflater.from(LogIn.this);

            // Inflated without a parent; the dialog provides the container through setView.
            View v = inflater.inflate(R.layout.popup_login, null);

            linearLayout = v.findViewById(R.id.layout_data);
            progressBar_login = v.findViewById(R.id.circularProgressbar);
            progressBar_login.getIndeterminateDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_IN);
            progressBar_login.setVisibility(View.GONE);

            ImageView img = v.findViewById(R.id.img_email);
            // Each icon drawable is mutated before tinting, so the text-colour filter stays on
            // this dialog's copy.
            img.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), android.graphics.PorterDuff.Mode.SRC_ATOP);

            ImageView img2 = v.findViewById(R.id.img_pass);
            img2.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), android.graphics.PorterDuff.Mode.SRC_ATOP);

            ImageView img3 = v.findViewById(R.id.img_pass_confirm);
            img3.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getTexto(), android.graphics.PorterDuff.Mode.SRC_ATOP);

            TextView lb_changepass = v.findViewById(R.id.lb_changepass);
            lb_changepass.setTextColor(Manager.getManager().getTema().getBotones());

            // Looked up before the reset listener, which reads the typed email from this field.
            TextInputEditText txt_user = v.findViewById(R.id.txt_user);

            lb_changepass.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (txt_user.getText().toString().trim().length() > 5)
                    {
                        // The email is stored in Manager before asking for confirmation. The reset
                        // request reads it back from there, so edits to the field after the prompt
                        // appears do not change the address.
                        Manager.getManager().setEmail(txt_user.getText().toString().trim());
                        Context context = LogIn.this;
                        PopupDialog dialog = new PopupDialog(LogIn.this);
                        dialog.showMessage(context.getResources().getString(R.string.user),context.getResources().getString(R.string.send_email), context.getDrawable(R.drawable.send), context.getResources().getString(R.string.yes),context.getResources().getString(R.string.no));
                        dialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The confirmation popup closes first, and the outcome of the send
                                // then appears in a new popup.
                                dialog.close();
                                Manager.getManager().getmAuth().sendPasswordResetEmail(Manager.getManager().getEmail()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // Any failed reset request, whatever its cause, is
                                        // reported with the user_dont_exist message.
                                        if (task.isSuccessful())
                                        {
                                            Context context = LogIn.this;
                                            PopupDialog dialog1 = new PopupDialog(LogIn.this);
                                            dialog1.showMessage(context.getResources().getString(R.string.user),context.getResources().getString(R.string.sent_email), context.getDrawable(R.drawable.send), context.getResources().getString(R.string.accept),context.getResources().getString(R.string.accept));
                                            dialog1.progressBar(false);
                                            dialog1.buttonAccept(false);
                                        }
                                        else
                                        {
                                            Context context = LogIn.this;
                                            PopupDialog dialog1 = new PopupDialog(LogIn.this);
                                            dialog1.showMessage(context.getResources().getString(R.string.user),context.getResources().getString(R.string.user_dont_exist), context.getDrawable(R.drawable.send), context.getResources().getString(R.string.accept),context.getResources().getString(R.string.accept));
                                            dialog1.progressBar(false);
                                            dialog1.buttonAccept(false);
                                        }
                                    }
                                });
                            }
                        });
                        dialog.progressBar(false);
                    }
                    else
                    {
                        Context context = LogIn.this;
                        PopupDialog dialog = new PopupDialog(LogIn.this);
                        dialog.showMessage(context.getResources().getString(R.string.user),context.getResources().getString(R.string.most_write_email), context.getDrawable(R.drawable.send), context.getResources().getString(R.string.accept),context.getResources().getString(R.string.cancel));
                        dialog.progressBar(false);
                        dialog.buttonAccept(false);
                    }
                }
            });

            // Account creation has no password reset link.
            if (nuevouser_)
                lb_changepass.setVisibility(View.GONE);

            TextInputEditText txt_pass = v.findViewById(R.id.txt_pass);
            TextInputEditText txt_pass_confirm = v.findViewById(R.id.txt_pass_confirm);

            Button bt_save = v.findViewById(R.id.bt_save);
            Button bt_cancel = v.findViewById(R.id.bt_cancel);

            TextInputLayout tiemail = v.findViewById(R.id.field_user);
            // Sets both the focused and the default hint colour, so the floating label keeps the
            // text colour in both states.
            tiemail.setHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
            tiemail.setDefaultHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));

            TextInputLayout tipass = v.findViewById(R.id.field_pass);
            tipass.setHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
            tipass.setDefaultHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));

            TextInputLayout tipassconfirm = v.findViewById(R.id.field_pass_confirm);
            tipassconfirm.setHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
            tipassconfirm.setDefaultHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));

            // Tints the password visibility toggle icons with the text colour.
            tipass.setEndIconTintList(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
            tipassconfirm.setEndIconTintList(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));

            txt_user.setSupportBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
            txt_pass.setSupportBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
            txt_pass_confirm.setSupportBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));

            txt_user.setTextColor(Manager.getManager().getTema().getTexto());
            txt_user.setHintTextColor(Manager.getManager().getTema().getTexto());
            // SRC mode replaces the field background pixels entirely with the button colour.
            txt_user.getBackground().mutate().setColorFilter(new
                    PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));

            txt_pass.setTextColor(Manager.getManager().getTema().getTexto());
            txt_pass.setHintTextColor(Manager.getManager().getTema().getTexto());
            txt_pass.getBackground().mutate().setColorFilter(new
                    PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));

            txt_pass_confirm.setTextColor(Manager.getManager().getTema().getTexto());
            txt_pass_confirm.getBackground().mutate().setColorFilter(new
                    PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));
            txt_pass_confirm.setHintTextColor(Manager.getManager().getTema().getTexto());

            // In dark mode the title and dialog body use the secondary colour, the field cards use
            // the principal colour, and the action buttons use the principal colour with
            // button-coloured text. In light mode the body and cards are white, the title uses the
            // principal colour, and the buttons use the button colour with text-coloured text.
            if (Manager.getManager().getTema().isDark_mode())
            {
                title.setBackgroundColor(Manager.getManager().getTema().getSecundario());
                CardView cv = v.findViewById(R.id.cv_email);
                cv.setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());

                CardView cv2 = v.findViewById(R.id.cv_pass);
                cv2.setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());

                CardView cv3 = v.findViewById(R.id.cv_pass_confirm);
                cv3.setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());

                v.setBackgroundColor(Manager.getManager().getTema().getSecundario());

                bt_save.getBackground().mutate().setColorFilter(new
                        PorterDuffColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC));

                bt_save.setTextColor(Manager.getManager().getTema().getBotones());

                bt_cancel.getBackground().mutate().setColorFilter(new
                        PorterDuffColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC));

                bt_cancel.setTextColor(Manager.getManager().getTema().getBotones());
            }
            else
            {
                CardView cv = v.findViewById(R.id.cv_email);
                cv.setCardBackgroundColor(Color.WHITE);

                CardView cv2 = v.findViewById(R.id.cv_pass);
                cv2.setCardBackgroundColor(Color.WHITE);

                CardView cv3 = v.findViewById(R.id.cv_pass_confirm);
                cv3.setCardBackgroundColor(Color.WHITE);

                title.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
                v.setBackgroundColor(Color.WHITE);

                bt_save.getBackground().mutate().setColorFilter(new
                        PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));

                bt_save.setTextColor(Manager.getManager().getTema().getTexto());

                bt_cancel.getBackground().mutate().setColorFilter(new
                        PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));

                bt_cancel.setTextColor(Manager.getManager().getTema().getTexto());
            }

            builder.setView(v);
            alertDialog = builder.create();
            // The window animation is set after create(), when the window exists, and before
            // show(), so it applies when the dialog appears.
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.alert_dialog;
            alertDialog.show();

            // Configure Google Sign In for login
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(Manager.getManager().getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();
            // The ID token requested with the web client id is what handleSignInResult passes to
            // GoogleAuthProvider.getCredential. The email is requested as well.
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

            signInButton = v.findViewById(R.id.google);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    // The result comes back in onActivityResult under RC_SIGN_IN.
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            });

            // The confirm card's visibility is set in both modes here, so it never depends on the
            // layout's default.
            if (nuevouser_)
            {
                bt_save.setText(Manager.getManager().getString(R.string.checkin));
                CardView cv2 = v.findViewById(R.id.cv_pass_confirm);
                cv2.setVisibility(View.VISIBLE);
            }
            else
            {
                bt_save.setText(Manager.getManager().getString(R.string.login));
                CardView cv2 = v.findViewById(R.id.cv_pass_confirm);
                cv2.setVisibility(View.GONE);
            }

            // Checks run in this order: connectivity, a non-empty email, a password longer than 5
            // trimmed characters, and for a new account a confirm value that is longer than 5 and
            // equal. Only then is Firebase called. Every failed check reports through a popup, and
            // every failure after the buttons are disabled enables them again.
            bt_save.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // When offline, only a popup is shown. The buttons were never disabled, so the
                    // user can tap again.
                    if (!Manager.getManager().isInternetConnection())
                    {
                        Context context = LogIn.this;
                        PopupDialog dialog = new PopupDialog(LogIn.this);
                        dialog.showMessage(context.getResources().getString(R.string.information),context.getResources().getString(R.string.no_internet), context.getDrawable(R.drawable.wifi), context.getResources().getString(R.string.yes),context.getResources().getString(R.string.accept));
                        dialog.progressBar(false);
                        dialog.buttonAccept(false);
                        return;
                    }

                    // Example: password "abcdef" (6 characters) reaches the next checks, while
                    // "abcde" (5) gets invalid_pass. Only emptiness of the email is checked here.
                    if (txt_user.getText().toString().trim().length() > 0)
                    {
                        if (txt_pass.getText().toString().trim().length() > 5)
                        {
                            // Both buttons are disabled while a request is pending, so a second
                            // tap cannot start another one or close the dialog mid-request.
                            bt_save.setEnabled(false);
                            bt_cancel.setEnabled(false);
                            try
                            {
                                if (nuevouser_)
                                {
                                    // A confirm value that is too short and one that does not
                                    // match both show the pass_match message. Both sides are
                                    // compared after trimming.
                                    if (txt_pass_confirm.getText().toString().trim().length() > 5)
                                    {
                                        if (txt_pass_confirm.getText().toString().trim().equals(txt_pass.getText().toString().trim()))
                                        {
                                            progressBar_login.setVisibility(View.VISIBLE);
                                            linearLayout.setVisibility(View.GONE);

                                            // Both values are trimmed before sending, so a
                                            // password typed as "  abcdef  " is registered as
                                            // "abcdef".
                                            Manager.getManager().getmAuth().createUserWithEmailAndPassword(txt_user.getText().toString().trim(), txt_pass.getText().toString().trim()).addOnCompleteListener(LogIn.this, new OnCompleteListener<AuthResult>() {
                                                @Override
                                                public void onComplete(@NonNull Task<AuthResult> task) {
                                                    // Any failed creation, whatever its cause, is
                                                    // reported with the user_exist message.
                                                    if (task.isSuccessful())
                                                    {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                alertDialog.cancel();
                                                                Intent intent = new Intent(LogIn.this,AnimeDorama.class);
                                                                // The deep-link path in download is forwarded as
                                                                // the "data" extra, as on the other sign-in paths.
                                                                if (download.length() > 0)
                                                                intent.putExtra("data",download);
                                                                startActivity(intent);
                                                                overridePendingTransition(R.transition.left_in_in, R.transition.left_out_in);
                                                                // Records the new user's uid and email with true as
                                                                // the third argument. Email sign-in passes false and
                                                                // Google sign-in passes true. This runs after
                                                                // startActivity and before finish().
                                                                Manager.getManager().setUser(Manager.getManager().getmAuth().getCurrentUser().getUid(),Manager.getManager().getmAuth().getCurrentUser().getEmail(),true);
                                                                finish();
                                                            }
                                                        });
                                                    }
                                                    else
                                                    {
                                                        // Mensaje posts to the UI thread itself, so it is
                                                        // called directly while only the view changes are
                                                        // wrapped.
                                                        Mensaje(Manager.getManager().getString(R.string.user_exist));
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                bt_save.setEnabled(true);
                                                                bt_cancel.setEnabled(true);

                                                                progressBar_login.setVisibility(View.GONE);
                                                                linearLayout.setVisibility(View.VISIBLE);
                                                            }
                                                        });

                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            Mensaje(Manager.getManager().getString(R.string.pass_match));
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    bt_save.setEnabled(true);
                                                    bt_cancel.setEnabled(true);
                                                }
                                            });
                                        }
                                    }
                                    else
                                    {
                                        Mensaje(Manager.getManager().getString(R.string.pass_match));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                bt_save.setEnabled(true);
                                                bt_cancel.setEnabled(true);
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    // Sign-in skips the confirm checks, shows the spinner at once
                                    // and sends the trimmed email and password.
                                    progressBar_login.setVisibility(View.VISIBLE);
                                    linearLayout.setVisibility(View.GONE);
                                    Manager.getManager().getmAuth().signInWithEmailAndPassword(txt_user.getText().toString().trim(), txt_pass.getText().toString().trim()).addOnCompleteListener(LogIn.this, new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if (task.isSuccessful())
                                            {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        alertDialog.cancel();
                                                        Intent intent = new Intent(LogIn.this,AnimeDorama.class);
                                                        if (download.length() > 0)
                                                        intent.putExtra("data",download);
                                                        startActivity(intent);
                                                        overridePendingTransition(R.transition.left_in_in, R.transition.left_out_in);
                                                        Manager.getManager().setUser(Manager.getManager().getmAuth().getCurrentUser().getUid(),Manager.getManager().getmAuth().getCurrentUser().getEmail(),false);
                                                        finish();
                                                    }
                                                });

                                            }
                                            else
                                            {
                                                // Any failed sign-in, whatever its cause, shows
                                                // invalid_data and restores the form.
                                                Mensaje(Manager.getManager().getString(R.string.invalid_data));
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        bt_save.setEnabled(true);
                                                        bt_cancel.setEnabled(true);

                                                        progressBar_login.setVisibility(View.GONE);
                                                        linearLayout.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }

                            }
                            catch (Exception e)
                            {
                                // Catches exceptions thrown while starting a request. It restores
                                // the form and re-enables the buttons disabled above.
                                Mensaje(Manager.getManager().getString(R.string.invalid_data));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bt_save.setEnabled(true);
                                        bt_cancel.setEnabled(true);

                                        progressBar_login.setVisibility(View.GONE);
                                        linearLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                        else
                        {
                            // Reached before the buttons are disabled, so no re-enabling is
                            // needed.
                            Mensaje(Manager.getManager().getString(R.string.invalid_pass));
                        }
                    }
                    else
                    {
                        Mensaje(Manager.getManager().getString(R.string.invalid_data));
                    }
                }
            });

            bt_cancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Closes only the dialog and leaves the login screen behind it. The button is
                    // disabled during requests, so this never interrupts one.
                    alertDialog.cancel();
                }
            });
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
        }
    }

    /**
     * Shows an information popup with the given text on the UI thread. Because it posts itself,
     * callers on any thread can use it.
     */
    @SuppressLint("WrongConstant")
    public void Mensaje(String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = LogIn.this;
                PopupDialog dialog = new PopupDialog(LogIn.this);
                dialog.showMessage(context.getResources().getString(R.string.information),message, context.getDrawable(R.drawable.info), context.getResources().getString(R.string.accept),context.getResources().getString(R.string.no));
                dialog.progressBar(false);
                dialog.buttonCancel(false);
            }
        });
    }
    /**
     * Re-applies the theme and slides after a restore. If the login UI views were not looked up
     * yet, update's catch absorbs the failure.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        update();
    }

    /**
     * The dialog's form is swapped for the spinner before the request code is checked. These
     * fields come from the dialog created by the latest loginUser call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try
        {
            progressBar_login.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.GONE);
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == RC_SIGN_IN) {
                // Reads only the success status from the returned intent. On failure the form
                // comes back together with the login_error message.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    // Google Sign In was successful, authenticate with Firebase
                    GoogleSignInAccount account = result.getSignInAccount();
                    // The same intent is parsed again into a Task, which handleSignInResult
                    // unwraps to get the account.
                    handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));

                } else {
                    // Google Sign In failed, update UI appropriately
                    Mensaje(Manager.getManager().getString(R.string.login_error));
                    progressBar_login.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Turns a completed Google sign-in into a Firebase sign-in. It takes the account's ID token,
     * builds a credential, signs in, records the user, forwards the deep-link path and opens
     * AnimeDorama. getResult throws ApiException when the Google task failed, and the outer catch
     * only prints it.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try
        {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Only the ID token is used; the access token argument is null.
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(),null);

            // Registered without an activity or executor, so the callback runs on the main thread
            // and may touch views directly, but it is not tied to this activity's lifecycle.
            Manager.getManager().getmAuth().signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful())
                    {
                        // A successful task with no current user leads to no navigation and no
                        // message.
                        if (Manager.getManager().getmAuth().getCurrentUser() !=  null)
                        {
                            try
                            {
                                Manager.getManager().setUser(Manager.getManager().getmAuth().getCurrentUser().getUid(),Manager.getManager().getmAuth().getCurrentUser().getEmail(),true);

                                Intent intent = new Intent(LogIn.this,AnimeDorama.class);

                                if (download.length() > 0)
                                {
                                    intent.putExtra("data",download);
                                }

                                // Cancelling sits in its own try, so a failure while closing the
                                // dialog does not stop the navigation below.
                                try
                                {
                                    alertDialog.cancel();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                startActivity(intent);
                                overridePendingTransition(R.transition.left_in_in, R.transition.left_out_in);

                                finish();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        // A failed Firebase sign-in shows login_error and brings back the dialog's
                        // form in place of the spinner.
                        Mensaje(Manager.getManager().getString(R.string.login_error));
                        progressBar_login.setVisibility(View.GONE);
                        linearLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
