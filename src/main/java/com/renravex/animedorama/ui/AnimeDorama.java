/*
 * Hosts the app's main screen: a bottom navigation bar over six content sections (animes, doramas,
 * series, movies, BLs, lists), a tools screen reached from the toolbar, a themed collapsing
 * toolbar and a floating add button. Fragments report themselves through setFragment. The stored
 * position (0 to 6) then picks the explicit navigation action for each move, what the add button
 * opens and which fragment gets refreshed. Colors come from the theme object held by Manager, and
 * updateMain reapplies them after setToolbar rebuilds the toolbar. The activity also shows banner
 * and interstitial ads to non-admin users, creates and renames the user's Firestore lists, imports
 * lists from incoming shared links and builds short dynamic links for special lists. onCreate
 * registers the activity with Manager first, because several methods reach it through
 * Manager.getAnimeDorama().
 */
package com.renravex.animedorama.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.Item_List;
import com.renravex.animedorama.ui.animes.AnimesFragment;
import com.renravex.animedorama.ui.bls.BLsFragment;
import com.renravex.animedorama.ui.doramas.DoramasFragment;
import com.renravex.animedorama.ui.lists.ListsFragment;
import com.renravex.animedorama.ui.movies.MoviesFragment;
import com.renravex.animedorama.ui.series.SeriesFragment;
import com.renravex.animedorama.ui.tools.ToolsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered with the Manager singleton in onCreate, so code that only holds Manager can call back
 * into this activity, as the Firestore and link callbacks below do.
 */
public class AnimeDorama extends AppCompatActivity {

    /**
     * Collapsing container into which setToolbar inflates a light or dark toolbar layout; its own
     * collapsing title is turned off in onCreate so only the toolbar's title shows.
     */
    private CollapsingToolbarLayout col;
    /**
     * Current toolbar, replaced each time setToolbar runs; it is null until the first inflate,
     * which is why title updates check it first.
     */
    private Toolbar toolbar;
    private BottomNavigationView bottomNavigationView;
    /**
     * Item ids given to the bottom-bar entries in setMenu and matched in the selection listener;
     * they are not section indices, e.g. MENU_ANIMES is 4 while the animes section has position 0.
     */
    private static final int MENU_MOVIES = 10;
    private static final int MENU_SERIES = 8;
    private static final int MENU_ANIMES = 4;
    private static final int MENU_DORAMAS = 6;
    private static final int MENU_BL=12;
    private static final int MENU_LISTS=14;
    private AppBarConfiguration appBarConfiguration;
    /**
     * Add button; its click depends on position, and showViews and hideViews slide it in and out.
     */
    private FloatingActionButton fab_add;
    private NavController navController;
    /**
     * Fragment last reported through setFragment; setNew and setUpdate cast it according to
     * position, so the two must agree, e.g. position 2 must come with a SeriesFragment or the cast
     * throws.
     */
    private Fragment fragment;
    /**
     * Index of the section on screen: 0 animes, 1 doramas, 2 series, 3 movies, 4 BLs, 5 lists, 6
     * tools, as the casts in setUpdate show; it is 0 until a fragment reports.
     */
    private int position;
    /**
     * Last toolbar icon tinted in onCreateOptionsMenu, kept so updateMain can tint it again; after
     * each menu rebuild it holds the tools icon.
     */
    private Drawable drawable;
    /**
     * Interstitial created in setTypeAd; it stays null if that setup throws, and loadAD and showAD
     * check for that.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Cleared when loadAD requests an interstitial for a non-admin user, and set again when that
     * ad closes or when showAD finds nothing to show.
     */
    private boolean showResult=true;

    /**
     * Records the fragment now on screen together with its section index; these two fields drive
     * setNew, setUpdate, the add button and each navigation switch below.
     */
    public void setFragment(Fragment fragment, int position){
        this.fragment=fragment;
        this.position=position;
        // Index 4 (BLs) leaves the add button where it is; every other index slides it back into
        // view.
        if(position !=4) {
            showViews();
        }
    }

    /**
     * Asks the current fragment to reload by casting it to the class that matches position; only
     * indices 0 to 5 are handled, so on the tools screen (6) nothing happens, unlike setUpdate.
     */
    public void setNew(){

        switch(position){
            case 0:((AnimesFragment)fragment).update();break;
            case 1:((DoramasFragment)fragment).update();break;
            case 2:((SeriesFragment)fragment).update();break;
            case 3:((MoviesFragment)fragment).update();break;
            case 4:((BLsFragment)fragment).update();break;
            case 5:((ListsFragment)fragment).update();break;
        }
    }

