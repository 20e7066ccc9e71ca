/*
 * Displays the signed-in user's saved entries whose type field is 1, ordered by name. onCreateView
 * finds the views, tints the spinner and hands off to update(). update() resets the header, sets a
 * new empty List_Item as the adapter and calls getItems(). getItems() waits half a second on a
 * fresh thread, blocks on a Firestore query and builds one Item per document. Once sorted, the
 * list, a title with the count and the link button are posted to the UI thread. update() is
 * public, and every call restarts the load.
 */
package com.renravex.animedorama.ui.doramas;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.Item;
import com.renravex.animedorama.objetos.List_Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DoramasFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * The query filter on each document's type field and the type set on every Item; the link
     * button sends the same 1 to generateLink.
     */
    private int type=1;
    private List_Item items;
    private TextView txt_title;
    private ProgressBar circularProgressbar;
    private ImageView img_link;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Gives the activity held by Manager this fragment with index 1, before inflation.
        Manager.getManager().getAnimeDorama().setFragment(this,1);

        View view =inflater.inflate(R.layout.fragment_doramas, container, false);
        circularProgressbar=view.findViewById(R.id.circularProgressbar);
        circularProgressbar.setVisibility(View.VISIBLE);
        // SRC_IN recolors the spinner in the theme's button color without changing its shape.
        circularProgressbar.getIndeterminateDrawable().setColorFilter(Manager.getManager().getTema().getBotones(),
                android.graphics.PorterDuff.Mode.SRC_IN);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_animes);
        mLayoutManager = new LinearLayoutManager(Manager.getManager().getAnimeDorama());
        mRecyclerView.setLayoutManager(mLayoutManager);
        txt_title=view.findViewById(R.id.txt_title);
        // Shown again only once a load's UI callback has filled it in.
        txt_title.setVisibility(View.GONE);
        img_link=view.findViewById(R.id.img_link);
        img_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Manager.getManager().getAnimeDorama().generateLink(1);
            }
        });
        // Must follow every findViewById above, since update() uses those views.
        update();
        return view;

    }

    public void update() {
        // Each reload hides the button, and only a load with at least one item shows it again.
        img_link.setVisibility(View.GONE);
        // mutate() keeps the tint local to this ImageView instead of every view built from the
        // same drawable resource.
        img_link.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
        txt_title.setTextColor(Manager.getManager().getTema().getTexto());
        circularProgressbar.setVisibility(View.VISIBLE);
        // The background thread fills this exact instance. The field is assigned before getItems()
        // hands it to that thread.
        items=new List_Item();
        getItems();
        mAdapter=items;
        // The empty adapter is attached now and filled later by setLista on the UI thread.
        mRecyclerView.setAdapter(items);
        // Dark mode backs the root view with the theme's main color, and light mode with white.
        if (Manager.getManager().getTema().isDark_mode()) {
            mRecyclerView.getRootView().setBackgroundColor(Manager.getManager().getTema().getPrincipal());
        } else {
                mRecyclerView.getRootView().setBackgroundColor(Color.WHITE);
        }
    }

    public void getItems() {
        // This load fills the adapter that update() made for it, even if update() runs again.
        final List_Item items = this.items;
        // Tasks.await blocks the calling thread until the query ends, so the load runs here
        // instead of on the UI thread.
        Thread thread= new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupted sleep is logged and the query still goes ahead.
                try {
                    //se espera 500 mili seg
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try{
                    ArrayList<Item> lista = new ArrayList<Item>();

                    // Fetches user/<uid>/items where type == 1. A null getCurrentUser() throws on
                    // this line and the outer catch stops the load.
                    for (QueryDocumentSnapshot document : Tasks.await(Manager.getManager().getDB().collection("user")
                            .document(Manager.getManager().getmAuth().getCurrentUser().getUid())
                            .collection("items")
                            .whereEqualTo("type",type)
                            .get())){

                        Item item=new Item(document.getId());
                        item.setFoto(Uri.parse(document.get("foto").toString()));
                        item.setF(Uri.parse(document.get("f").toString()));
                        item.setYear(document.get("year").toString());
                        item.setVideo(document.get("video").toString());
                        // cap is optional and leaves capitulos and current unset when absent.
                        // Present cap requires a numeric current.
                        if(document.get("cap")!=null){
                            item.setCapitulos(Integer.parseInt(document.get("cap").toString()));
                            item.setCurrent(Integer.parseInt(document.get("current").toString()));
                        }
                        // Every other field is required, and rating must be numeric; any failure
                        // throws and loses the whole list, not just this document.
                        item.setRaiting(Integer.parseInt(document.get("rating").toString()));
                        item.setName(document.get("name").toString());
                        item.setType(type);
                        item.setServer(document.getBoolean("server"));
                        lista.add(item);
                    }

                    //ordenar por nombre
                    Collections.sort(lista, new Comparator<Item>() {
                        @Override
                        public int compare(Item b1, Item b2) {

                                // Ordering is case-sensitive, so "Zeta" precedes "alpha" because
                                // 'Z' is 90 and 'a' is 97.
                                return b1.getName().compareTo(b2.getName());

                        }

                    });
                    // The list is sorted before it is handed over, so the adapter only ever sees
                    // the final order.
                    // The adapter on screen takes the new list on the UI thread only.
                    Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            items.setLista(lista);
                            circularProgressbar.setVisibility(View.GONE);
                            if (items.getItemCount()>0){
                                // For example, 4 items show the dorama string followed by " (4)".
                                txt_title.setText(Manager.getManager().getString(R.string.dorama)+" ("+items.getItemCount()+")");
                                img_link.setVisibility(View.VISIBLE);
                            }else{
                                txt_title.setText(R.string.no_items_list);
                            }
                            txt_title.setVisibility(View.VISIBLE);
                        }
                    });

                }catch (Exception e){
                    // After a failure nothing reaches the UI thread, so the spinner keeps turning
                    // and the title stays hidden.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

}
