/*
 * RecyclerView adapter that shows Item_Admin entries as cards with a tinted user icon, the entry
 * name and an overflow menu holding a delete action. The type field selects which database
 * collection a delete targets: 0 is "admin", 1 is "premium". With type 0, the row whose name
 * equals the signed-in user's email hides delete. The mutators change the list on the calling
 * thread and post the RecyclerView notifications to an activity's UI thread. deleteItem asks for
 * confirmation in a PopupDialog, deletes the document and drops the row. Colours come from
 * Manager's theme at bind time.
 */
package com.renravex.animedorama.objetos;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.ui.PopupDialog;

import java.util.ArrayList;

public class List_Admin extends RecyclerView.Adapter<List_Admin.ViewHolder> {

    /**
     * Rows in display order; setLista stores the caller's list object itself, so changes the
     * caller makes to it appear here once a notify runs.
     */
    private ArrayList<Item_Admin> lista = new ArrayList<>();
    /**
     * 0 targets "admin" and hides delete on the user's own row, 1 targets "premium"; with any
     * other value delete stays visible, but confirming only closes the dialog.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList<Item_Admin> getLista(){
        return lista;
    }

    /**
     * The list changes at once on the calling thread, while the refresh is posted to the UI thread
     * of the AnimeDorama activity from Manager.
     */
    public void add(Item_Admin item){
        lista.add(item);
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Notifying from position to the end makes the following rows rebind, so their listeners pick
     * up their new, shifted positions. An index outside the list throws from ArrayList before
     * anything is posted.
     */
    public void remove(int position){
        lista.remove(position);
        Manager.getManager().getAdminView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyItemRemoved(position);
                notifyItemRangeChanged(position,getItemCount());
            }
        });
    }

    /**
     * Swaps in a fresh list instead of clearing, so a list handed out by getLista or passed to
     * setLista keeps its contents.
     */
    public void removeAll(){
        lista = new ArrayList<>();
        Manager.getManager().getAdminView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setLista(ArrayList<Item_Admin> lista){
        this.lista = lista;
        Manager.getManager().getAdminView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public List_Admin.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View rowView = inflater.inflate(R.layout.item_list, parent, false);
        return new List_Admin.ViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(List_Admin.ViewHolder holder, int position) {
        // Any exception while binding is printed, and the rest of this row's setup is skipped,
        // leaving what a recycled holder showed before.
        try {

            // The icon is reset and tinted on every bind; mutate gives this view its own drawable
            // state, so the tint does not spread to other users of the same resource.
            holder.img_item.setImageDrawable(Manager.getManager().getDrawable(R.drawable.user));
            holder.img_item.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);

            // Dark mode takes the theme's main and secondary colours; light mode paints both the
            // row and the card white.
            if(Manager.getManager().getTema().isDark_mode()){
                holder.rowView.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
                holder.cv_item.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
            }else{
                holder.rowView.setBackgroundColor(Color.WHITE);
                holder.cv_item.setCardBackgroundColor(Color.WHITE);
            }

            // The overflow icon is mutated before tinting for the same reason as the user icon.
            Drawable drawable = holder.card_toolbar.getOverflowIcon();
            if (drawable != null) {
                drawable = drawable.mutate();
                drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            }

            holder.txt_title.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_title.setText(lista.get(position).getName());

            // The listener is replaced on each bind and captures this bind's position; it returns
            // false for every menu item.
            holder.card_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()){
                        case R.id.admin_delete:
                            deleteItem(lista.get(position).getId(), position);
                            break;
                    }
                    return false;
                }
            });

            // Admins cannot delete their own entry
            if(type == 0){
                // Visibility is set in every branch because holders are recycled: a delete item
                // hidden for the user's own row would otherwise stay hidden when the holder later
                // shows someone else.
                if(lista.get(position).getName().equals(Manager.getManager().getmAuth().getCurrentUser().getEmail())){
                    holder.card_toolbar.getMenu().findItem(R.id.admin_delete).setVisible(false);
                }else{
                    holder.card_toolbar.getMenu().findItem(R.id.admin_delete).setVisible(true);
                }
            }else{
                holder.card_toolbar.getMenu().findItem(R.id.admin_delete).setVisible(true);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return lista.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private View rowView;
        private CardView cv_item;
        private TextView txt_title;
        private ImageView img_item;
        private Toolbar card_toolbar;

        /**
         * Looks up the views once per holder and builds the menu here, so binding only toggles
         * visibility; inflating on each bind would append the menu items again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;

            cv_item = (CardView) rowView.findViewById(R.id.cv_item);
            txt_title = (TextView) rowView.findViewById(R.id.txt_title);
            img_item = (ImageView) rowView.findViewById(R.id.img_item);
            card_toolbar = rowView.findViewById(R.id.card_toolbar);

            setMenu();
        }

        public void setMenu(){

            // The popup theme follows dark mode at the moment the holder is created; holders made
            // before a theme switch keep the old one.
            if(Manager.getManager().getTema().isDark_mode()){
                card_toolbar.setPopupTheme(R.style.MenuItemBlack);
            }else{
                card_toolbar.setPopupTheme(R.style.MenuItemWhite);
            }

            card_toolbar.inflateMenu(R.menu.menu_item_admin);

            for (int i = 0; i < card_toolbar.getMenu().size(); i++) {
                MenuItem item = card_toolbar.getMenu().getItem(i);
                menuIconWithText(item);
            }
        }

        // Shows the tinted icon in front of the menu item title
        private void menuIconWithText(MenuItem r) {

            // Four leading spaces are added, and the ImageSpan replaces the first with the 60×60
            // icon, while the other three separate it from the text. For the title "Delete" the
            // string has 10 characters, the colour span covers 0–10 and the image span 0–1.
            Drawable drawable = r.getIcon();

            drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            drawable.setBounds(0, 0, 60 , 60);
            SpannableString sb = new SpannableString("    " + r.getTitle());
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Manager.getManager().getTema().getTexto());
            sb.setSpan(foregroundColorSpan, 0 , r.getTitle().length()+4, 0);
            sb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            r.setTitle(sb);

        }

    }

    /**
     * Asks for confirmation in the admin screen. Only the confirm click deletes the remote
     * document, without waiting for the result, and then removes the row at the position captured
     * when it was bound.
     */
    public void deleteItem(final String id, final int position) {
        final Context context = Manager.getManager().getAdminView();
        final PopupDialog popupDialog = new PopupDialog(context);
        popupDialog.showMessage(context.getString(R.string.delete), context.getString(R.string.ask_delete_list2), context.getDrawable(R.drawable.delete), context.getString(R.string.delete), context.getString(R.string.cancel));
        popupDialog.progressBar(false);
        popupDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(type == 0){
                    Manager.getManager().getDB().collection("admin").document(id).delete();
                    Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lista.remove(position);
                            notifyDataSetChanged();
                        }
                    });

                }else if(type == 1){
                    Manager.getManager().getDB().collection("premium").document(id).delete();
                    Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lista.remove(position);
                            notifyDataSetChanged();
                        }
                    });

                }

                popupDialog.close();
            }
        });
    }
}