    /**
     * Starts the Mobile Ads SDK and creates the interstitial, choosing its ad unit from the admin
     * flag in Manager. Any exception is swallowed, which can leave mInterstitialAd null, so loadAD
     * and showAD test it before use. onCreate calls this last, after the layout and theme are in
     * place.
     */
    public void setTypeAd() {
        try {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                // The initialization result is not used; loadAD requests ads without waiting for
                // this callback.
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    //disponible para arrancar los anuncios
                }
            });
             mInterstitialAd = new InterstitialAd(this);
            // Admin accounts get a different unit id from regular users, although loadAD and
            // showAD skip admins altogether.
            if (Manager.getManager().isAdmin()) {
                mInterstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
            } else {
                mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            }
        }catch(Exception ex){

        }
    }

    /**
     * Requests an interstitial for non-admin users ahead of showAD, and is called before the
     * search screen opens. showResult goes false while the ad is pending, and the listener turns
     * it back on once the user closes the ad. Admins and a null interstitial cause no request;
     * exceptions are swallowed.
     */
    public void loadAD(){
        if(mInterstitialAd !=null) {

            try {
                if (!Manager.getManager().isAdmin()) {
                    showResult =false;
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    // The listener is attached after the request, but a close event can only
                    // follow a show, and only showAD shows this ad, so it is in place in time.
                    mInterstitialAd.setAdListener(new AdListener(){
                        @Override
                        public void onAdClosed() {
                            showResult=true;
                        }
                    });
                }
            }catch(Exception ex){

            }
        }
    }

    /**
     * Displays the interstitial if one has finished loading, then increments a shared display
     * counter in Firestore. A null interstitial, an admin user or an ad that has not loaded yet
     * all set showResult back to true instead of showing anything.
     */
    public void showAD(){

        if(mInterstitialAd !=null) {

            try {
                if (!Manager.getManager().isAdmin()) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();

                        // The counter is field ads of document anuncios/ads; it is read first and
                        // then written back one higher, and only after the ad has been shown.
                        Manager.getManager().getDB().collection("anuncios").document("ads").get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {
                                            DocumentSnapshot doc = task.getResult();
                                            if (doc.exists()) {
                                                // The stored value is parsed from its string form,
                                                // so it must be an integer within int range; e.g. a
                                                // stored 41 is written back as 42. If the document
                                                // does not exist nothing is written.
                                                long number = Integer.parseInt(doc.getData().get("ads").toString());
                                                Map<String, Object> json = new HashMap<>();
                                                json.put("ads", number + 1);
                                                // set without merge replaces the whole document, so
                                                // ads is its only field afterwards.
                                                Manager.getManager().getDB().collection("anuncios").document("ads").set(json);
                                            }
                                        }
                                    }
                                });
                    } else {
                        showResult=true;
                    }
                } else {
                    showResult=true;
                }
            }catch(Exception ex){

            }

        }else{
            showResult=true;
        }

    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run first: the separator lookup below and the later callbacks reach this activity
        // through Manager.getAnimeDorama().
        Manager.getManager().setAnimeDorama(this);
        col = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        col.setTitleEnabled(false);
        bottomNavigationView = findViewById(R.id.nav_view);


        // setToolbar posts through runOnUiThread, which runs at once on the main thread, so
        // toolbar exists before the listeners below read it.
        setToolbar();

        fab_add = (FloatingActionButton) findViewById(R.id.fab_add);
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sections 0 to 4 open AddItemActivity with the section index as its type extra,
                // e.g. series (2) passes type 2; the lists section (5) and the tools screen (6)
                // open the list dialog, where a null key means create.
                if(position<5){
                    try {
                        Intent intent = new Intent(AnimeDorama.this, AddItemActivity.class);
                        intent.putExtra("type",position);
                        transition(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    addList(null,null);

                }

            }
        });

        // Needs nav_host_fragment from activity_main, so it has to come after setContentView.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        // The listener set next replaces the one this call installs, so bottom-bar taps move only
        // through the explicit actions chosen below; the custom ids from setMenu are matched
        // there.
        NavigationUI.setupWithNavController(bottomNavigationView, navController);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {


                // Each case sets the title, then picks the action from the current position to the
                // tapped section; e.g. on series (2), tapping doramas runs
                // action_navigation_series_to_navigation_doramas. When position already equals the
                // tapped section no case matches and nothing navigates. Returning true keeps the
                // tapped item marked as selected.
                switch(item.getItemId()){

                    // Title and navigation both sit inside the toolbar null check, so without a
                    // toolbar a tap moves nowhere.
                    case MENU_ANIMES:if(toolbar !=null) {
                        toolbar.setTitle(Manager.getManager().getResources().getString(R.string.title_animes));

                        switch (position) {
                            case 1:
                                navController.navigate(R.id.action_navigation_doramas_to_navigation_animes);
                                break;
                            case 2:
                                navController.navigate(R.id.action_navigation_series_to_navigation_animes);
                                break;
                            case 3:
                                navController.navigate(R.id.action_navigation_movies_to_navigation_animes);
                                break;
                            case 4:
                                navController.navigate(R.id.action_navigation_bls_to_navigation_animes);
                                break;
                            case 5:
                                navController.navigate(R.id.action_navigation_lists_to_navigation_animes);
                                break;
                            // Case 6 is the tools screen; it is not on the bottom bar, but any
                            // bottom-bar item leaves it.
                            case 6:
                                navController.navigate(R.id.action_navigation_tools_to_navigation_animes);
                                break;
                        }
                    }
                        break;
                    case MENU_DORAMAS:if(toolbar !=null) {
                        toolbar.setTitle(Manager.getManager().getResources().getString(R.string.title_doramas));
                        switch (position) {
                            case 0:
                                navController.navigate(R.id.action_navigation_animes_to_navigation_doramas);
                                break;
                            case 2:
                                navController.navigate(R.id.action_navigation_series_to_navigation_doramas);
                                break;
                            case 3:
                                navController.navigate(R.id.action_navigation_movies_to_navigation_doramas);
                                break;
                            case 4:
                                navController.navigate(R.id.action_navigation_bls_to_navigation_doramas);
                                break;
                            case 5:
                                navController.navigate(R.id.action_navigation_lists_to_navigation_doramas);
                                break;
                            case 6:
                                navController.navigate(R.id.action_navigation_tools_to_navigation_doramas);
                                break;
                        }
                    }
                        break;
                    case MENU_SERIES:if(toolbar !=null) {
                        toolbar.setTitle(Manager.getManager().getResources().getString(R.string.title_series));
                        switch (position) {
                            case 0:
                                navController.navigate(R.id.action_navigation_animes_to_navigation_series);
                                break;
                            case 1:
                                navController.navigate(R.id.action_navigation_doramas_to_navigation_series);
                                break;
                            case 3:
                                navController.navigate(R.id.action_navigation_movies_to_navigation_series);
                                break;
                            case 4:
                                navController.navigate(R.id.action_navigation_bls_to_navigation_series);
                                break;
                            case 5:
                                navController.navigate(R.id.action_navigation_lists_to_navigation_series);
                                break;
                            case 6:
                                navController.navigate(R.id.action_navigation_tools_to_navigation_series);
                                break;
                        }
                    }
                        break;
                    case MENU_MOVIES:if(toolbar !=null) {
                        toolbar.setTitle(Manager.getManager().getResources().getString(R.string.title_movies));
                        switch (position) {
                            case 0:
                                navController.navigate(R.id.action_navigation_animes_to_navigation_movies);
                                break;
                            case 1:
                                navController.navigate(R.id.action_navigation_doramas_to_navigation_movies);
                                break;
                            case 2:
                                navController.navigate(R.id.action_navigation_series_to_navigation_movies);
                                break;
                            case 4:
                                navController.navigate(R.id.action_navigation_bls_to_navigation_movies);
                                break;
                            case 5:
                                navController.navigate(R.id.action_navigation_lists_to_navigation_movies);
                                break;
                            case 6:
                                navController.navigate(R.id.action_navigation_tools_to_navigation_movies);
                                break;
                        }
                    }
                        break;
                    case MENU_BL:if(toolbar !=null) {
                        toolbar.setTitle(Manager.getManager().getResources().getString(R.string.title_bls));

                        switch (position) {
                            case 0:
                                navController.navigate(R.id.action_navigation_animes_to_navigation_bls);
                                break;
                            case 1:
                                navController.navigate(R.id.action_navigation_doramas_to_navigation_bls);
                                break;
                            case 2:
                                navController.navigate(R.id.action_navigation_series_to_navigation_bls);
                                break;
                            case 3:
                                navController.navigate(R.id.action_navigation_movies_to_navigation_bls);
                                break;
                            case 5:
                                navController.navigate(R.id.action_navigation_lists_to_navigation_bls);
                                break;
                            case 6:
                                navController.navigate(R.id.action_navigation_tools_to_navigation_bls);
                                break;
                        }
                    }
                        break;
                    case MENU_LISTS:if(toolbar !=null) {
                        toolbar.setTitle(Manager.getManager().getResources().getString(R.string.title_lists));

                        switch (position) {
                            case 0:
                                navController.navigate(R.id.action_navigation_animes_to_navigation_lists);
                                break;
                            case 1:
                                navController.navigate(R.id.action_navigation_doramas_to_navigation_lists);
                                break;
                            case 2:
                                navController.navigate(R.id.action_navigation_series_to_navigation_lists);
                                break;
                            case 3:
                                navController.navigate(R.id.action_navigation_movies_to_navigation_lists);
                                break;
                            case 4:
                                navController.navigate(R.id.action_navigation_bls_to_navigation_lists);
                                break;
                            case 6:
                                navController.navigate(R.id.action_navigation_tools_to_navigation_lists);
                                break;
                        }
                    }
                    break;
                }
                return true;
            }
        });

        // Fills the bottom bar from the theme flags with the MENU_ ids that the listener above
        // switches on.
        setMenu();

        ((LinearLayout)Manager.getManager().getAnimeDorama().findViewById(R.id.linear_separator)).setVisibility(View.GONE);

        // checkDarkMode stores the system night setting and restyles through updateMain;
        // loadDataLinks then handles a link passed in the launch intent, and setTypeAd prepares
        // the interstitial.
        checkDarkMode();
        loadDataLinks();
        setTypeAd();
    }

    /**
     * Shows a banner to non-admin users whose ads are enabled and hides the ad container
     * otherwise. The flags are read on a new worker thread, and each view change is posted back to
     * the UI thread through the activity held by Manager.
     */
    public void setADs(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Both conditions must hold; admins and users with showAds off get the else
                // branch, which collapses linear_ad.
                if(!Manager.getManager().isAdmin()&&Manager.getManager().isShowAds()){
                    Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // The banner is created in code, so its unit id and size are set
                                // before loadAd; the separator above it is made visible and given
                                // the theme's main color.
                                AdView mAdView =new AdView(Manager.getManager().getAnimeDorama());

                                // Initialize the Mobile Ads SDK.
                                MobileAds.initialize(Manager.getManager().getAnimeDorama(), new OnInitializationCompleteListener() {
                                    @Override
                                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                                        //disponible para arrancar los anuncios
                                    }
                                });

                                mAdView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
                                mAdView.setAdSize(AdSize.BANNER);
                                ((LinearLayout)Manager.getManager().getAnimeDorama().findViewById(R.id.linear_ad)).addView(mAdView);
                                ((LinearLayout)Manager.getManager().getAnimeDorama().findViewById(R.id.linear_separator)).setVisibility(View.VISIBLE);
                                ((LinearLayout)Manager.getManager().getAnimeDorama().findViewById(R.id.linear_separator)).setBackgroundColor(Manager.getManager().getTema().getPrincipal());

                                AdRequest adRequest = new AdRequest.Builder().build();

                                mAdView.loadAd(adRequest);


                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });

                }else{
                    Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Manager.getManager().getAnimeDorama().findViewById(R.id.linear_ad).setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * On the BLs, doramas, lists or tools destinations, back returns to the animes section through
     * the action for the current position instead of popping the stack; e.g. on lists (5) it runs
     * action_navigation_lists_to_navigation_animes. Animes, series and movies use the default back
     * handling, which can leave the activity. Whenever a toolbar exists, the title is reset to
     * animes afterwards, default path included.
     */
    @Override
    public void onBackPressed() {

        // Switches on the NavController's current destination, while the action inside is chosen
        // from position, so the two are expected to match.
        switch(navController.getCurrentDestination().getId()) {

            case R.id.navigation_bls:
            case R.id.navigation_doramas:
            case R.id.navigation_lists:
            case R.id.navigation_tools:
                switch (position) {
                    case 1:
                        navController.navigate(R.id.action_navigation_doramas_to_navigation_animes);
                        break;
                    case 2:
                        navController.navigate(R.id.action_navigation_series_to_navigation_animes);
                        break;
                    case 3:
                        navController.navigate(R.id.action_navigation_movies_to_navigation_animes);
                        break;
                    case 4:
                        navController.navigate(R.id.action_navigation_bls_to_navigation_animes);
                        break;
                    case 5:
                        navController.navigate(R.id.action_navigation_lists_to_navigation_animes);
                        break;
                    case 6:
                        navController.navigate(R.id.action_navigation_tools_to_navigation_animes);
                        break;
                }
                break;
            default:
                super.onBackPressed();
                break;

        }

        if(toolbar !=null) {
            toolbar.setTitle(Manager.getManager().getResources().getString(R.string.title_animes));
        }
    }

    /**
     * Rebuilds the bottom bar from scratch: each of the five content sections is added only when
     * its theme flag is on, while lists is added last in every case, so the bar has one to six
     * entries. All items share group 0 and order 0.
     */
    public void setMenu() {
        bottomNavigationView.getMenu().clear();
        if (Manager.getManager().getTema().isAnimes()) {
            bottomNavigationView.getMenu().add(0, MENU_ANIMES, 0, getString(R.string.title_animes)).setIcon(R.drawable.anim_anime);
        }
        if (Manager.getManager().getTema().isDoramas()) {
            bottomNavigationView.getMenu().add(0, MENU_DORAMAS, 0, getString(R.string.title_doramas)).setIcon(R.drawable.anim_doramas);
        }
        if (Manager.getManager().getTema().isSeries()) {
            bottomNavigationView.getMenu().add(0, MENU_SERIES, 0, getString(R.string.title_series)).setIcon(R.drawable.anim_series);
        }
        if (Manager.getManager().getTema().isMovies()) {
            bottomNavigationView.getMenu().add(0, MENU_MOVIES, 0, getString(R.string.title_movies)).setIcon(R.drawable.anim_movies);
        }
        if (Manager.getManager().getTema().isBL()) {
            bottomNavigationView.getMenu().add(0, MENU_BL, 0, getString(R.string.title_bls)).setIcon(R.drawable.anim_bls);
        }

        bottomNavigationView.getMenu().add(0, MENU_LISTS, 0, getString(R.string.title_lists)).setIcon(R.drawable.anim_lists);

    }

    /**
     * Can be called off the UI thread: the toast is posted through runOnUiThread and built with
     * the application context.
     */
    public void MensajeToast(final String texto) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows texto in an information PopupDialog from any thread, with the progress bar and cancel
     * button hidden so only the accept button remains. Errors while building the dialog are
     * printed and swallowed; addList and loadDataLinks use it for validation and result messages.
     */
    public void MensajeDialog(final String texto) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The context comes from Manager rather than this, so it is the activity
                    // registered in onCreate.
                    Context context = Manager.getManager().getAnimeDorama();
                    PopupDialog popupDialog = new PopupDialog(context);

                    popupDialog.showMessage(context.getResources().getString(R.string.information),
                            texto,
                            context.getDrawable(R.drawable.info),
                            context.getResources().getString(R.string.accept),
                            context.getResources().getString(R.string.no));
                    popupDialog.progressBar(false);
                    popupDialog.buttonCancel(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Copies link to the clipboard, then confirms it in a dialog whose title and icon follow type:
     * 0 anime, 1 dorama, 2 BL, and any other value a generic copy-link title. The message is
     * link_copied with each ; replaced by the link.
     */
    public void copyDataLink(final String link, final int type){
        try{
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("activity_anime_dorama", link));




            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = AnimeDorama.this;
                    PopupDialog popupDialog = new PopupDialog(AnimeDorama.this);
                    String title="";
                    Drawable icon=null;

                    switch(type){
                        case 0:title=context.getResources().getString(R.string.anime);icon=context.getDrawable(R.drawable.anime0015); break;
                        case 1:title=context.getResources().getString(R.string.dorama);icon=context.getDrawable(R.drawable.dorama0015); break;
                        case 2:title=context.getResources().getString(R.string.bl);icon=context.getDrawable(R.drawable.bls0015); break;
                        // The default branch loads its title and icon through Manager instead of
                        // the activity context.
                        default:title=Manager.getManager().getResources().getString(R.string.copy_link);icon=Manager.getManager().getDrawable(R.drawable.link); break;
                    }
                    popupDialog.showMessage(title,
                            context.getString(R.string.link_copied).replace(";",link),
                            icon,
                            context.getResources().getString(R.string.accept),
                            context.getResources().getString(R.string.no));
                    popupDialog.progressBar(false);
                    popupDialog.buttonCancel(false);
                }
            });

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Swaps in the dark or light toolbar layout according to the theme, makes it the support
     * action bar and rebuilds its menu. It is posted through runOnUiThread, so it can be called
     * from any thread and runs at once when already on the UI thread.
     */
    public void setToolbar(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Manager.getManager().getTema().isDark_mode()) {

                    if(toolbar !=null){
                        // The old toolbar must go first: inflate with a root returns that root,
                        // and the findViewById below searches the whole collapsing layout, so a
                        // leftover toolbar could be found instead of the new one.
                        col.removeView(toolbar);
                        toolbar=null;
                    }

                    View view = getLayoutInflater().inflate(R.layout.black, col);
                    toolbar = (Toolbar) view.findViewById(R.id.toolbar);

                } else {
                    if(toolbar !=null){
                        col.removeView(toolbar);
                        toolbar=null;
                    }

                    View view = getLayoutInflater().inflate(R.layout.white, col);
                    toolbar = (Toolbar) view.findViewById(R.id.toolbar);
                }

                setSupportActionBar(toolbar);

                // onCreateOptionsMenu ignores its argument and works on the toolbar's own menu, so
                // null is passed here.
                onCreateOptionsMenu(null);
            }
        });

    }

    /**
     * From API 29 the system night flag decides the theme: yes sets dark mode, no clears it, and
     * each then restyles through updateMain. An undefined night mode changes nothing and skips
     * updateMain. Older versions keep the stored flag and restyle once.
     */
    public void checkDarkMode() {
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                // Masking uiMode keeps only the night bits, so other bits, such as the device
                // type, do not affect the match.
                int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (mode) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        Manager.getManager().getTema().setDark_mode(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateMain();
                            }
                        });
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                        Manager.getManager().getTema().setDark_mode(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateMain();
                            }
                        });

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            updateMain();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.navigation_search) {
            loadAD();
            transition(new Intent(this, SearchItem.class));

        }else if(id == R.id.navigation_tools){
            if(toolbar !=null) {
                toolbar.setTitle(Manager.getManager().getResources().getString(R.string.title_tools));

                switch (position) {
                    case 0:
                        navController.navigate(R.id.action_navigation_animes_to_navigation_tools);
                        break;
                    case 1:
                        navController.navigate(R.id.action_navigation_doramas_to_navigation_tools);
                        break;
                    case 2:
                        navController.navigate(R.id.action_navigation_series_to_navigation_tools);
                        break;
                    case 3:
                        navController.navigate(R.id.action_navigation_movies_to_navigation_tools);
                        break;
                    case 4:
                        navController.navigate(R.id.action_navigation_bls_to_navigation_tools);
                        break;
                    case 5:
                        navController.navigate(R.id.action_navigation_lists_to_navigation_tools);
                        break;
                }
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.main);


        drawable = toolbar.getMenu().findItem(R.id.navigation_search).getIcon();
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
        }

        drawable = toolbar.getMenu().findItem(R.id.navigation_tools).getIcon();
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
        }

        // Starts at index 1: the first item keeps its plain title, and each later item gets an
        // icon-plus-text title.
        for (int i = 1; i < toolbar.getMenu().size(); i++) {
            MenuItem item = toolbar.getMenu().getItem(i);
            //Change menu icon tint
            menuIconWithText(item);

        }
        return true;

    }

    /**
     * Builds a title that shows the icon inline with the text: four spaces are prepended, the
     * whole string gets the theme text color, and an image span replaces the first space with the
     * icon drawn at 60 by 60 pixels. E.g. title Share (5 characters) becomes 9 characters, colored
     * over 0 to 9, with the icon covering 0 to 1. Since onCreateOptionsMenu reinflates the menu
     * first, the padding is never added twice. The item must have an icon.
     */
    private void menuIconWithText(MenuItem r) {
        Drawable drawable = r.getIcon();

        drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
        drawable.setBounds(0, 0, 60, 60);

        SpannableString sb =new SpannableString("    "+r.getTitle());

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Manager.getManager().getTema().getTexto());
        sb.setSpan(foregroundColorSpan, 0, r.getTitle().length()+"    ".length(), 0);

        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        r.setTitle(sb);
    }

    /**
     * Applies the current theme colors on the UI thread to the toolbar, bottom bar, system bars,
     * menu icons and add button, then refreshes the shown fragment. A failure is printed, and the
     * styling after it is skipped.
     */
    public void updateMain(){
        try{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Rebuilding the toolbar first makes the colors below land on the toolbar
                        // that matches the dark or light setting.
                        setToolbar();



                        bottomNavigationView.setBackgroundColor(Manager.getManager().getTema().getPrincipal());

                        // State lists match in order: a checked item takes the text color, a
                        // focused one also the text color, and any other enabled item the button
                        // color.
                        int[][] states = new int[][]{new int[]{android.R.attr.state_checked},new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_enabled}};
                        int[] colors = new int[]{Manager.getManager().getTema().getTexto(), Manager.getManager().getTema().getTexto(), Manager.getManager().getTema().getBotones()};
                        ColorStateList menuist = new ColorStateList(states, colors);

                        bottomNavigationView.setItemTextColor(menuist);
                        bottomNavigationView.setItemIconTintList(menuist);

                        getWindow().setStatusBarColor(Manager.getManager().getTema().getPrincipal());
                        getWindow().setNavigationBarColor(Manager.getManager().getTema().getPrincipal());

                        toolbar.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
                        toolbar.setSubtitleTextColor(Manager.getManager().getTema().getTexto());
                        toolbar.setTitleTextColor(Manager.getManager().getTema().getTexto());

                        // The menu is rebuilt once more so its icons and titles take the new
                        // colors; this also refreshes the drawable field tinted next.
                        onCreateOptionsMenu(null);

                        if (drawable != null) {
                            drawable.mutate();
                            drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                        }

                        Drawable navigationIcon = toolbar.getNavigationIcon();
                        if (navigationIcon != null) {
                            navigationIcon.mutate();
                            navigationIcon.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                        }

                        Drawable overflowIcon = toolbar.getOverflowIcon();
                        if (overflowIcon != null) {
                            overflowIcon.mutate();
                            overflowIcon.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                        }

                        // Only once a fragment has reported itself; before that, setUpdate would
                        // call update on null.
                        if(fragment !=null){
                            setUpdate();
                        }

                        fab_add.setBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
                        // A fresh copy from the constant state, mutated, so tinting the add icon
                        // leaves the shared resource drawable unchanged.
                        Drawable drawable = getDrawable(R.drawable.add).getConstantState().newDrawable();
                        drawable = drawable.mutate();
                        drawable.setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
                        fab_add.setImageDrawable(drawable);

                        // Here the add button shows only on the animes section and slides away
                        // elsewhere; setFragment later brings it back for each section except BLs.
                        if(position==0){
                            showViews();
                        }else{
                            hideViews();
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Moves the add button down by its own height plus 220 pixels, accelerating as it goes; e.g. a
     * 168 px button moves 388 px.
     */
    public void hideViews() {
        if(fab_add !=null) {
            fab_add.animate().translationY(fab_add.getHeight()+220).setInterpolator(new AccelerateInterpolator(2));
        }
    }

    /**
     * Returns the add button to its laid-out position, decelerating into place; both methods do
     * nothing before onCreate finds the button.
     */
    public void showViews() {
        if(fab_add !=null) {
            fab_add.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
        }
    }

    /**
     * Starts the activity with the slide animations; overridePendingTransition has to follow
     * startActivity to affect that transition.
     */
    public void transition(Intent intent){
        startActivity(intent);
        overridePendingTransition(R.transition.left_in_in,R.transition.left_out_in);

    }
    /**
     * Reloads the shown fragment by casting it to the class for position, covering all seven
     * sections including tools. addList calls it after list writes and updateMain after restyling;
     * a fragment that does not match its position fails the cast with ClassCastException.
     */
    public void setUpdate(){
        switch (position){
            case 0:((AnimesFragment)fragment).update();break;
            case 1:((DoramasFragment)fragment).update();break;
            case 2:((SeriesFragment)fragment).update();break;
            case 3:((MoviesFragment)fragment).update();break;
            case 4:((BLsFragment)fragment).update();break;
            case 5:((ListsFragment)fragment).update();break;
            case 6:((ToolsFragment)fragment).update();break;
        }
    }

    /**
     * Shows a themed dialog that creates a list when key is null, or renames the list with that
     * document id after prefilling namex. Back presses and outside taps do not close it; only save
     * or cancel do. A blank name shows an error and keeps the dialog open. Creating reads all of
     * the user's lists to pick a free value, then writes a new auto-id document; renaming merges
     * only the name. Both paths refresh the shown fragment and close the dialog once the write
     * finishes, successful or not.
     */
    public void addList(final String key,String namex){
        try{
        //custom alert to add or edit a list
            final AlertDialog.Builder dialogBuilder;

            dialogBuilder = new AlertDialog.Builder(this,R.style.alert_dialog);

            TextView title = new TextView(this);
            if(key==null) {
                title.setText(Manager.getManager().getString(R.string.add_list));
            }else{
                title.setText(Manager.getManager().getString(R.string.edit_list));
            }
            // Dark mode puts the title on the secondary color and light mode on the main color;
            // the title text uses the theme text color in both.
            if(Manager.getManager().getTema().isDark_mode()){
                title.setBackgroundColor(Manager.getManager().getTema().getSecundario());
            }else{
                title.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
            }
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Manager.getManager().getTema().getTexto());
            title.setTextSize(20);

            dialogBuilder.setCustomTitle(title);

            dialogBuilder.setCancelable(false);

            final LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogView = inflater.inflate(R.layout.popup_add_list, null);

            ImageView img_info = (ImageView) dialogView.findViewById(R.id.img_info);
            // mutate keeps the tint on this dialog's info icon only.
            Drawable info = img_info.getDrawable().mutate();
            info.setColorFilter(Manager.getManager().getTema().getTexto(),PorterDuff.Mode.SRC_ATOP);


            CardView cv_name = (CardView) dialogView.findViewById(R.id.cv_name);
            if(Manager.getManager().getTema().isDark_mode()){
                cv_name.setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());
            }else{
                cv_name.setCardBackgroundColor(Color.WHITE);
            }


            final TextInputLayout txt_title =(TextInputLayout)dialogView.findViewById(R.id.field_name);
            final TextInputEditText txt_name = (TextInputEditText) dialogView.findViewById(R.id.txt_name);

            txt_title.setHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
            txt_title.setDefaultHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
            txt_name.setSupportBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
            txt_name.setTextColor(Manager.getManager().getTema().getTexto());
            txt_name.setHintTextColor(Manager.getManager().getTema().getTexto());
            Drawable drawable = txt_name.getBackground();
            drawable = drawable.mutate();
            // SRC mode replaces the edit field background's pixels with the button color.
            drawable.setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));


            final Button btn_save = (Button) dialogView.findViewById(R.id.bt_save);
            final Button btn_cancel = (Button) dialogView.findViewById(R.id.bt_cancel);
            // Button backgrounds and label colors trade roles between themes: dark mode uses the
            // main color behind button-colored labels, light mode the button color behind
            // text-colored labels.
            if(Manager.getManager().getTema().isDark_mode()){
                dialogView.setBackgroundColor(Manager.getManager().getTema().getSecundario());
                drawable = btn_save.getBackground();
                drawable = drawable.mutate();
                drawable.setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC));
                btn_save.setTextColor(Manager.getManager().getTema().getBotones());


                drawable = btn_cancel.getBackground();
                drawable = drawable.mutate();
                drawable.setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC));
                btn_cancel.setTextColor(Manager.getManager().getTema().getBotones());
            }else{
                dialogView.setBackgroundColor(Color.WHITE);
                drawable = btn_save.getBackground();
                drawable = drawable.mutate();
                drawable.setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));
                btn_save.setTextColor(Manager.getManager().getTema().getTexto());


                drawable = btn_cancel.getBackground();
                drawable = drawable.mutate();
                drawable.setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));
                btn_cancel.setTextColor(Manager.getManager().getTema().getTexto());
            }


            dialogBuilder.setView(dialogView);
            final AlertDialog alertDialog;
            alertDialog = dialogBuilder.create();
            // The animation style is set after create but before show, so it applies when this
            // dialog opens.
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.alert_dialog;
            alertDialog.show();

            // Edit mode prefills the old name and relabels the save button.
            if(key !=null){
                txt_name.setText(namex);
                btn_save.setText(Manager.getManager().getString(R.string.save));
            }

            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Names are trimmed, so a name made only of spaces counts as empty and a
                    // stored name never has outer spaces.
                    if (txt_name.getText().toString().trim().length() > 0) {
                        if(key ==null) {
                            // Reads each list of the signed-in user; getCurrentUser() is
                            // dereferenced directly, so a user must be signed in.
                            Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("lists")
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                            if (task.isSuccessful()) {
                                                ArrayList<Item_List> array = new ArrayList<Item_List>();

                                                for (QueryDocumentSnapshot document : task.getResult()) {
                                                    // Each stored list must have name, value and owner,
                                                    // with value parseable as an int; otherwise this
                                                    // callback throws.
                                                    array.add(new Item_List(document.get("name").toString(),
                                                            document.getId(),
                                                            Integer.parseInt(document.get("value").toString()),
                                                            document.get("owner").toString()));
                                                }

                                                final DocumentReference member = Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("lists").document();
                                                int value = 5;
                                                // Picks the smallest value from 5 to 4999 that no
                                                // existing list uses; e.g. values 5, 6 and 8 give 7.
                                                // If all of them are taken the loop ends and value
                                                // keeps its start of 5. Existing values below 5
                                                // never block a choice.
                                                for (int j = 5; j < 5000; j++) {
                                                    boolean repeat = true;
                                                    for (Item_List k : array) {
                                                        if (j == k.getValue()) {
                                                            repeat = false;
                                                            break;
                                                        }
                                                    }
                                                    if (repeat) {
                                                        value = j;
                                                        break;
                                                    }
                                                }
                                                final int fvalue = value;

                                                Map<String, Object> json = new HashMap<>();
                                                json.put("name", txt_name.getText().toString().trim());
                                                json.put("owner", Manager.getManager().getmAuth().getCurrentUser().getUid());
                                                json.put("value", fvalue);


                                                // The toast appears only on success, but the refresh
                                                // and the dialog close run either way.
                                                member.set(json, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        if (task.isSuccessful()) {
                                                            Toast.makeText(AnimeDorama.this, R.string.item_added, Toast.LENGTH_LONG).show();
                                                        }
                                                        Manager.getManager().getAnimeDorama().setUpdate();

                                                        alertDialog.cancel();
                                                    }
                                                });
                                            }
                                        }
                                    });
                        }else{
                            // Merging only name keeps the list's owner and value as they were.
                            DocumentReference member = Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("lists").document(key);
                            Map<String, Object> json = new HashMap<>();
                            json.put("name", txt_name.getText().toString().trim());

                            member.set(json, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Toast.makeText(AnimeDorama.this, R.string.item_added, Toast.LENGTH_LONG).show();
                                    }
                                    Manager.getManager().getAnimeDorama().setUpdate();

                                    alertDialog.cancel();

                                }
                            });

                        }

                    } else {
                        MensajeDialog(getString(R.string.write_name_error));
                    }
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.cancel();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a share link to the clipboard with spaces encoded as %20 and shows it in a dialog;
     * e.g. a path ending in Mis listas is copied ending in Mis%20listas. generateLink calls it
     * with the shortened link.
     */
    public void showLinkData(final String link){
        try{


            String text = link.replace(" ","%20");


            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("activity_animedorama", text));


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = AnimeDorama.this;
                    PopupDialog popupDialog = new PopupDialog(AnimeDorama.this);
                    // The message is link_copied with each ; replaced by the encoded link, so the
                    // dialog shows exactly what was copied.
                    popupDialog.showMessage(context.getResources().getString(R.string.copy_link2),
                            context.getString(R.string.link_copied).replace(";",text),
                            context.getDrawable(R.drawable.lista),
                            context.getResources().getString(R.string.accept),
                            context.getResources().getString(R.string.no));
                    popupDialog.progressBar(false);
                    popupDialog.buttonCancel(false);
                }
            });

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds a short dynamic link that shares the user's special list of the given type. type
     * picks the title: 0 anime, 1 dorama, 2 BL, -3 movies, -4 series, and anything else others.
     * The deep link path is /special/<uid>/<title>/<type>, the shape loadDataLinks splits when the
     * link opens the app. On success showLinkData copies and shows the link; on failure a dialog
     * appears only when there is no internet connection, otherwise nothing is shown.
     */
    public void generateLink(int type){
        String title = "";
        switch(type){
            case 0:title=Manager.getManager().getString(R.string.anime);break;
            case 1:title=Manager.getManager().getString(R.string.dorama);break;
            case 2:title=Manager.getManager().getString(R.string.bl);break;
            case -3:title=Manager.getManager().getString(R.string.title_movies);break;
            case -4:title=Manager.getManager().getString(R.string.title_series);break;
            default:title=Manager.getManager().getString(R.string.others);break;
        }

        // Requires a signed-in user; the receiving side stores this uid as the list's owner.
        String id=Manager.getManager().getmAuth().getCurrentUser().getUid();

        // Besides the deep link, the long link carries the app package and the preview title,
        // description and image for the shared card.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse("https://share.example/?link=https://share.example/special/"
                        +id+"/"
                        +title+"/"
                        +type
                        +"&apn=com.renravex.animedorama"
                        +"&st=Anime%26Dorama - "+title
                        +"&sd=Puedes+crear+listas+de+animes,+doramas,+series,+entre+otros;+ya+sea+descargando+de+la+nube+p%C3%BAblica+un+item+o+creando+uno+desde+cero."
                        +"&si=https://images.example/app-icon%3Ds180-rw"))
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(Manager.getManager().getAnimeDorama(), new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        // The listener was registered with the activity, so the task drops it when
                        // the activity stops, and a result arriving after that is not handled.
                        if (task.isSuccessful()) {
                            // Short link created
                            Uri shortLink = task.getResult().getShortLink();

                            // Only the path of the short link is kept and appended to the fixed
                            // share host.
                            Manager.getManager().getAnimeDorama().showLinkData("https://share.example"+shortLink.getPath());
                        } else {
                            if(!Manager.getManager().isInternetConnection()){
                                Context context=Manager.getManager().getAnimeDorama();
                                PopupDialog popupDialog = new PopupDialog(context);

                                popupDialog.showMessage(context.getResources().getString(R.string.information),
                                        context.getResources().getString(R.string.no_internet),
                                        context.getDrawable(R.drawable.wifi),
                                        context.getResources().getString(R.string.yes),
                                        context.getResources().getString(R.string.accept));
                                popupDialog.progressBar(false);
                                // Here the accept button is hidden, unlike MensajeDialog, which
                                // hides cancel.
                                popupDialog.buttonAccept(false);
                            }
                        }
                    }
                });
    }

    /**
     * Imports a list shared through a link when the launch intent carries a data extra. The extra
     * is a path split on /, so it must begin with a slash: /list/<user>/<id> copies another user's
     * list entry, and /special/<user>/<title>/<type> adds a special list. Both read the signed-in
     * user's lists first and add the entry only if none has the same name, owner and value, then
     * report the outcome in a dialog. Any other first segment is ignored.
     */
    private void loadDataLinks(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getExtras() is checked before getString, so a launch without extras does
                    // nothing.
                    if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("data") != null) {
                        String parms = getIntent().getExtras().getString("data");

                        // Example: /list/abc/xyz splits into an empty string, list, abc and xyz,
                        // so index 1 is the kind, 2 the owner and 3 the list id.
                        if (parms.split("/")[1].equals("list")) {
                            String user = parms.split("/")[2];
                            String id = parms.split("/")[3];

                            Manager.getManager().getDB().collection("user").document(user).collection("lists").document(id)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            // A list deleted since the link was shared adds nothing.
                                            if (task.isSuccessful() && task.getResult().exists()) {
                                                final DocumentSnapshot myListDoc = task.getResult();

                                                Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid())
                                                        .collection("lists")
                                                        .get()
                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                                if (task.isSuccessful()) {
                                                                    boolean result = true;
                                                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                                                        // A list counts as present only when name, owner and
                                                                        // value all match; the same name from another owner
                                                                        // is still added.
                                                                        if(myListDoc.get("name").toString().equals(document.get("name").toString())&&myListDoc.get("owner").toString().equals(document.get("owner").toString())&&
                                                                                Integer.parseInt(myListDoc.get("value").toString())==Integer.parseInt(document.get("value").toString())){
                                                                            result=false;
                                                                            break;
                                                                        }
                                                                    }

                                                                    if(result){
                                                                        Map<String, Object> json = new HashMap<>();
                                                                        json.put("name",myListDoc.get("name").toString());
                                                                        json.put("owner", myListDoc.get("owner").toString());
                                                                        json.put("value", Integer.parseInt(myListDoc.get("value").toString()));


                                                                        // The copy gets a new auto id but keeps the source's
                                                                        // name, owner and value; the dialog below is shown
                                                                        // without waiting for the write.
                                                                        Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("lists")
                                                                                .document().set(json, SetOptions.merge());

                                                                        MensajeDialog(getString(R.string.list_added).replace(";",myListDoc.get("name").toString()));
                                                                    }else{
                                                                        MensajeDialog(getString(R.string.list_exist_error).replace(";",myListDoc.get("name").toString()));
                                                                    }
                                                                }
                                                            }
                                                        });
                                            }
                                        }
                                    });
                        } else if (parms.split("/")[1].equals("special")) {
                            // Example: /special/abc/Anime/0 gives owner abc, title Anime and type
                            // 0, the order in which generateLink builds its deep link.
                            String user = parms.split("/")[2];
                            String title = parms.split("/")[3];
                            int type = Integer.parseInt(parms.split("/")[4]);


                            Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("lists")
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                            if (task.isSuccessful()) {
                                                boolean result = true;
                                                // For another user's link each stored list is
                                                // compared on title, owner and type; a link made by
                                                // the signed-in user skips the comparison.
                                                if(!user.equals(Manager.getManager().getmAuth().getCurrentUser().getUid())) {
                                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                                        if(title.equals(document.get("name").toString())&&user.equals(document.get("owner").toString())&&
                                                                type==Integer.parseInt(document.get("value").toString())){
                                                            result=false;
                                                            break;
                                                        }
                                                    }
                                                }else{
                                                    // the user's own special lists are always present
                                                    result=false;
                                                }

                                                if(result){
                                                    Map<String, Object> json = new HashMap<>();
                                                    json.put("name",title);
                                                    json.put("owner", user);
                                                    // type is stored as value, so a special list's value
                                                    // is its type number, e.g. -3 for movies.
                                                    json.put("value",type);

                                                    Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("lists")
                                                            .document().set(json, SetOptions.merge());

                                                    MensajeDialog(getString(R.string.list_added).replace(";",title));
                                                }else{
                                                    MensajeDialog(getString(R.string.list_exist_error).replace(";",title));
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                }catch(Exception ex){
                    // Parsing failures such as too few segments or a non-numeric type end here and
                    // are only printed; the Firestore callbacks run later and are outside this
                    // try.
                    ex.printStackTrace();
                }
            }
        }).start();
    }
}
