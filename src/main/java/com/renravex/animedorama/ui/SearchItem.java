/*
 * Shows the server catalogue of titles in a searchable list filtered by category, and lets the
 * user save a title to their own collection with a rating, a target list and the episode reached.
 * onCreate registers the activity with Manager, wires seven category cards to setFilters and
 * reaches update through checkDarkMode. update makes a new List_ItemServer adapter and starts
 * getItems, which loads the user's lists from Firestore and then the whole items collection on
 * worker threads. When the catalogue arrives, setLista keeps the items whose type matches the
 * filtros flags and hands them to the adapter, while text typed in the toolbar SearchView goes to
 * the adapter's own filter. addOptions builds the save dialog; it reads myLists for its spinner
 * and sets the raiting and type fields, which the save button then stores under the user's items
 * collection.
 */
package com.renravex.animedorama.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.Item;
import com.renravex.animedorama.objetos.Item_List;
import com.renravex.animedorama.objetos.List_ItemServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds state shared across threads and dialogs: myLists is assigned on a worker thread,
 * lista_items on the UI thread when the load posts its result, filtros by the category cards, and
 * raiting and type by the save dialog.
 */
public class SearchItem extends AppCompatActivity {

    private AppBarConfiguration appBarConfiguration;
    private RecyclerView mRecyclerView;
    /**
     * Same object as items once update has run and null before, so setFilters skips rebuilding the
     * list until an adapter exists.
     */
    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private Toolbar toolbar;
    /**
     * Adapter that receives the filtered list from setLista and does the text filtering for the
     * SearchView; update replaces it with a new instance each time it runs.
     */
    private List_ItemServer items;
    private SearchView searchView;
    private CollapsingToolbarLayout col;
    /**
     * Search icon of the current toolbar menu, kept so update can tint it again after re-inflating
     * the menu.
     */
    private Drawable drawable;
    private Button bt_cancel;
    private TextView txt_todo,txt_anime,txt_dorama,txt_bl,txt_other,txt_serie,txt_movie;
    private CardView cv_todo,cv_anime,cv_dorama,cv_bl,cv_other,cv_serie,cv_movie;
    private ProgressBar circularProgressbar;
    /**
     * Lists offered in the save dialog's spinner. The default category lists enabled in the theme
     * come first, then the user's own lists in name order; getItems rebuilds it on a worker
     * thread.
     */
    private  ArrayList<Item_List> myLists;
    /**
     * raiting is the star count last chosen in the save dialog, from 1 to 10, and type is the
     * value of the list last reported by its spinner; the save button writes both.
     */
    private int raiting,type;
    /**
     * One flag per category card, in the same order as filtros_card: 0 anime, 1 dorama, 2 series,
     * 3 movies, 4 BL, 5 other, 6 all. setLista tests slots 0 to 5 against item types.
     */
    private boolean[] filtros;
    /**
     * Cards in the same order as filtros, so setFilters can recolour card i together with flag i.
     */
    private CardView[] filtros_card;
    /**
     * Full catalogue in name order, never filtered itself; setLista derives the shown list from it
     * each time the filters change or a load finishes.
     */
    private ArrayList<Item> lista_items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_item);
        // Registered before anything else, because setLista and the spinner adapter reach this
        // activity through Manager rather than through this.
        Manager.getManager().setSearchItem(this);

        circularProgressbar = (ProgressBar) findViewById(R.id.circularProgressbar);
        // Stays visible until the catalogue load posts its result; tinted with the theme's button
        // colour.
        circularProgressbar.setVisibility(View.VISIBLE);
        circularProgressbar.getIndeterminateDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_IN);

        mRecyclerView=(RecyclerView)findViewById(R.id.recycler_animes);
        mLayoutManager=new LinearLayoutManager(Manager.getManager().getAnimeDorama());
        mRecyclerView.setLayoutManager(mLayoutManager);

        col =findViewById(R.id.toolbar_layout);
        // With the collapsing layout's own title turned off, the title is left to the toolbar.
        col.setTitleEnabled(false);

        bt_cancel = findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel button runs the same exit path as back, including its transition and
                // the hand-back to the main activity.
                onBackPressed();
            }
        });

        /** TOOLBAR **/
        setToolbar();
        // runOnUiThread runs its body at once when already on the UI thread, so setToolbar has set
        // the support action bar before this line reads it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        /** TEXTVIEW **/
        txt_todo = findViewById(R.id.txt_todo);
        txt_anime = findViewById(R.id.txt_anime);
        txt_dorama = findViewById(R.id.txt_dorama);
        txt_bl = findViewById(R.id.txt_bl);
        txt_other = findViewById(R.id.txt_other);
        txt_serie = findViewById(R.id.txt_serie);
        txt_movie = findViewById(R.id.txt_movie);

        /** CARDVIEW **/
        cv_todo = findViewById(R.id.cv_todo);
        cv_anime = findViewById(R.id.cv_anime);
        cv_dorama = findViewById(R.id.cv_dorama);
        cv_bl = findViewById(R.id.cv_bl);
        cv_other = findViewById(R.id.cv_other);
        cv_serie = findViewById(R.id.cv_serie);
        cv_movie = findViewById(R.id.cv_movie);

        /** FILTROS **/
        filtros = new boolean[7];
        filtros_card = new CardView[7];
        // This order fixes the index each card listener passes to setFilters and the slot setLista
        // tests for each item type.
        filtros_card[0] = cv_anime;
        filtros_card[1] = cv_dorama;
        filtros_card[2] = cv_serie;
        filtros_card[3] = cv_movie;
        filtros_card[4] = cv_bl;
        filtros_card[5] = cv_other;
        filtros_card[6] = cv_todo;

        /** LISTENERS **/
        cv_anime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 0 shows only anime; each card below passes its own slot from filtros_card
                // in the same way.
                setFilters(0);
            }
        });

        cv_dorama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFilters(1);
            }
        });

        cv_serie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFilters(2);
            }
        });

        cv_movie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFilters(3);
            }
        });

        cv_bl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFilters(4);
            }
        });

        cv_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFilters(5);
            }
        });

        cv_todo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFilters(6);
            }
        });

        // Starts with every category on; mAdapter is still null here, so only the flags and card
        // colours change, and the list is filled later by getItems.
        setFilters(6);



        /** COLORES **/
        checkDarkMode();
    }

    /**
     * Example: setFilters(3) sets only filtros[3] and paints the movies card in the main theme
     * colour, while the other six, including the all card, get the button colour. setFilters(6)
     * sets all seven flags and paints every card as selected. Choosing one card always clears the
     * others, so either a single category or all of them are active.
     */
    public void setFilters(int pos){
        if (pos == 6){
            for (int i=0;i<filtros.length;i++){
                filtros[i] = true;
                filtros_card[i].setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());
            }
        }else{
            for (int i=0;i<filtros.length;i++){
                if (i == pos) {
                    filtros[i] = true;
                    filtros_card[i].setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());
                }else {
                    filtros[i] = false;
                    filtros_card[i].setCardBackgroundColor(Manager.getManager().getTema().getBotones());
                }
            }
        }


        // Posted so the list rebuild happens on the UI thread; it is skipped until update has
        // created the adapter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null)
                    setLista();
            }
        });
    }


    /**
     * Returns the live array, not a copy, so callers see the current state and any write to it
     * changes the filters.
     */
    public boolean[] getFiltros() {
        return filtros;
    }

    /**
     * Swaps in the dark or light toolbar layout according to the theme, makes it the support
     * action bar, then rebuilds the search menu on it.
     */
    public void setToolbar(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Manager.getManager().getTema().isDark_mode()){
                    if (toolbar!=null){
                        // The old toolbar is removed first so col holds a single toolbar. Because
                        // inflate with a parent returns that parent, the findViewById below
                        // searches col and finds the new toolbar.
                        col.removeView(toolbar);
                        toolbar = null;
                    }
                    final View root = getLayoutInflater().inflate(R.layout.black,col);
                    toolbar = root.findViewById(R.id.toolbar);

                }else{
                    if (toolbar!=null) {
                        col.removeView(toolbar);
                        toolbar = null;
                    }
                    final View root = getLayoutInflater().inflate(R.layout.white,col);
                    toolbar = root.findViewById(R.id.toolbar);
                }
                setSupportActionBar(toolbar);
                // Called directly with null, since onCreateOptionsMenu works on the toolbar's own
                // menu and ignores its argument.
                onCreateOptionsMenu(null);
            }
        });
    }


    /**
     * On Android 10 and later, copies the system night-mode setting into the theme before
     * repainting. On older versions the theme's existing dark_mode flag is kept. A night value
     * other than yes or no leaves the theme unchanged and does not call update.
     */
    public void checkDarkMode(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            try {
                // Masking uiMode keeps only the night bits, which hold UI_MODE_NIGHT_YES,
                // UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED.
                int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (nightMode) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        Manager.getManager().getTema().setDark_mode(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                update();
                            }
                        });
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                        Manager.getManager().getTema().setDark_mode(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                update();
                            }
                        });
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            update();
        }
    }

    /**
     * Rebuilds the search menu on the current toolbar rather than on the menu passed in, which may
     * be null, so it can be called again after a toolbar swap or a theme change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Cleared first so repeated calls don't stack a second copy of the search item.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.search);

        drawable = toolbar.getMenu().findItem(R.id.navigation_search).getIcon();
        if (drawable != null) {
            // mutate gives this icon its own drawable state, so the tint does not spread to other
            // uses of the same resource.
            drawable.mutate();
            drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
        }

        /** BUSQUEDA **/
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.navigation_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                ((List_ItemServer)mAdapter).getFilter().filter(s);
                return false;
            }
        });
        // search_src_text and search_close_btn are AppCompat SearchView's internal ids for its
        // text field and its clear button.
        EditText searchEditText = (EditText)searchView.findViewById(R.id.search_src_text);
        // Turns off keyboard suggestions for the query text.
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchEditText.setHint(getResources().getString(R.string.search_hint));
        searchEditText.setHintTextColor(Manager.getManager().getTema().getBotones());
        searchEditText.setTextColor(Manager.getManager().getTema().getTexto());
        ImageView v = (ImageView) searchView.findViewById(R.id.search_close_btn);
        v.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repaints every themed view and reloads the catalogue into a new adapter. The load runs in
     * the background, so the adapter is attached empty here and filled later by setLista.
     */
    public void update(){
        try {
            // Reads Toolbar's private mCollapseIcon by reflection to tint the collapse icon shown
            // while an action view such as the search is expanded. If the field is missing or
            // holds null, the exception is printed and theming carries on.
            Field mCollapseButtonField = toolbar.getClass().getDeclaredField("mCollapseIcon");
            mCollapseButtonField.setAccessible(true);
            Drawable mCollapseButtonDrawable = (Drawable) mCollapseButtonField.get(toolbar);
            mCollapseButtonDrawable.mutate();
            mCollapseButtonDrawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        circularProgressbar.setVisibility(View.VISIBLE);
        // A new adapter on each call; lista_items is not cleared, so a filter change made before
        // the new load ends still fills it from the previous catalogue.
        items = new List_ItemServer();
        getItems();
        mAdapter = items;
        mRecyclerView.setAdapter(mAdapter);

        if (Manager.getManager().getTema().isDark_mode()){
            mRecyclerView.getRootView().setBackgroundColor(Manager.getManager().getTema().getPrincipal());
        }else{
            mRecyclerView.getRootView().setBackgroundColor(Color.WHITE);
        }

        getWindow().setStatusBarColor(Manager.getManager().getTema().getPrincipal());
        getWindow().setNavigationBarColor(Manager.getManager().getTema().getPrincipal());
        toolbar.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
        toolbar.setSubtitleTextColor(Manager.getManager().getTema().getTexto());
        toolbar.setTitleTextColor(Manager.getManager().getTema().getTexto());
        bt_cancel.setTextColor(Manager.getManager().getTema().getTexto());
        bt_cancel.getBackground().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);

        // Re-inflates the menu so the search icon, hint and text take the current theme colours.
        onCreateOptionsMenu(null);
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
        }
        txt_todo.setTextColor(Manager.getManager().getTema().getTexto());
        txt_anime.setTextColor(Manager.getManager().getTema().getTexto());
        txt_dorama.setTextColor(Manager.getManager().getTema().getTexto());
        txt_bl.setTextColor(Manager.getManager().getTema().getTexto());
        txt_other.setTextColor(Manager.getManager().getTema().getTexto());
        txt_serie.setTextColor(Manager.getManager().getTema().getTexto());
        txt_movie.setTextColor(Manager.getManager().getTema().getTexto());
    }

    /**
     * Loads in two stages. A worker thread builds the default lists and starts the Firestore query
     * for the user's lists; when that query succeeds, a second worker thread fetches the whole
     * items collection and posts the sorted result to the UI thread. Nothing is retried, and a
     * failed lists query ends the load before the catalogue is requested.
     */
    public void getItems(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Each default list takes an item type code as its value and the string form
                    // of that code as its id. These are the same codes setLista filters on, and
                    // each list is added only when the theme enables that category.
                    myLists = new ArrayList<Item_List>();
                    if (Manager.getManager().getTema().isAnimes())
                        myLists.add(new Item_List(getString(R.string.anime),"0",0,Manager.getManager().getmAuth().getUid()));
                    if (Manager.getManager().getTema().isDoramas())
                        myLists.add(new Item_List(getString(R.string.dorama),"1",1, Manager.getManager().getmAuth().getUid()));
                    if (Manager.getManager().getTema().isSeries())
                        myLists.add(new Item_List(getString(R.string.title_series),"-4",-4, Manager.getManager().getmAuth().getUid()));
                    if (Manager.getManager().getTema().isMovies())
                        myLists.add(new Item_List(getString(R.string.title_movies),"-3",-3, Manager.getManager().getmAuth().getUid()));
                    if (Manager.getManager().getTema().isBL())
                        myLists.add(new Item_List(getString(R.string.bl),"2",2, Manager.getManager().getmAuth().getUid()));
                    // If getCurrentUser returns null, this call throws and the catch below prints
                    // it, so neither the lists nor the catalogue load.
                    Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("lists").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // This listener runs on the main thread, which is where Firebase tasks
                            // deliver completion listeners by default.
                            if (task.isSuccessful()) {
                                try {
                                    ArrayList<Item_List> lista = new ArrayList<Item_List>();
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        // Each list needs name, value and owner fields, with value
                                        // an integer. One bad document skips the sort and append
                                        // below, so no user list is offered at all.
                                        lista.add(new Item_List(document.get("name").toString(), document.getId(),Integer.parseInt(document.get("value").toString()), document.get("owner").toString()));
                                    }
                                    // String.compareTo orders by character code, so upper case
                                    // comes first: "Zeta" sorts before "alpha".
                                    Collections.sort(lista, new Comparator<Item_List>() {
                                        public int compare(Item_List m1, Item_List m2) {
                                            return m1.getName().compareTo(m2.getName());
                                        }
                                    });
                                    // User lists go after the defaults, so the default lists keep
                                    // the first spinner positions.
                                    for (Item_List item_list: lista){
                                        myLists.add(item_list);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // A separate thread is needed because Tasks.await blocks and
                                // throws if called on the main thread, where this listener runs.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            // A fresh list is filled here and replaces lista_items
                                            // once it is complete. Until the first one does, setLista
                                            // sees null and returns without doing anything.
                                            ArrayList<Item> loaded = new ArrayList<Item>();
                                            QuerySnapshot task = Tasks.await(Manager.getManager().getDB().collection("items").get());
                                            // Every catalogue document must have foto, f, year,
                                            // video, name and type, with type as an integer; cap
                                            // is absent for movies. A missing or malformed field
                                            // aborts the whole load, so no items appear.
                                            for (QueryDocumentSnapshot document : task){
                                                Item item = new Item(document.getId());
                                                item.setFoto(Uri.parse(document.get("foto").toString()));
                                                item.setF(Uri.parse(document.get("f").toString()));
                                                item.setYear(document.get("year").toString());
                                                item.setVideo(document.get("video").toString());
                                                // cap is read only when present; when it is absent
                                                // the Item keeps whatever episode count it starts
                                                // with.
                                                if (document.get("cap") != null)
                                                    item.setCapitulos(Integer.parseInt(document.get("cap").toString()));
                                                item.setName(document.get("name").toString());
                                                item.setType(Integer.parseInt(document.get("type").toString()));
                                                item.setServer(true);
                                                loaded.add(item);
                                            }

                                            // Same case-sensitive name order as the user's lists.
                                            Collections.sort(loaded, new Comparator<Item>() {
                                                public int compare(Item m1, Item m2) {
                                                    return m1.getName().compareTo(m2.getName());
                                                }
                                            });
                                            // Posted through the main activity's runOnUiThread.
                                            // Both activities share the main thread, so
                                            // lista_items and the adapter are updated there.
                                            Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    lista_items = loaded;
                                                    setLista();
                                                    // The only place the progress bar is hidden, so it
                                                    // stays visible after any failure in the load.
                                                    circularProgressbar.setVisibility(View.GONE);
                                                }
                                            });
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    });



                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Rebuilds the shown list from lista_items, keeping name order. Because && binds tighter than
     * ||, an item passes when any one type test holds together with its flag. Example: with only
     * the movies card on, only filtros[3] is true, so only type -3 passes. With all on, types 0,
     * 1, -4, -3, 2 and anything of 3 or above pass, and other types such as -1 never do.
     */
    public void setLista(){
        // Items may still be loading
        if (lista_items == null)
            return;
        ArrayList<Item> lista = new ArrayList<Item>();
        for (Item item: lista_items) {
            if (
                    ((item.getType() == 0) && (Manager.getManager().getSearchItem().getFiltros()[0]))||
                    (item.getType() == 1) && (Manager.getManager().getSearchItem().getFiltros()[1])||
                    (item.getType() == -4) && (Manager.getManager().getSearchItem().getFiltros()[2])||
                    (item.getType() == -3) && (Manager.getManager().getSearchItem().getFiltros()[3])||
                    (item.getType() == 2) && (Manager.getManager().getSearchItem().getFiltros()[4])||
                    (item.getType() >= 3) && (Manager.getManager().getSearchItem().getFiltros()[5])
            ) {
                lista.add(item);
            }
        }
        // items is always set here, since mAdapter points to it whenever setFilters gets this far,
        // and each load is started by update after it has created the adapter.
        items.setLista(lista);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with the left-out pair, which mirrors the one used
        // in transition.
        overridePendingTransition(R.transition.left_out_out, R.transition.left_in_out);
        finishAfterTransition();
        // Hands Manager's context back to the main AnimeDorama activity and calls its showAD once
        // this screen finishes.
        Manager.getManager().setContext(Manager.getManager().getAnimeDorama());
        Manager.getManager().getAnimeDorama().showAD();
    }

    /**
     * The home button acts like back. Any exception while handling an item is swallowed and
     * reported as not handled.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        try{
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Shows a modal dialog for saving item with a 1 to 10 star rating, a target list and, except
     * for movies, the episode reached. The save button reads raiting and type from the activity's
     * fields, which hold the last choices made in this dialog. An exception while building it is
     * printed and no dialog is shown.
     */
    public void addOptions(Item item, Drawable drawable){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(SearchItem.this,R.style.alert_dialog);

            TextView title = new TextView(this);
            title.setText(item.getName());
            if (Manager.getManager().getTema().isDark_mode()){
                title.setBackgroundColor(Manager.getManager().getTema().getSecundario());
            }else{
                title.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
            }
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Manager.getManager().getTema().getTexto());
            title.setTextSize(20);
            builder.setCustomTitle(title);

            // Not cancelable, so back presses and outside touches don't close it; only the save
            // and cancel buttons do.
            builder.setCancelable(false);

            final View root = LayoutInflater.from(this).inflate(R.layout.popup_add_options, null);

            ImageView imageView =  root.findViewById(R.id.img_info);
            imageView.setImageDrawable(drawable);

            if (Manager.getManager().getTema().isDark_mode()){
                ((CardView)root.findViewById(R.id.cv_puntuation)).setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());
                ((CardView)root.findViewById(R.id.cv_item_foto)).setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());
                ((CardView)root.findViewById(R.id.cv_current_cap)).setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());
            } else{
                ((CardView)root.findViewById(R.id.cv_puntuation)).setCardBackgroundColor(Color.WHITE);
                ((CardView)root.findViewById(R.id.cv_item_foto)).setCardBackgroundColor(Color.WHITE);
                ((CardView)root.findViewById(R.id.cv_current_cap)).setCardBackgroundColor(Color.WHITE);
            }
            ((TextView) root.findViewById(R.id.lb_puntuation)).setTextColor(
                    Manager.getManager().getTema().getTexto());
            ((TextView) root.findViewById(R.id.lb_list)).setTextColor(
                    Manager.getManager().getTema().getTexto());

            // Ten stars in order; the star at index i stands for a rating of i + 1.
            ImageView[] list = new ImageView[]{root.findViewById(R.id.img_star1),
                    root.findViewById(R.id.img_star2),
                    root.findViewById(R.id.img_star3),
                    root.findViewById(R.id.img_star4),
                    root.findViewById(R.id.img_star5),
                    root.findViewById(R.id.img_star6),
                    root.findViewById(R.id.img_star7),
                    root.findViewById(R.id.img_star8),
                    root.findViewById(R.id.img_star9),
                    root.findViewById(R.id.img_star10),
            };

            for (int i=0;i<list.length;i++){
                // A per-iteration copy of i, because the anonymous listener can only capture an
                // effectively final variable.
                int pos = i;
                list[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setPuntuation(list,pos + 1);
                    }
                });
            }

            // Every dialog opens at one star, which also resets raiting left over from an earlier
            // dialog.
            setPuntuation(list,1);

            final TextInputLayout field_current_cap = root.findViewById(R.id.field_current_cap);
            final TextInputEditText txt_current_cap = root.findViewById(R.id.txt_current_cap);
            field_current_cap.setHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
            field_current_cap.setDefaultHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
            txt_current_cap.setSupportBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
            txt_current_cap.setTextColor(Manager.getManager().getTema().getTexto());
            txt_current_cap.setHintTextColor(Manager.getManager().getTema().getTexto());
            txt_current_cap.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));

            Spinner sp_list = (Spinner)root.findViewById(R.id.sp_list);

            List<String> mylists_names = new ArrayList<String>();
            // Spinner position i matches myLists index i, which onItemSelected relies on when it
            // looks the list up.
            for (Item_List list1 : myLists){
                mylists_names.add(list1.getName());
            }

            // Both the closed view and the drop-down rows paint their text in the theme's text
            // colour so it stays readable on the tinted popup.
            ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(Manager.getManager().getSearchItem(), android.R.layout.simple_spinner_dropdown_item, mylists_names)
            {
                public View getDropDownView(int position, View convertView, ViewGroup parent)
                {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = ((TextView) v.findViewById(android.R.id.text1));
                    tv.setTextColor(Manager.getManager().getTema().getTexto());
                    return v;
                }

                public View getView(int position, View convertView, ViewGroup parent){
                    View v = super.getView(position, convertView, parent);
                    TextView tv = ((TextView) v.findViewById(android.R.id.text1));
                    tv.setTextColor(Manager.getManager().getTema().getTexto());
                    return v;
                }
            };
            sp_list.setAdapter(arrayadapter);

            if (Manager.getManager().getTema().isDark_mode()){
                sp_list.getPopupBackground().mutate().setColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC_ATOP);
            }

            // Preselects the first list of myLists, a default one, whose value is the item's type;
            // a type with no such list keeps the first entry.
            for (int i = 0; i < myLists.size(); i++){
                if (myLists.get(i).getValue() == item.getType()){
                    sp_list.setSelection(i);
                    break;
                }
            }

            sp_list.getBackground().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            sp_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Stores the chosen list's value, which the save button writes as the saved
                    // entry's type.
                    type = myLists.get(i).getValue();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Movies, type -3, have no episode to track, so the episode card is hidden and the
            // save path for movies does not check it.
            if (item.getType() == -3){
                ((CardView)root.findViewById(R.id.cv_current_cap)).setVisibility(View.GONE);
            }

            Button bt_save = root.findViewById(R.id.bt_save);
            Button bt_cancel = root.findViewById(R.id.bt_cancel);
            if (Manager.getManager().getTema().isDark_mode()){
                root.setBackgroundColor(Manager.getManager().getTema().getSecundario());
                bt_save.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC));
                bt_save.setTextColor(Manager.getManager().getTema().getBotones());
                bt_cancel.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC));
                bt_cancel.setTextColor(Manager.getManager().getTema().getBotones());
            } else{
                root.setBackgroundColor(Color.WHITE);
                bt_save.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));
                bt_save.setTextColor(Manager.getManager().getTema().getTexto());
                bt_cancel.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));
                bt_cancel.setTextColor(Manager.getManager().getTema().getTexto());
            }

            builder.setView(root);
            AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = R.style.alert_dialog;
            dialog.show();

            bt_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (item.getType() == -3){
                        // document() with no path makes a new random id, so each save adds a
                        // separate entry, and saving the same title twice stores two documents.
                        DocumentReference d = Manager.getManager().getDB().collection("user").
                                document(Manager.getManager().getmAuth().getCurrentUser().getUid()).
                                collection("items").document();
                        Map<String, Object> map = new HashMap<>();
                        map.put("foto",item.getFoto().toString());
                        map.put("f",item.getF().toString());
                        map.put("name",item.getName());
                        map.put("year",item.getYear());
                        map.put("rating",raiting);
                        map.put("video",item.getVideo());
                        map.put("type",type);
                        map.put("server",true);
                        // The write is not awaited; the dialog closes and the toast appears
                        // whatever its outcome.
                        d.set(map, SetOptions.merge());

                        // Notifies the main activity through setUpdate and, when Manager holds
                        // one, the special list through its update. An exception from the latter
                        // is printed and ignored.
                        Manager.getManager().getAnimeDorama().setUpdate();
                        dialog.cancel();
                        Toast.makeText(SearchItem.this, R.string.item_added, Toast.LENGTH_LONG).show();

                        try{
                            if (Manager.getManager().getList_itemsSpecial()!=null){
                                Manager.getManager().getList_itemsSpecial().update();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        // For non-movies a trimmed episode number of one to nine digits is
                        // required, so that parseInt can read it.
                        if (txt_current_cap.getText().toString().trim().matches("\\d{1,9}")){
                            DocumentReference d = Manager.getManager().getDB().collection("user").
                                    document(Manager.getManager().getmAuth().getCurrentUser().getUid()).
                                    collection("items").document();
                            Map<String, Object> map = new HashMap<>();
                            map.put("foto",item.getFoto().toString());
                            map.put("f",item.getF().toString());
                            map.put("name",item.getName());
                            map.put("year",item.getYear());
                            // cap is the catalogue's episode count and current is the number the
                            // user typed.
                            map.put("cap",item.getCapitulos());
                            // Example: " 12 " trims to "12" and is stored as 12. "1234567890" has
                            // ten digits and fails the check above, as does an empty field.
                            map.put("current",Integer.parseInt(txt_current_cap.getText().toString().trim()));
                            map.put("rating",raiting);
                            map.put("video",item.getVideo());
                            map.put("type",type);
                            map.put("server",true);
                            d.set(map, SetOptions.merge());

                            Manager.getManager().getAnimeDorama().setUpdate();
                            dialog.cancel();
                            Toast.makeText(SearchItem.this, R.string.item_added, Toast.LENGTH_LONG).show();

                            try{
                                if (Manager.getManager().getList_itemsSpecial()!=null){
                                    Manager.getManager().getList_itemsSpecial().update();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else{
                            // On invalid input the dialog stays open, and a message dialog is
                            // shown over it.
                            MensajeDialog(getString(R.string.write_cap_error));
                        }
                    }


                }
            });

            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes without saving; raiting and type keep their last values until the
                    // next dialog resets the rating.
                    dialog.cancel();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Stores the rating and redraws the stars. For 10, every star gets the animated star2; below
     * 10, stars at indexes 0 to raiting-1 get the animated star1 and the rest get star1_0000.
     * Example: raiting 3 animates stars 0 to 2 and shows stars 3 to 9 as star1_0000. The cast to
     * AnimationDrawable needs star1 and star2 to be animation resources.
     */
    public void setPuntuation(ImageView[] list, int raiting){
        this.raiting = raiting;
        if (raiting == 10) {
            for (int i=0;i<list.length;i++){
                list[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star2));
                ((AnimationDrawable) list[i].getDrawable()).start();
            }
        }else{
            for (int i=0;i<list.length;i++) {
                // The two tests are complementary, so each star below 10 gets exactly one of the
                // two images.
                if (raiting-1 >= i) {
                    list[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star1));
                    ((AnimationDrawable) list[i].getDrawable()).start();
                }
                if (raiting-1 < i) {
                    list[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star1_0000));
                }
            }
        }
    }

    /**
     * Shows msg in a PopupDialog with the information title and icon and an accept button, with
     * both the progress bar and the cancel button hidden. The work is posted to the UI thread, so
     * this can be called from any thread.
     */
    public void MensajeDialog(String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Context context = SearchItem.this;
                    PopupDialog dialog = new PopupDialog(SearchItem.this);
                    dialog.showMessage(context.getResources().getString(R.string.information),msg,
                            context.getDrawable(R.drawable.info),context.getResources().getString(R.string.accept),context.getResources().getString(R.string.no));
                    dialog.progressBar(false);
                    dialog.buttonCancel(false);

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts intent with the left-in transition, the counterpart of the animation onBackPressed
     * uses on exit.
     */
    public void transition(Intent intent){
        startActivity(intent);
        overridePendingTransition(R.transition.left_in_in, R.transition.left_out_in);
    }

}
