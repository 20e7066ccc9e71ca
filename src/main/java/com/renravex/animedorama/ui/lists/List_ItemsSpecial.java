/*
 * Shows the items of one saved list, read from the "items" subcollection of the owner's Firestore
 * user document and filtered by the numeric type passed in the launching Intent. onCreate reads
 * the type, name and owner extras, wires the views and calls checkDarkMode, which records the
 * system night mode on the shared theme and then runs update. update restyles the screen and
 * attaches a fresh adapter, and getItems fills that adapter from a worker thread, handing the
 * sorted list back on the UI thread. The add button only works when the owner equals the signed-in
 * user's uid. It opens a choice between AddItemActivity and SearchItem.
 */
package com.renravex.animedorama.ui.lists;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.Item;
import com.renravex.animedorama.objetos.List_ItemMyList;
import com.renravex.animedorama.ui.AddItemActivity;
import com.renravex.animedorama.ui.PopupDialog;
import com.renravex.animedorama.ui.SearchItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class List_ItemsSpecial extends AppCompatActivity {

    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * The adapter currently on screen; update replaces it with a new instance on each run, and
     * getItems fills whichever instance was current when it was called.
     */
    private List_ItemMyList items;
    private ProgressBar circularProgressbar;
    private TextView txt_title;
    private Button bt_come_back;
    private FloatingActionButton fab_add;
    /**
     * Stays -1 only until onCreate reads the "type" extra; getItems queries nothing while it is
     * -1, and a missing int extra reads as 0, not -1.
     */
    private int type=-1;
    /**
     * Uid of the list owner; it picks the Firestore user document to read and decides whether the
     * add button is wired.
     */
    private String owner;
    private String name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list__items_special);
        // Registers this activity in the shared Manager so other code can reach it; onBackPressed
        // sets the reference back to null.
        Manager.getManager().setList_itemsSpecial(this);
        // getExtras() must be non-null here, so the activity has to be started with an Intent that
        // carries extras.
        type = getIntent().getExtras().getInt("type");
        name = getIntent().getExtras().getString("name");
        owner = getIntent().getExtras().getString("owner");

        circularProgressbar=findViewById(R.id.circularProgressbar);
        circularProgressbar.setVisibility(View.VISIBLE);
        // SRC_IN keeps the spinner's shape and replaces its color with the theme's button color.
        circularProgressbar.getIndeterminateDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_IN);


        mRecyclerView = findViewById(R.id.recycler_animes);
        mLayoutManager = new LinearLayoutManager(Manager.getManager().getAnimeDorama());
        mRecyclerView.setLayoutManager(mLayoutManager);

        txt_title=findViewById(R.id.txt_title);
        // The title stays hidden until getItems posts either the count or the empty-list message.
        txt_title.setVisibility(View.GONE);

        bt_come_back=findViewById(R.id.bt_come_back);
        bt_come_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        fab_add=findViewById(R.id.fab_add);
        // getCurrentUser() must not be null here, so this screen needs a signed-in user; for any
        // other owner the button is hidden and addList is never reachable.
        if(owner.equals(Manager.getManager().getmAuth().getCurrentUser().getUid())){
            fab_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addList();
                }
            });
        }
        else{
            fab_add.setVisibility(View.GONE);
        }


        checkDarkMode();


    }
    public void checkDarkMode(){
        // Below Android 10 the night flag is not read, and the theme keeps whatever dark_mode
        // value it already holds.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
            update();
        }
        else{
            try {
                // Masking keeps only the night bits, so a uiMode with UI_MODE_NIGHT_YES set yields
                // UI_MODE_NIGHT_YES whatever the other bits are.
                int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (nightModeFlags) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        Manager.getManager().getTema().setDark_mode(true);
                        // checkDarkMode is called from onCreate on the UI thread, where
                        // runOnUiThread runs update at once instead of posting it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                update();
                            }
                        });
                        break;
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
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
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void update(){

        // The status and navigation bars take the theme's main color.
        getWindow().setStatusBarColor(Manager.getManager().getTema().getPrincipal());
        getWindow().setNavigationBarColor(Manager.getManager().getTema().getPrincipal());

        txt_title.setTextColor(Manager.getManager().getTema().getTexto());

        circularProgressbar.setVisibility(View.VISIBLE);
        // A new adapter is made on every call, so a repeated update drops the old rows and reloads
        // everything from Firestore.
        items = new List_ItemMyList();
        items.setOwner(owner);
        // getItems only captures the adapter here; its rows arrive later on the UI thread, after
        // setAdapter below has already attached it.
        getItems();
        mAdapter = items;
        mRecyclerView.setAdapter(mAdapter);

        // The root background follows the dark-mode flag set by checkDarkMode: the main color in
        // dark mode, white otherwise.
        if(Manager.getManager().getTema().isDark_mode()){
            mRecyclerView.getRootView().setBackgroundColor(Manager.getManager().getTema().getPrincipal());
        }
        else{
            mRecyclerView.getRootView().setBackgroundColor(Color.WHITE);
        }
        bt_come_back.setTextColor(Manager.getManager().getTema().getTexto());
        // mutate() gives this button its own background drawable, so the color filter does not
        // tint other views that share the resource.
        Drawable mDrawableDL = bt_come_back.getBackground().mutate();
        mDrawableDL.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);

        fab_add.setBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
        // newDrawable from the constant state plus mutate gives a separate copy of the add icon,
        // so tinting it with the text color leaves the shared resource unchanged.
        Drawable mDrawable = getDrawable(R.drawable.add).getConstantState().newDrawable();
        mDrawable.mutate().setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
        fab_add.setImageDrawable(mDrawable);



    }

    /**
     * Runs the query on a new thread because Tasks.await blocks until the task ends and may not be
     * called on the main thread.
     */
    public void getItems(){

        // This load fills the adapter that update() made for it, even if update() runs again.
        final List_ItemMyList items = this.items;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(type==-1){
                        return;
                    }
                    ArrayList<Item> lista=new ArrayList<>();
                    // Blocks this worker until the query for documents whose "type" field equals
                    // type ends; a failed query throws into the catch below, so no list is posted
                    // and the title stays hidden.
                    QuerySnapshot snap=Tasks.await(Manager.getManager().getDB().collection("user").document(owner).collection("items").whereEqualTo("type",type).get());
                    for(QueryDocumentSnapshot document:snap){
                        Item item=new Item(document.getId());
                        // foto, f, year, video, rating and name must all exist: toString on a
                        // missing field throws and stops the whole load, not just this document.
                        item.setFoto(Uri.parse(document.get("foto").toString()));
                        item.setF(Uri.parse(document.get("f").toString()));
                        item.setYear(document.get("year").toString());
                        item.setVideo(document.get("video").toString());
                        // cap and current are read together and only when cap exists; without cap
                        // neither setCapitulos nor setCurrent is called.
                        if(document.get("cap")!=null){
                            item.setCapitulos(Integer.parseInt(document.get("cap").toString()));
                            item.setCurrent(Integer.parseInt(document.get("current").toString()));

                        }
                        // rating must print as an integer, e.g. a stored 4 gives "4" and 4, while
                        // 4.5 gives "4.5" and parseInt throws.
                        item.setRaiting(Integer.parseInt(document.get("rating").toString()));
                        item.setName((document.get("name").toString()));
                        item.setType(type);
                        item.setServer(document.getBoolean("server"));
                        lista.add(item);
                    }


                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because
                    // uppercase letters have lower code points.
                    Collections.sort(lista, new Comparator<Item>() {
                        @Override
                        public int compare(Item anime, Item t1) {
                            return anime.getName().compareTo(t1.getName());
                        }
                    });
                    // The adapter on screen takes the new list on the UI thread only.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            items.setLista(lista);
                            circularProgressbar.setVisibility(View.GONE);
                            // The title joins the list name and the count, e.g. name "Watching"
                            // with 3 items gives "Watching (3)"; zero items show the no_items_list
                            // string instead.
                            if(items.getItemCount()>0){
                                txt_title.setText(name+" ("+items.getItemCount()+")");
                            }
                            else{
                                txt_title.setText(R.string.no_items_list);
                            }
                            txt_title.setVisibility(View.VISIBLE);
                        }
                    });
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed, so it picks the exit animation for the finish that super
        // started.
        overridePendingTransition(R.transition.left_out_out, R.transition.left_in_out);
        finishAfterTransition();
        // Clears the Manager reference and points its context back at the main activity, so later
        // calls through Manager stop targeting this screen.
        Manager.getManager().setList_itemsSpecial(null);
        Manager.getManager().setContext(Manager.getManager().getAnimeDorama());
        Manager.getManager().getAnimeDorama().showAD();
    }

    /**
     * Callable from background threads because the dialog is built inside runOnUiThread; any error
     * while building it is only printed.
     */
    public void MensajeDialog(String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context cont = List_ItemsSpecial.this;
                    PopupDialog d = new PopupDialog(List_ItemsSpecial.this);
                    d.showMessage(cont.getResources().getString(R.string.information), msg, cont.getDrawable(R.drawable.info), cont.getResources().getString(R.string.accept), cont.getResources().getString(R.string.no));
                    d.progressBar(false);
                    d.buttonCancel(false);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Posts the toast to the UI thread and uses the application context, so it can be called from
     * any thread.
     */
    public void MensajeToast(String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Uses the forward slide pair, the counterpart of the pair onBackPressed uses when leaving.
     */
    public void transition(Intent i){
        startActivity(i);
        overridePendingTransition(R.transition.left_in_in, R.transition.left_out_in);
    }
    /**
     * Puts data on the clipboard as plain text labelled activity_anime_dorama, then confirms in a
     * dialog whose title and icon depend on t: 0, 1 and 2 pick the anime, dorama and BL pairs, any
     * other value the copy-link pair.
     */
    public void copyDataLink(String data, int t){
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("activity_anime_dorama", data);
            clipboard.setPrimaryClip(clip);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String val="";
                    Drawable d=null;
                    Context c=List_ItemsSpecial.this;
                    PopupDialog dialog=new PopupDialog(List_ItemsSpecial.this);
                    switch (t){
                        case 0:
                            val=c.getResources().getString(R.string.anime);
                            d=c.getDrawable(R.drawable.anime0015);
                            break;
                        case 1:
                            val=c.getResources().getString(R.string.dorama);
                            d=c.getDrawable(R.drawable.dorama0015);
                            break;
                        case 2:
                            val=c.getResources().getString(R.string.bl);
                            d=c.getDrawable(R.drawable.bls0015);
                            break;
                        default:
                            // The fallback case reads its string and icon through Manager rather
                            // than through this activity.
                            val=Manager.getManager().getResources().getString(R.string.copy_link);
                            d=Manager.getManager().getDrawable(R.drawable.link);
                            break;
                    }

                    // Every ";" in link_copied is replaced by the copied text, e.g. "Copied: ;"
                    // with data "abc" becomes "Copied: abc".
                    dialog.showMessage(val,c.getString(R.string.link_copied).replace(";",data),d,c.getResources().getString(R.string.accept),c.getResources().getString(R.string.no));
                    dialog.progressBar(false);
                    dialog.buttonCancel(false);
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a non-cancelable dialog offering a new item, a server search, or cancel; all three
     * buttons close it themselves.
     */
    public void addList(){
        try{
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this,R.style.alert_dialog);
            TextView title=new TextView(this);
            title.setText(Manager.getManager().getString(R.string.add_list));
            // Dark mode puts the secondary color behind the title and popup, main-color button
            // backgrounds and button-colored labels; light mode uses white, button-colored
            // backgrounds and text-colored labels.
            if(Manager.getManager().getTema().isDark_mode()){
                title.setBackgroundColor(Manager.getManager().getTema().getSecundario());
            }
            else{
                title.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
            }
            title.setPadding(10,10,10,10);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Manager.getManager().getTema().getTexto());
            title.setTextSize(20);
            builderSingle.setCustomTitle(title);
            builderSingle.setCancelable(false);

            View popup = LayoutInflater.from(this).inflate(R.layout.popup_add_select,null);
            ImageView info=popup.findViewById(R.id.img_info);
            // mutate() keeps this tint from changing the info icon wherever else the same drawable
            // is used.
            Drawable infoDrawable= info.getDrawable().mutate();
            infoDrawable.setColorFilter(Manager.getManager().getTema().getTexto(), PorterDuff.Mode.SRC_ATOP);
            Button bt_new=popup.findViewById(R.id.bt_new);
            Button bt_server=popup.findViewById(R.id.bt_server);
            Button bt_cancel=popup.findViewById(R.id.bt_cancel);
            if(Manager.getManager().getTema().isDark_mode()){
                popup.setBackgroundColor(Manager.getManager().getTema().getSecundario());
                Drawable mDrawable1 = bt_new.getBackground().mutate();
                // PorterDuff SRC replaces every pixel of the button background with the flat
                // color, dropping the drawable's own colors.
                mDrawable1.setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC));
                bt_new.setTextColor(Manager.getManager().getTema().getBotones());
                Drawable mDrawable2 = bt_server.getBackground().mutate();
                mDrawable2.setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC));
                bt_server.setTextColor(Manager.getManager().getTema().getBotones());
                Drawable mDrawable3 = bt_cancel.getBackground().mutate();
                mDrawable3.setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getPrincipal(), PorterDuff.Mode.SRC));
                bt_cancel.setTextColor(Manager.getManager().getTema().getBotones());
            }
            else{
                popup.setBackgroundColor(Color.WHITE);
                Drawable mDrawable1 = bt_new.getBackground().mutate();
                mDrawable1.setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));
                bt_new.setTextColor(Manager.getManager().getTema().getTexto());
                Drawable mDrawable2 = bt_server.getBackground().mutate();
                mDrawable2.setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));
                bt_server.setTextColor(Manager.getManager().getTema().getTexto());
                Drawable mDrawable3 = bt_cancel.getBackground().mutate();
                mDrawable3.setColorFilter(new PorterDuffColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC));
                bt_cancel.setTextColor(Manager.getManager().getTema().getTexto());
            }

            builderSingle.setView(popup);

            final AlertDialog alertDialog=builderSingle.create();

            // Set before show() so the dialog window opens with this animation style.
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.alert_dialog;
            alertDialog.show();
            bt_new.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i=new Intent(List_ItemsSpecial.this, AddItemActivity.class);
                    // Hands AddItemActivity the same type, name and owner this screen was opened
                    // with.
                    i.putExtra("type",type);
                    i.putExtra("name",name);
                    i.putExtra("owner",owner);
                    transition(i);
                    // The dialog is cancelled only after the next activity has been started.
                    alertDialog.cancel();
                }
            });
            bt_server.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the new-item path, SearchItem is started with no extras.
                    Intent i=new Intent(List_ItemsSpecial.this, SearchItem.class);
                    transition(i);
                    alertDialog.cancel();
                }
            });
            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.cancel();
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

}
