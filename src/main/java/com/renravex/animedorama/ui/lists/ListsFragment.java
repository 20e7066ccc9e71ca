/*
 * Shows the signed-in user's saved lists, read from the "lists" subcollection of that user's
 * Firestore document and sorted by name. onCreateView passes the fragment and the number 5 to the
 * main activity's setFragment, sets up the spinner and layout manager, then calls update. update
 * makes a fresh adapter, attaches it at once and lets the asynchronous query fill it when it
 * completes.
 */
package com.renravex.animedorama.ui.lists;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.Item_List;
import com.renravex.animedorama.objetos.List_ListSpecial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListsFragment extends Fragment {


    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private List_ListSpecial items;
    private ProgressBar circularProgressbar;
    private int type=4;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Manager.getManager().getAnimeDorama().setFragment(this,5);

        View root = inflater.inflate(R.layout.fragment_lists, container, false);

        circularProgressbar=root.findViewById(R.id.circularProgressbar);
        circularProgressbar.setVisibility(View.VISIBLE);
        // SRC_IN keeps the spinner's shape and replaces its color with the theme's button color.
        circularProgressbar.getIndeterminateDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_IN);


        mRecyclerView = root.findViewById(R.id.recycler_animes);
        mLayoutManager = new LinearLayoutManager(Manager.getManager().getAnimeDorama());
        mRecyclerView.setLayoutManager(mLayoutManager);




        update();


        return root;
    }

    public void update(){
        circularProgressbar.setVisibility(View.VISIBLE);
        items = new List_ListSpecial();
        // This query fills the adapter made for it, even if update() runs again before it ends.
        final List_ListSpecial items = this.items;
        // get() is asynchronous, so the adapter is attached empty below and filled when the
        // listener runs on the main thread; getCurrentUser() must not be null, so a signed-in user
        // is required.
        Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("lists").get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // On a failed query nothing is set, so the adapter stays empty and the
                        // spinner keeps showing.
                        if (task.isSuccessful()) {
                            try{
                                ArrayList<Item_List> lista=new ArrayList<>();
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    // Each document needs name, value and owner, and value must
                                    // parse as an int, e.g. a stored 3 gives 3; one bad document
                                    // throws into the catch and no list is shown.
                                    lista.add(new Item_List(document.get("name").toString(),document.getId(),Integer.parseInt(document.get("value").toString()),document.get("owner").toString()));
                                }
                                Collections.sort(lista, new Comparator<Item_List>() {
                                    @Override
                                    public int compare(Item_List anime, Item_List t1) {
                                        // Case-sensitive compare, so "Zeta" sorts before "alpha".
                                        return anime.getName().compareTo(t1.getName());
                                    }
                                });
                                items.setLista(lista);
                                circularProgressbar.setVisibility(View.GONE);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
        mAdapter = items;
        mRecyclerView.setAdapter(mAdapter);

        if(Manager.getManager().getTema().isDark_mode()){
            mRecyclerView.getRootView().setBackgroundColor(Manager.getManager().getTema().getPrincipal());
        }
        else{
            mRecyclerView.getRootView().setBackgroundColor(Color.WHITE);
        }
    }

}
