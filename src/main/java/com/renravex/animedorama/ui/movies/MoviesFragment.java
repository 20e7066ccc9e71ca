/*
 * Shows the signed-in user's stored items whose "type" field equals -3, read from Firestore and
 * sorted by name in a RecyclerView. onCreateView registers the fragment with the main activity
 * under index 3, finds the views and calls update(). update() attaches a new empty List_Item
 * adapter and starts getItems(). getItems() queries on a background thread, then on the UI thread
 * fills that adapter, hides the spinner and shows a count title or an empty-list message. The link
 * icon passes the same type to the activity's generateLink.
 */
package com.renravex.animedorama.ui.movies;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.Item;
import com.renravex.animedorama.objetos.List_Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MoviesFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar circularProgressbar;
    private List_Item items;
    /**
     * A single value used in four places: the Firestore filter, each built Item, the adapter, and
     * generateLink.
     */
    private int type = -3;
    private TextView txt_title;
    private ImageView img_link;
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Manager.getManager().getAnimeDorama().setFragment(this, 3);
        View view = inflater.inflate(R.layout.fragment_movies, container, false);
        circularProgressbar = (ProgressBar) view.findViewById(R.id.circularProgressbar);
        circularProgressbar.setVisibility(View.VISIBLE);
        // SRC_IN replaces the spinner's own colors with the theme's button color while keeping its
        // shape.
        circularProgressbar.getIndeterminateDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_IN);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_animes);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(Manager.getManager().getAnimeDorama());
        mRecyclerView.setLayoutManager(mLayoutManager);
        txt_title = (TextView) view.findViewById(R.id.txt_title);
        txt_title.setVisibility(View.GONE);
        img_link = (ImageView) view.findViewById(R.id.img_link);
        img_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                Manager.getManager().getAnimeDorama().generateLink(type);
            }
        });
        // update() reads img_link, txt_title and the spinner, so it must run after they are
        // assigned above.
        update();
        return view;
    }
    /**
     * Each call replaces the adapter with a new empty one and starts a fresh load, so it also
     * serves as a reload. The link icon stays hidden until a load returns at least one item.
     */
    public void update(){
        img_link.setVisibility(View.GONE);
        // mutate() gives this view its own copy of the drawable, so the tint does not spread to
        // other users of the same image resource.
        img_link.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);

        txt_title.setTextColor(Manager.getManager().getTema().getTexto());
        circularProgressbar.setVisibility(View.VISIBLE);
        items = new List_Item();
        items.setType(type);
        // The load posts its result to the UI thread and waits at least 500 ms first, so the
        // adapter is attached below long before it is filled.
        getItems();
        mAdapter = items;
        mRecyclerView.setAdapter(mAdapter);
        // The root view takes the theme's main color in dark mode and plain white otherwise.
        if(Manager.getManager().getTema().isDark_mode()){
            mRecyclerView.getRootView().setBackgroundColor(Manager.getManager().getTema().getPrincipal());
        }else {
            mRecyclerView.getRootView().setBackgroundColor(Color.WHITE);
        }
    }
    public void getItems(){
        // This load fills the adapter that update() made for it, even if update() runs again.
        final List_Item items = this.items;
        // Tasks.await blocks and must not be called on the main thread, so the query runs on its
        // own thread.
        Thread t =new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // If the pause is interrupted, the exception is printed and the load goes on
                    // at once.
                    Thread.sleep(500);
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {

                    ArrayList<Item> lista=new ArrayList<>();
                    // Items live under user/{uid}/items. With no signed-in user, getCurrentUser()
                    // is null, the load ends in the catch below, and the spinner stays shown.
                    DocumentReference ref = Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid());
                    CollectionReference references = ref.collection("items");
                    Query query = references.whereEqualTo("type",type);

                    QuerySnapshot result = Tasks.await(query.get());
                    for (QueryDocumentSnapshot document : result) {
                        Item item = new Item(document.getId());
                        // Each field is read with toString(), so any document missing foto, f,
                        // year, video, rating or name aborts the whole load rather than skipping
                        // that document.
                        item.setFoto(Uri.parse(document.get("foto").toString()));
                        item.setF(Uri.parse(document.get("f").toString()));
                        item.setYear(document.get("year").toString());
                        item.setVideo(document.get("video").toString());
                        // A rating stored as "4" or 4 becomes the int 4. A non-numeric value
                        // throws and aborts the load.
                        item.setRaiting(Integer.parseInt(document.get("rating").toString()));
                        item.setName(document.get("name").toString());
                        item.setType(type);
                        item.setServer(document.getBoolean("server"));
                        lista.add(item);
                    }
                    // String.compareTo is case-sensitive and orders by character code, so "Zeta"
                    // sorts before "alpha".
                    Collections.sort(lista, new Comparator<Item>() {
                        @Override
                        public int compare(Item item, Item t1) {
                            return item.getName().compareTo(t1.getName());
                        }
                    });
                    // Views, and the adapter on screen, may only be changed on the UI thread.
                    Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            items.setLista(lista);
                            circularProgressbar.setVisibility(View.GONE);
                            // With 5 items, the title becomes the movies title string followed by
                            // " (5)", and the link icon is shown.
                            if(items.getItemCount() > 0){
                                txt_title.setText(Manager.getManager().getString(R.string.title_movies)+" ("+items.getItemCount()+")");
                                img_link.setVisibility(View.VISIBLE);
                            }else {
                                txt_title.setText(R.string.no_items_list);
                            }
                            txt_title.setVisibility(View.VISIBLE);
                        }
                    });

                }catch (Exception e){
                    // Any failure (no user, a missing field, a query error) is only printed. The
                    // spinner stays visible and the title stays hidden.
                    e.printStackTrace();
                }

            }
        });
        t.start();
    }

}
