/*
 * Backs a RecyclerView of the user's saved lists, held in the lista field. The mutators change
 * that list on the calling thread, then post the matching notify call to the activity's UI thread
 * through Manager. Binding paints each card in the current Tema colours. It wires clicks on the
 * image, card and title to open List_ItemsSpecial, and the card's toolbar menu to delete, edit or
 * share the list. Sharing builds a short link with Firebase Dynamic Links. Deletion waits for a
 * PopupDialog confirmation before its Firestore and Storage deletes run.
 */
package com.renravex.animedorama.objetos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.ui.PopupDialog;
import com.renravex.animedorama.ui.lists.List_ItemsSpecial;

import java.util.ArrayList;

public class List_ListSpecial extends RecyclerView.Adapter<List_ListSpecial.ViewHolder> {

    /**
     * Returns the live backing list, not a copy, so changes made through it skip every notify call
     * below.
     */
    public ArrayList<Item_List> getLista() {
        return lista;
    }

    /**
     * Replaced wholesale by removeAll and setLista, so a reference obtained earlier from getLista
     * stops tracking what the adapter shows.
     */
    private ArrayList<Item_List> lista = new ArrayList<Item_List>();

    /**
     * Appends at the end and then refreshes every row rather than one inserted row. The notify is
     * posted with runOnUiThread, so this can be called from a background callback.
     */
    public void add(Item_List item ){
        lista.add(item);
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The position must be in 0..size-1 or ArrayList throws before any notify is posted. Example:
     * with 4 rows, remove(1) leaves 3, then notifies a removal at 1 and a change of 3 items
     * starting at 1. The shifted rows rebind, so their click handlers pick up their new positions.
     */
    public void remove(int position){
        lista.remove(position);
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyItemRemoved(position);
                notifyItemRangeChanged(position,getItemCount());
            }
        });
    }

    /**
     * Swaps in a fresh list instead of clearing the old one, so a list passed to setLista or
     * fetched through getLista keeps its contents.
     */
    public void removeAll(){
        lista = new ArrayList<Item_List>();
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Adopts the caller's list by reference, so later changes to it appear only after another
     * notify.
     */
    public void setLista(ArrayList<Item_List> lista) {
        this.lista = lista;
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public List_ListSpecial.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, because RecyclerView attaches the row itself;
        // the ViewHolder constructor then builds and styles the toolbar menu once per holder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);

        return new List_ListSpecial.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The whole bind is wrapped so that any failure, such as getCurrentUser returning null, is
        // only printed and leaves the row partly bound.
        try {

            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other views loaded from the same resource.
            holder.img_item.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            // In dark mode Tema returns fixed dark colours for principal and secundario; light
            // mode forces both surfaces to white.
            if (Manager.getManager().getTema().isDark_mode()){
                holder.rowView.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
                holder.cv_item.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
            }else{
                holder.rowView.setBackgroundColor(Color.WHITE);
                holder.cv_item.setCardBackgroundColor(Color.WHITE);
            }

            // A toolbar may have no overflow icon, so the tint is applied only when one exists.
            Drawable menu_icon = holder.card_toolbar.getOverflowIcon();
            if (menu_icon != null ) {
                menu_icon.mutate();
                menu_icon.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            }

            holder.txt_title.setTextColor(Manager.getManager().getTema().getTexto());
            // Concatenating with "" turns a null name into the text "null" rather than throwing.
            holder.txt_title.setText(""+lista.get(position).getName());

            // The listener captures the position at bind time and reads lista again when clicked;
            // it returns false for every item.
            holder.card_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    switch (item.getItemId()){
                        case R.id.m_list_delete:
                            // Nothing is removed here; deleteItem asks for confirmation first.
                            deleteItem(lista.get(position),position);
                            break;
                        case R.id.m_list_edit:
                            // Editing is handed to the activity's addList with the list's id and
                            // name.
                            Manager.getManager().getAnimeDorama().addList(lista.get(position).getId(),lista.get(position).getName());
                            break;
                        case R.id.m_list_link:
                            // The long link carries the current user's uid and the list id in its
                            // path, so the list is reached through the link as that user's. The
                            // list name is encoded, so its & # + stay in the title.
                            FirebaseDynamicLinks.getInstance().createDynamicLink()
                                    .setLongLink(Uri.parse("https://shortlinks.example/?link=https://shortlinks.example/list/"+Manager.getManager().getmAuth().getCurrentUser().getUid()+"/"+lista.get(position).getId()+"&apn=com.renravex.animedorama&st=Anime%26Dorama - "+Uri.encode(lista.get(position).getName())+"&sd=Puedes+crear+listas+de+animes,+doramas,+series,+entre+otros;+ya+sea+descargando+de+la+nube+p%C3%BAblica+un+item+o+creando+uno+desde+cero.&si=https://lh3.googleusercontent.com/tzU-281YBUxOgZCSmZkCn6ViqUJ26XJZraCHIxzSSNWNmzA6oe4IQ5aqv1qUb3eofXiU%3Ds180-rw"))
                                    .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                                    .addOnCompleteListener(Manager.getManager().getAnimeDorama(), new OnCompleteListener<ShortDynamicLink>() {
                                        @Override
                                        public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                                            if (task.isSuccessful()) {
                                                // Short link created
                                                Uri shortLink = task.getResult().getShortLink();
                                                // Only the path of the returned short link is kept
                                                // and prefixed with the fixed host, so the host
                                                // returned by the service is dropped.
                                                Manager.getManager().getAnimeDorama().showLinkData("https://shortlinks.example"+shortLink.getPath());
                                            } else {
                                                // Error
                                                if (!Manager.getManager().isInternetConnection()){
                                                    // The popup appears only when Manager reports no
                                                    // connection, with its progress bar and accept
                                                    // button hidden; any other failure ends silently.
                                                    Context context = Manager.getManager().getAnimeDorama();
                                                    PopupDialog popup = new PopupDialog(context);
                                                    popup.showMessage(context.getResources().getString(R.string.information), context.getResources().getString(R.string.no_internet), context.getDrawable(R.drawable.wifi), context.getResources().getString(R.string.yes), context.getResources().getString(R.string.accept));
                                                    popup.progressBar(false);
                                                    popup.buttonAccept(false);
                                                }
                                            }
                                        }
                                    });
                            break;
                    }
                    return false;
                }
            });

            // The image, card and title all open the same list, reading the row's data at click
            // time through the captured position.
            holder.img_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterList(lista.get(position).getValue(),lista.get(position).getName(),lista.get(position).getOwner());
                }
            });
            holder.cv_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterList(lista.get(position).getValue(),lista.get(position).getName(),lista.get(position).getOwner());
                }
            });
            holder.txt_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterList(lista.get(position).getValue(),lista.get(position).getName(),lista.get(position).getOwner());
                }
            });


            // The share item is set in both branches because a recycled holder keeps the
            // visibility from its previous row. It shows only on lists owned by the signed-in
            // user.
            if (lista.get(position).getOwner().equals(Manager.getManager().getmAuth().getCurrentUser().getUid())){
                holder.card_toolbar.getMenu().findItem(R.id.m_list_link).setVisible(true);
            }else{
                holder.card_toolbar.getMenu().findItem(R.id.m_list_link).setVisible(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id parameter receives the item's getValue(), which travels as the "type" extra. loadAD
     * runs before the activity's transition starts List_ItemsSpecial.
     */
    private void enterList(int id, String name,String owner){
        Manager.getManager().getAnimeDorama().loadAD();
        Intent intent = new Intent(Manager.getManager().getAnimeDorama(), List_ItemsSpecial.class);
        intent.putExtra("type", id);
        intent.putExtra("name", name);
        intent.putExtra("owner", owner);
        Manager.getManager().getAnimeDorama().transition(intent);
    }

    @Override
    public int getItemCount() {
        return lista.size();
    }

    /**
     * Caches the row's views; constructing it needs Manager's Tema to be ready, since setMenu
     * reads it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private CardView cv_item;
        private TextView txt_title;
        private ImageView  img_item;
        private Toolbar card_toolbar;

        public ViewHolder(View v) {
            super(v);
            rowView = v;
            cv_item = rowView.findViewById(R.id.cv_item);
            txt_title = rowView.findViewById(R.id.txt_title);
            img_item = rowView.findViewById(R.id.img_item);
            card_toolbar = rowView.findViewById(R.id.card_toolbar);

            setMenu();
        }

        /**
         * The popup theme is set before the menu is inflated, then every menu item is restyled
         * once. This is called from the constructor, so each holder does it a single time.
         */
        public void setMenu(){
            if (Manager.getManager().getTema().isDark_mode()){
                card_toolbar.setPopupTheme(R.style.MenuItemBlack);
            }else{
                card_toolbar.setPopupTheme(R.style.MenuItemWhite);
            }
            card_toolbar.inflateMenu(R.menu.menu_list);
            for (int i=0;i<card_toolbar.getMenu().size();i++) {
                menuIconWithText(card_toolbar.getMenu().getItem(i));
            }
        }

        /**
         * Puts the tinted icon inside the title: four leading spaces, the first covered by a 60x60
         * px ImageSpan, with the text colour spanning the spaces plus the title. Example: the
         * title "Edit" gives an 8-character string, colour over 0..8 and image over 0..1.
         */
        private void menuIconWithText(MenuItem r) {
            Drawable drawable = r.getIcon();
            drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            drawable.setBounds(0, 0, 60, 60);
            ImageSpan imageSpan = new ImageSpan(drawable);

            SpannableString spannableString = new SpannableString("    " + r.getTitle());

            spannableString.setSpan(new ForegroundColorSpan(Manager.getManager().getTema().getTexto()),0,r.getTitle().length()+4,0);
            spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            r.setTitle(spannableString);
        }
    }

    /**
     * The owner check reads the row at position, while the deletes use the passed item. Nothing is
     * deleted until the popup's confirm listener runs.
     */
    public void deleteItem(Item_List item, final int position){
        if (lista.get(position).getOwner().equals(Manager.getManager().getmAuth().getCurrentUser().getUid())){
            Context context = Manager.getManager().getAnimeDorama();
            PopupDialog popup = new PopupDialog(context);
            popup.showMessage(context.getString(R.string.delete),context.getString(R.string.ask_delete_list),context.getDrawable(R.drawable.delete), context.getString(R.string.delete),context.getString(R.string.cancel));
            popup.progressBar(false);
            popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds every document in the user's items collection whose type equals the
                    // list's value, which is how items point to their list.
                    Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("items").whereEqualTo("type",item.getValue())
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        for (QueryDocumentSnapshot doc : task.getResult()) {
                                            // Items whose server flag is false have their "foto"
                                            // and "f" Storage objects deleted; server items lose
                                            // only their document.
                                            if (!doc.getBoolean("server")){
                                                Manager.getManager().getStorage().getReference(doc.get("foto").toString()).delete();
                                                Manager.getManager().getStorage().getReference(doc.get("f").toString()).delete();
                                            }
                                            doc.getReference().delete();
                                        }
                                        // The list document is deleted right after the item
                                        // deletes are started; none of the Storage or Firestore
                                        // deletes are awaited.
                                        Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("lists").document(item.getId()).delete();
                                        // The UI update and popup.close run only when the query
                                        // succeeded, so a failed query leaves the dialog open and
                                        // the row in place.
                                        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Removes the confirmed list itself, even if rows
                                                // moved while the query ran.
                                                lista.remove(item);
                                                notifyDataSetChanged();
                                                popup.close();
                                            }
                                        });
                                    }
                                }
                            });
                }
            });
        }else{
            // A list the user does not own only loses the user's own list document; the owner's
            // items are left alone.
            Context context = Manager.getManager().getAnimeDorama();
            PopupDialog popup = new PopupDialog(context);
            popup.showMessage(context.getString(R.string.delete),context.getString(R.string.ask_delete_list2),context.getDrawable(R.drawable.delete), context.getString(R.string.delete),context.getString(R.string.cancel));
            popup.progressBar(false);
            popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("lists").document(item.getId()).delete();
                    Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lista.remove(item);
                            notifyDataSetChanged();
                        }
                    });

                    // The popup closes at once, without waiting for the Firestore delete to
                    // finish.
                    popup.close();
                }
            });
        }
    }
}
