/*
 * RecyclerView adapter and name filter for Item entries, each shown as a card with a cover image,
 * name, year, chapter count and an admin-only edit and delete menu. Covers are fetched as bytes
 * from the storage service at the item's getF() path, written under the app's external files
 * folder in "images/", and decoded from that file on later binds. lista holds the rows on screen,
 * while listaFull is the unfiltered copy made in setLista, from which the filter rebuilds lista.
 * Mutators post their notifications through the AnimeDorama activity's UI thread. deleteItem
 * removes the database document, two storage objects and the row.
 */
package com.renravex.animedorama.objetos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.ui.EditItemAdmin;
import com.renravex.animedorama.ui.PopupDialog;
import com.renravex.animedorama.ui.ShowImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class List_ItemServer extends RecyclerView.Adapter<List_ItemServer.ViewHolder> implements Filterable {

    /**
     * Rows currently shown; the filter clears and refills this same object, so after setLista it
     * is the caller's own list that changes.
     */
    private ArrayList<Item> lista = new ArrayList<>();
    /**
     * Unfiltered source for the filter. Only setLista fills it, as a copy, and only deleteItem
     * shrinks it. Items added by add, or dropped by remove or removeAll, are not reflected here,
     * so a later filter works from the older contents.
     */
    private ArrayList<Item> listaFull = new ArrayList<>();

    public ArrayList<Item> getLista(){
        return lista;
    }

    /**
     * Appends to the shown list only; the list changes on the calling thread while the refresh is
     * posted to the UI thread.
     */
    public void add(Item item){
        lista.add(item);
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Notifying from position to the end makes the later rows rebind with their shifted positions,
     * which their click listeners capture.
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
     * Replaces the shown list with a fresh one instead of clearing it, so the list given earlier
     * to setLista keeps its items.
     */
    public void removeAll(){
        lista = new ArrayList<>();
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps the caller's list as the shown rows and takes a separate copy as the filter source, so
     * filtering never changes that copy.
     */
    public void setLista(ArrayList<Item> lista){
        this.lista = lista;
        listaFull = new ArrayList<>(lista);
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public List_ItemServer.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View rowView = inflater.inflate(R.layout.item_server, parent, false);
        return new ViewHolder(rowView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(List_ItemServer.ViewHolder holder, final int position) {
        try {

            // A transparent placeholder goes in first, so a recycled holder does not keep the
            // previous row's cover while this one loads.
            holder.img_item.setImageDrawable(Manager.getManager().getDrawable(R.drawable.transparente));

            if(Manager.getManager().getTema().isDark_mode()){
                holder.rowView.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
                holder.cv_item.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                holder.cv_item_foto.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
            }else{
                holder.rowView.setBackgroundColor(Color.WHITE);
                holder.cv_item.setCardBackgroundColor(Color.WHITE);
                holder.cv_item_foto.setCardBackgroundColor(Color.WHITE);
            }

            Drawable drawable = holder.card_toolbar.getOverflowIcon();
            if (drawable != null) {
                drawable = drawable.mutate();
                drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            }

            holder.txt_year.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_year.setText(Manager.getManager().getString(R.string.year)+": "+lista.get(position).getYear());

            holder.txt_title.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_title.setText(lista.get(position).getName()+"");

            // Items whose type is -3 hide the chapter line; every other type shows it.
            if(lista.get(position).getType() != -3){
                holder.txt_size_cap.setVisibility(View.VISIBLE);
                holder.txt_size_cap.setTextColor(Manager.getManager().getTema().getTexto());
                holder.txt_size_cap.setText(Manager.getManager().getString(R.string.chapters)+": "+lista.get(position).getCapitulos());
            }else{
                holder.txt_size_cap.setVisibility(View.GONE);
            }

            // The spinner shows and the add button hides until a cover is on screen; both switch
            // back in the same step that displays the cover.
            holder.circularProgressbar.setVisibility(View.VISIBLE);
            holder.circularProgressbar.getIndeterminateDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_IN);
            holder.img_item_add.getDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            holder.img_item_add.setVisibility(View.GONE);

            // The cache name joins the item name and the last '/'-separated segment of its storage
            // path: name "Foo" with path "covers/a.jpg" gives images/Foo_a.jpg. Two items with the
            // same name and last segment share one file.
            String[] segments = lista.get(position).getF().toString().split("/");
            String name_image = segments[segments.length-1];

            // Images are cached locally after the first download
            final File file = new File(Manager.getManager().getApplicationContext().getExternalFilesDir(null).getAbsolutePath(),"images/" + lista.get(position).getName() + "_" + name_image);

            // Creates the images folder on first use so the cache file can be created later.
            if(! file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }

            // The card remembers whose image it waits for, so a late download for a row it no
            // longer shows is dropped.
            holder.img_item.setTag(file);
            // No cached copy, so the bytes are fetched from storage at the item's path. Only
            // success is handled; on failure the spinner stays and the add button stays hidden.
            if(!file.exists()){
                // Upper bound handed to getBytes: 1024 × 1024 × 5 = 5,242,880 bytes.
                final long MAX_DOWNLOAD_BYTES = 1024 * 1024 * 5;
                Manager.getManager().getStorage().getReference(lista.get(position).getF().toString()).getBytes(MAX_DOWNLOAD_BYTES).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // File.equals compares paths, so a holder rebound to the same item still
                        // accepts the download.
                        if (!file.equals(holder.img_item.getTag())) return;
                        try{
                            // Writes the bytes to the cache file and then decodes from it, so
                            // later binds take the cached branch below.
                            file.createNewFile();

                            try (FileOutputStream fileOutputStream = new FileOutputStream(file.getPath())) {
                                fileOutputStream.write(bytes);
                            }

                            if (file.exists()){
                                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                holder.img_item.setImageBitmap(myBitmap);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            // A failed write or decode removes the partial file so the next bind
                            // downloads again, and Glide shows the bytes held in memory instead.
                            file.delete();
                            Glide.with(Manager.getManager().getAnimeDorama()).load(bytes).into(holder.img_item);
                        }

                        holder.circularProgressbar.setVisibility(View.GONE);
                        holder.img_item_add.setVisibility(View.VISIBLE);
                    }
                });
            }else{
                // Cached copy: decoded directly on the UI thread, with no download and no tag
                // check.
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.img_item.setImageBitmap(myBitmap);
                holder.circularProgressbar.setVisibility(View.GONE);
                holder.img_item_add.setVisibility(View.VISIBLE);
            }

            holder.img_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the image screen with the item's foto Uri as the "foto" extra, after
                    // clearing Manager's stored photo bytes.
                    Intent intent = new Intent(Manager.getManager().getAnimeDorama(), ShowImage.class);
                    intent.putExtra("foto", lista.get(position).getFoto());
                    Manager.getManager().setFoto_bytes(null);
                    Manager.getManager().getAnimeDorama().startActivity(intent);
                }
            });

            holder.img_item_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the cover drawable shown right now; this button only becomes visible
                    // after a cover has been displayed.
                    Manager.getManager().getSearchItem().addOptions(lista.get(position), holder.img_item.getDrawable());
                }
            });

            // Replaced on each bind; delete and edit both read the item at the position captured
            // here, and the listener returns false.
            holder.card_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()){
                        case R.id.m_item_delete:
                            deleteItem(position,lista.get(position).getId(),lista.get(position).getFoto(),lista.get(position).getF());
                            break;
                        case R.id.m_item_edit:
                            // Edit opens EditItemAdmin through the search screen's transition,
                            // passing the item id as "id".
                            Intent intent = new Intent(Manager.getManager().getSearchItem(), EditItemAdmin.class);
                            intent.putExtra("id", lista.get(position).getId());
                            Manager.getManager().getSearchItem().transition(intent);
                            break;
                    }
                    return false;
                }
            });

            // Edit and delete are visible only to admins; both branches set visibility because
            // holders are recycled between rows.
            if(Manager.getManager().isAdmin()){
                holder.card_toolbar.getMenu().findItem(R.id.m_item_delete).setVisible(true);
                holder.card_toolbar.getMenu().findItem(R.id.m_item_edit).setVisible(true);
            }else{
                holder.card_toolbar.getMenu().findItem(R.id.m_item_delete).setVisible(false);
                holder.card_toolbar.getMenu().findItem(R.id.m_item_edit).setVisible(false);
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
        private CardView cv_item, cv_item_foto;
        private ProgressBar circularProgressbar;
        private TextView txt_title, txt_size_cap, txt_year;
        private ImageView img_item, img_item_add;
        private Toolbar card_toolbar;

        /**
         * Finds the views once and inflates the menu here, so binding only toggles item visibility
         * instead of adding the items again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;

            cv_item = (CardView) rowView.findViewById(R.id.cv_item);
            cv_item_foto = (CardView) rowView.findViewById(R.id.cv_item_foto);
            circularProgressbar = (ProgressBar) rowView.findViewById(R.id.circularProgressbar);
            txt_title = (TextView) rowView.findViewById(R.id.txt_title);
            txt_size_cap = (TextView) rowView.findViewById(R.id.txt_size_cap);
            txt_year = (TextView) rowView.findViewById(R.id.txt_year);
            img_item = (ImageView) rowView.findViewById(R.id.img_item);
            img_item_add = (ImageView) rowView.findViewById(R.id.img_item_add);
            card_toolbar = rowView.findViewById(R.id.card_toolbar);

            setMenu();
        }

        public void setMenu(){

            // The popup theme follows dark mode when the holder is created; later theme changes do
            // not reach existing holders.
            if(Manager.getManager().getTema().isDark_mode()){
                card_toolbar.setPopupTheme(R.style.MenuItemBlack);
            }else{
                card_toolbar.setPopupTheme(R.style.MenuItemWhite);
            }

            card_toolbar.inflateMenu(R.menu.menu_item_server);

            for (int i = 0; i < card_toolbar.getMenu().size(); i++) {
                MenuItem item = card_toolbar.getMenu().getItem(i);
                menuIconWithText(item);
            }
        }

        // Shows the tinted icon in front of the menu item title
        private void menuIconWithText(MenuItem r) {

            // The ImageSpan replaces the first of four added spaces with the 60×60 icon, and the
            // colour span runs over the title length plus 4, which is the whole string. A title
            // "Edit" gives 8 characters, with the colour span at 0–8 and the icon at 0–1.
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
     * Confirmation runs in the search screen. The confirm click deletes the document in "items"
     * and the storage objects at foto and f, without waiting for any result, then drops the row
     * locally.
     */
    public void deleteItem(final int position, final String id, final Uri foto, final Uri f) {
        final Context context = Manager.getManager().getSearchItem();
        final PopupDialog popupDialog = new PopupDialog(context);
        popupDialog.showMessage(context.getString(R.string.delete), context.getString(R.string.ask_delete), context.getDrawable(R.drawable.delete), context.getString(R.string.yes), context.getString(R.string.no));
        popupDialog.progressBar(false);
        popupDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Manager.getManager().getDB().collection("items").document(id).delete();
                Manager.getManager().getStorage().getReference(foto.toString()).delete();
                Manager.getManager().getStorage().getReference(f.toString()).delete();

                Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The position was captured at bind time; if filtering changed the list
                        // since then, a different row may be removed. The unfiltered copy loses
                        // the item too, so a later filter does not bring it back.
                        listaFull.remove(lista.remove(position));
                        notifyDataSetChanged();
                    }
                });

                popupDialog.close();
            }
        });
    }

    @Override
    public Filter getFilter() {
        // Returns the single filter instance below, shared by every caller.
        return filtername;
    }

    /**
     * Matches by case-insensitive substring, comparing the trimmed, lowercased query with each
     * trimmed, lowercased name, and always scans listaFull; a null or empty query shows
     * everything. The query " Moon " becomes "moon" and keeps "Moonlight". As
     * android.widget.Filter defines, performFiltering runs on a worker thread and publishResults
     * on the UI thread.
     */
    private Filter filtername = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence filterWord) {
            List<Item> filteredList = new ArrayList<>();

            if(filterWord==null || filterWord.length()==0){
                filteredList.addAll(listaFull);
            }else{
                String filterPattern = filterWord.toString().toLowerCase().trim();

                for(Item item : listaFull){

                    if(item.getName().toLowerCase().trim().contains(filterPattern)){
                        filteredList.add(item);
                    }

                }

            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults result) {
            // Refills the shown list in place rather than replacing it, so references held through
            // getLista see the filtered rows.
            lista.clear();
            lista.addAll((List)result.values);
            notifyDataSetChanged();
        }
    };
}
