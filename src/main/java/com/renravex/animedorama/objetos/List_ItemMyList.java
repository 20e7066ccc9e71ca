/*
 * Adapter that shows a user's list of items (name, year, chapter counts, rating, cover image,
 * optional video link) as themed cards in a RecyclerView. Each card has a collapsible detail area,
 * a row of ten stars and a toolbar menu. Every row is bound from the `lista` list; the mutators
 * change that list and then post the matching notify call to the UI thread of the screen returned
 * by `getList_itemsSpecial()`. Binding reads the cover image from a cache under the app's external
 * files directory and downloads it from Firebase Storage on a cache miss. Menu actions first ask
 * for confirmation in a PopupDialog; on confirm they write to Firestore under `user/<uid>/items`
 * or the shared `items` collection, then change `lista` and refresh the row. `setOwner` should run
 * before rows are bound, because `owner` decides which actions are shown.
 */
package com.renravex.animedorama.objetos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.ui.EditItemActivity;
import com.renravex.animedorama.ui.PopupDialog;
import com.renravex.animedorama.ui.ShowImage;
import com.renravex.animedorama.ui.ShowVideo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Row positions are indexes into `lista`. Listeners created during binding keep the position they
 * were bound with, so any change to the list has to be followed by a notify call that rebinds the
 * affected rows.
 */
public class List_ItemMyList extends RecyclerView.Adapter<List_ItemMyList.ViewHolder>{

    /**
     * The only data source for `getItemCount` and binding. `setLista` stores the caller's list
     * reference, so caller and adapter share one list.
     */
    private ArrayList<Item> lista = new ArrayList<>();
    /**
     * Stays false until `setOwner` sets it. When false, binding hides the delete, upload, next and
     * edit actions on every card.
     */
    private boolean owner;

    /**
     * True only when the given uid equals the uid of the currently signed-in Firebase user. It
     * needs a non-null uid and a signed-in user, because both are dereferenced here.
     */
    public void setOwner(String uid){
        owner = uid.equals(Manager.getManager().getmAuth().getCurrentUser().getUid());
    }

    /**
     * Returns the live list. Changes made through it are not announced to the RecyclerView until
     * some other notify call runs.
     */
    public ArrayList<Item> getLista() {
        return lista;
    }

    public void add(Item datoMensaje)
    {
        // Añade un nuevo item.
        lista.add(datoMensaje);
        // The list changes right away, but the refresh is posted to the UI thread. That makes
        // `add` callable from background callbacks, and the view catches up on the next UI pass.
        Manager.getManager().getList_itemsSpecial().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Notifica que la lista cambió.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * `pos` must be in 0..size-1, or `ArrayList.remove` throws before anything is posted.
     */
    public void remove(final int pos) {
        lista.remove(pos);
        Manager.getManager().getList_itemsSpecial().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyItemRemoved(pos);
                // Items after `pos` shift down by one. For example, removing index 1 from [A,B,C]
                // moves C from 2 to 1. This range notice rebinds those rows so their listeners
                // capture the new indexes.
                notifyItemRangeChanged(pos, getItemCount());
            }
        });
    }

    public void removeAll() {
        // Assigns a fresh list instead of clearing the old one, so a list handed in through
        // `setLista` or taken from `getLista` keeps its contents.
        lista = new ArrayList<>();
        Manager.getManager().getList_itemsSpecial().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Adopts the given list as is, without copying it, and posts a full refresh.
     */
    public void setLista(ArrayList<Item> lista) {
        this.lista = lista;
        Manager.getManager().getList_itemsSpecial().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public List_ItemMyList.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates `item_adbl` without attaching it; the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_adbl, parent, false);
        List_ItemMyList.ViewHolder viewHolder = new List_ItemMyList.ViewHolder(view);
        return viewHolder;
    }

    /**
     * The whole bind sits in one try block. Any exception is printed and the row stays partly
     * bound, keeping whatever the earlier steps had already set.
     */
    @Override
    public void onBindViewHolder(final List_ItemMyList.ViewHolder holder, final int position) {

        try{

            //Coloreando elementos
            holder.img_item.setImageDrawable(Manager.getManager().getDrawable(R.drawable.transparente));
            // Both branches set all three backgrounds, so a recycled card never keeps the colours
            // of the row it showed before.
            if(Manager.getManager().getTema().isDark_mode()){
                holder.rowView.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
                holder.cv_item.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                holder.cv_title_espandible.setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());
            }else{
                holder.rowView.setBackgroundColor(Color.WHITE);
                holder.cv_item.setCardBackgroundColor(Color.WHITE);
                holder.cv_title_espandible.setCardBackgroundColor(Color.WHITE);
            }

            // `mutate` gives this toolbar its own copy of the overflow icon, so the tint does not
            // spread to other views that share the same drawable state.
            Drawable drawable = holder.card_toolbar.getOverflowIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            }
            holder.txt_year.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_year.setText(Manager.getManager().getString(R.string.year)+": "+lista.get(position).getYear());
            holder.txt_title.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_title.setText(lista.get(position).getName()+"");
            holder.txt_title_main.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_title_main.setText(lista.get(position).getName()+"");
            holder.txt_size_cap.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_size_cap.setText(Manager.getManager().getString(R.string.chapters)+": "+lista.get(position).getCapitulos());
            holder.txt_current_cap.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_current_cap.setText(Manager.getManager().getString(R.string.current_chapter)+": "+lista.get(position).getCurrent());
            // Picks the status dot. If current equals the chapter count, the item is finished:
            // green dot, "next" hidden. If current is 0: yellow dot. Otherwise: red dot. For
            // example, with 12 chapters, current 12 gives green, current 0 gives yellow and
            // current 5 gives red. With 0 chapters and current 0 the first test wins, so the
            // result is green.
            if(lista.get(position).getCapitulos() == lista.get(position).getCurrent()){
                holder.img_finished.setImageDrawable(Manager.getManager().getDrawable(R.drawable.verde));
                holder.card_toolbar.getMenu().findItem(R.id.m_item_next).setVisible(false);
            }else if(lista.get(position).getCurrent() == 0){
                holder.img_finished.setImageDrawable(Manager.getManager().getDrawable(R.drawable.amarillo));
                holder.card_toolbar.getMenu().findItem(R.id.m_item_next).setVisible(true);
            }else{
                holder.img_finished.setImageDrawable(Manager.getManager().getDrawable(R.drawable.rojo));
                holder.card_toolbar.getMenu().findItem(R.id.m_item_next).setVisible(true);
            }
            // The spinner stays visible until a bitmap is set, either right away from the cache or
            // later in the download callback.
            holder.circularProgressbar.setVisibility(View.VISIBLE);
            holder.circularProgressbar.getIndeterminateDrawable().setColorFilter( Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_IN);
            //Para evitar multiples iguales
            String [] nombreImagen = lista.get(position).getF().toString().split("/");
            nombreImagen = nombreImagen[nombreImagen.length-1].split("/");

            //Para buscar o crear el directorio
            File file = new File(Manager.getManager().getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "images/"+lista.get(position).getName()+"_"+nombreImagen[0]);
            // The cache file is named `images/<name>_<segment>`; item "Naruto" with segment
            // "abc.jpg" gives `images/Naruto_abc.jpg`. The parent directory is created on first
            // use, because `FileOutputStream` cannot create missing directories.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            // The card remembers whose image it waits for, so a late download for a row it no
            // longer shows is dropped.
            holder.img_item.setTag(file);
            //Descarga la imagen si no está guardada localmente
            if (!file.exists()) {
                // Fetches at most 1024*1024*5 = 5,242,880 bytes from Firebase Storage. Only the
                // success listener is registered, so only a successful download updates the card.
                Manager.getManager().getStorage().getReference(lista.get(position).getF().toString()).getBytes(1024 * 1024 * 5).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        if (!file.equals(holder.img_item.getTag())) return;
                        try{
                            // The bytes are written to the cache first and then decoded from that
                            // file, so the bitmap shown now matches what later binds will read
                            // from disk.
                            file.createNewFile();
                            try (FileOutputStream fos = new FileOutputStream(file.getPath())) {
                                fos.write(bytes);
                            }
                            if(file.exists()){
                                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                holder.img_item.setImageBitmap(myBitmap);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            file.delete();
                            Glide.with(Manager.getManager().getAnimeDorama()).load(bytes).into(holder.img_item);
                        }
                        // Runs on both the success and the error path of the write.
                        holder.circularProgressbar.setVisibility(View.GONE);
                    }
                });
            }else{
                // Cache hit: the file is decoded right here during binding, with no network call.
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.img_item.setImageBitmap(myBitmap);
                holder.circularProgressbar.setVisibility(View.GONE);
            }
            holder.img_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the full image viewer with the item's `foto` value, a different field
                    // from the `f` path the card's picture came from. Manager's shared
                    // `foto_bytes` is reset to null before launching.
                    Intent intent = new Intent(Manager.getManager().getList_itemsSpecial(), ShowImage.class);
                    intent.putExtra("foto", lista.get(position).getFoto());
                    Manager.getManager().setFoto_bytes(null);
                    Manager.getManager().getList_itemsSpecial().startActivity(intent);
                }
            });
            holder.txt_star.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_star.setText(lista.get(position).getRaiting()+"");
            setPuntuation(holder, lista.get(position).getRaiting());

            // The link is hidden only when the video is exactly the empty string.
            // `"".equals(null)` is false, so a null video still shows the link icon and menu
            // entry.
            if(!"".equals(lista.get(position).getVideo())) {
                holder.card_toolbar.getMenu().findItem(R.id.m_item_link).setVisible(true);
                holder.img_link.setVisibility(View.VISIBLE);
                holder.img_link.getDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                holder.img_link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Manager.getManager().getList_itemsSpecial(), ShowVideo.class);
                        // Passes both the video value and its type to ShowVideo.
                        intent.putExtra("video", lista.get(position).getVideo());
                        intent.putExtra("type", lista.get(position).getType());
                        Manager.getManager().getList_itemsSpecial().startActivity(intent);
                    }
                });
            }else{
                holder.card_toolbar.getMenu().findItem(R.id.m_item_link).setVisible(false);
                holder.img_link.setVisibility(View.GONE);
            }

            // The expanded flag lives on the Item, not the holder, so a row keeps its open or
            // closed state when its view is recycled. Expanded shows the detail area and hides the
            // collapsed star, score and title.
            if(!lista.get(position).isExpandido()){
                holder.img_star.setVisibility(View.VISIBLE);
                holder.txt_star.setVisibility(View.VISIBLE);
                holder.txt_title_main.setVisibility(View.VISIBLE);
                holder.img_expand.setImageDrawable(Manager.getManager().getDrawable(R.drawable.flecha_desplegable1));
                holder.datos_expandidos.setVisibility(View.GONE);
            }else{
                holder.img_star.setVisibility(View.GONE);
                holder.txt_star.setVisibility(View.GONE);
                holder.txt_title_main.setVisibility(View.GONE);
                holder.img_expand.setImageDrawable(Manager.getManager().getDrawable(R.drawable.flecha_desplegable2));
                holder.datos_expandidos.setVisibility(View.VISIBLE);
            }
            // `mutate` keeps the tint from spreading to other views that use the same arrow
            // drawable.
            holder.img_expand.getDrawable().mutate().setColorFilter( Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            holder.img_expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag in the model, then applies the same visibility rules binding
                    // uses. Expanding also reruns `setPuntuation`, which restarts the star
                    // animations in the area that just became visible.
                    lista.get(position).setExpandido(!lista.get(position).isExpandido());

                    Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!lista.get(position).isExpandido()){
                                holder.img_star.setVisibility(View.VISIBLE);
                                holder.txt_star.setVisibility(View.VISIBLE);
                                holder.txt_title_main.setVisibility(View.VISIBLE);
                                holder.img_expand.setImageDrawable(Manager.getManager().getDrawable(R.drawable.flecha_desplegable1));
                                holder.datos_expandidos.setVisibility(View.GONE);
                            }else{
                                holder.img_star.setVisibility(View.GONE);
                                holder.txt_star.setVisibility(View.GONE);
                                holder.txt_title_main.setVisibility(View.GONE);
                                holder.img_expand.setImageDrawable(Manager.getManager().getDrawable(R.drawable.flecha_desplegable2));
                                holder.datos_expandidos.setVisibility(View.VISIBLE);
                                setPuntuation(holder, lista.get(position).getRaiting());
                            }
                            holder.img_expand.getDrawable().mutate().setColorFilter( Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                        }
                    });
                }
            });
            // The upload entry stays hidden once an item has been sent to the shared collection.
            if(lista.get(position).isServer()){
                holder.card_toolbar.getMenu().findItem(R.id.m_item_server).setVisible(false);
            }else{
                holder.card_toolbar.getMenu().findItem(R.id.m_item_server).setVisible(true);
            }
            // Each case reads `lista.get(position)` when it is clicked, using the position
            // captured at bind time. The method returns false.
            holder.card_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()){
                        case R.id.m_item_link:
                            // Delegates copying the video link and its type to the screen.
                            Manager.getManager().getList_itemsSpecial().copyDataLink(lista.get(position).getVideo(), lista.get(position).getType());
                            break;
                        case R.id.m_item_edit:
                            Intent intent = new Intent(Manager.getManager().getAnimeDorama(), EditItemActivity.class);
                            intent.putExtra("id",lista.get(position).getId());
                            // Only the item id travels to the edit screen. The screen's
                            // `transition` method starts it.
                            Manager.getManager().getList_itemsSpecial().transition(intent);
                            break;
                        case R.id.m_item_server:
                            sendToServer(lista.get(position), position);
                            break;
                        case R.id.m_item_delete:
                            // Passes the server flag and both storage URIs so `deleteItem` can
                            // decide whether the stored files may be removed.
                            deleteItem(position, lista.get(position).getId(), lista.get(position).isServer(),lista.get(position).getFoto(),lista.get(position).getF());
                            break;
                        case R.id.m_item_next:
                            nextChapter(lista.get(position), position);
                            break;
                    }
                    return false;
                }
            });

            // Viewers who are not the owner lose the four actions that change data. The link entry
            // keeps the state set by the video check above.
            if(!owner){
                holder.card_toolbar.getMenu().findItem(R.id.m_item_delete).setVisible(false);
                holder.card_toolbar.getMenu().findItem(R.id.m_item_server).setVisible(false);
                holder.card_toolbar.getMenu().findItem(R.id.m_item_next).setVisible(false);
                holder.card_toolbar.getMenu().findItem(R.id.m_item_edit).setVisible(false);
            }else{
                // Owners keep what the state checks above set for next and upload: no next for a
                // finished item, no upload for one already on the server.
                holder.card_toolbar.getMenu().findItem(R.id.m_item_delete).setVisible(true);
                holder.card_toolbar.getMenu().findItem(R.id.m_item_edit).setVisible(true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Pone la valoracion de la puntuacion
    public void setPuntuation(List_ItemMyList.ViewHolder holder, int raiting){
        // A rating of 10 fills all ten stars with the animated `star2`. Otherwise the first
        // `raiting` stars get the animated `star1` and the rest get the static `star1_0000`. For
        // example, rating 3: i=0..2 satisfy 2>=i and are filled, i=3..9 stay empty. Ratings of 0
        // or less leave every star empty. The casts expect `star1` and `star2` to be animation
        // drawables.
        if(raiting == 10){
            //Pone las 10 estrellas
            for(int i=0; i<10; i++){
                holder.raiting[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star2));
                ((AnimationDrawable) holder.raiting[i].getDrawable()).start();
            }
        }else{
            for(int i=0; i<10; i++){
                // The two tests are complements, so each of the ten stars gets exactly one of the
                // two images.
                if((raiting-1) >= i){
                    holder.raiting[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star1));
                    ((AnimationDrawable) holder.raiting[i].getDrawable()).start();
                }
                if((raiting-1) < i){
                    holder.raiting[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star1_0000));
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        // Counts the list the adapter currently holds, which `removeAll` and `setLista` can
        // replace.
        return lista.size();
    }

    /**
     * Shows a yes/no dialog and acts only on confirmation. The Firestore record under the user's
     * items is always deleted. The stored `foto` and `f` files are deleted only for items never
     * sent to the server, because `sendToServer` copies those same paths into the shared entry,
     * which still needs them.
     */
    public void deleteItem(final int position,final String id,final boolean server, final Uri foto, final Uri f)
    {
        Context context = Manager.getManager().getList_itemsSpecial();
        PopupDialog dialog = new PopupDialog(context);
        dialog.showMessage(context.getString(R.string.delete),
                context.getString(R.string.ask_delete),
                context.getDrawable(R.drawable.delete),
                context.getString(R.string.yes),
                context.getString(R.string.no)
        );
        dialog.progressBar(false);
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // The deletes are started without waiting for their result, and the local list is
                 // updated immediately after.
                 if (!server)
                 {
                     //Se borra el registro y las fotos propias
                     Manager.getManager().getDB().collection("user")
                             .document(Manager.getManager().getmAuth().getCurrentUser().getUid())
                             .collection("items").document(id).delete();
                     Manager.getManager().getStorage().getReference(foto.toString()).delete();
                     Manager.getManager().getStorage().getReference(f.toString()).delete();
                 }else{
                     //Solo se borra el registro del usuario
                     Manager.getManager().getDB().collection("user")
                             .document(Manager.getManager().getmAuth().getCurrentUser().getUid())
                             .collection("items").document(id).delete();
                 }
                Manager.getManager().getList_itemsSpecial().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes by the position captured when the menu was bound and then
                        // refreshes every row. When the list becomes empty, the screen's `update`
                        // is called.
                        lista.remove(position);
                        notifyDataSetChanged();
                        if(lista.size() == 0){
                            Manager.getManager().getList_itemsSpecial().update();
                        }
                    }
                });
                dialog.close();
            }
        });
    }

    /**
     * Uploading needs a non-empty video link. Without one, the else branch shows an information
     * dialog with a single accept button instead of the confirmation.
     */
    public void sendToServer(final Item item, final int position){
        if(!"".equals(item.getVideo())){
            Context context = Manager.getManager().getList_itemsSpecial();
            PopupDialog dialog = new PopupDialog(context);
            dialog.showMessage(context.getString(R.string.server_upload),
                    context.getString(R.string.ask_send),
                    context.getDrawable(R.drawable.send),
                    context.getString(R.string.yes),
                    context.getString(R.string.no)
            );
            dialog.progressBar(false);
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Se verifica o se crea en server
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Checks the shared collection for an entry with exactly the same
                            // name; the comparison is case-sensitive. The upload goes ahead only
                            // when there is none.
                            Manager.getManager().getDB().collection("items")
                                    .whereEqualTo("name", item.getName())
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(Task<QuerySnapshot> task) {
                                            if (task.isSuccessful()) {
                                                if(task.getResult().size() == 0){
                                                    // `document()` with no argument gives the new shared
                                                    // entry an automatic id.
                                                    final DocumentReference jerarquia = Manager.getManager().getDB().collection("items").document();
                                                    Map<String, Object> newAnime = new HashMap<>();
                                                    newAnime.put("foto", item.getFoto().toString());
                                                    newAnime.put("f", item.getF().toString());
                                                    newAnime.put("name", item.getName());
                                                    newAnime.put("year", item.getYear());
                                                    newAnime.put("cap", item.getCapitulos());
                                                    // The shared entry stores the full chapter count as
                                                    // `current`, not the user's own progress.
                                                    newAnime.put("current", item.getCapitulos());
                                                    newAnime.put("rating",  item.getRaiting());
                                                    newAnime.put("video", item.getVideo());
                                                    // The shared entry always gets type 4, whatever type
                                                    // the local item has.
                                                    newAnime.put("type", 4);
                                                    newAnime.put("server", true);
                                                    jerarquia.set(newAnime, SetOptions.merge());

                                                    //Se pone al item local que se subio por lo tanto se puede compartir
                                                    Map<String, Object> map = new HashMap<>();
                                                    map.put("server", true);
                                                    // Merging changes only the `server` field of the
                                                    // user's own record and keeps its other fields.
                                                    Manager.getManager().getDB().collection("user")
                                                            .document(Manager.getManager().getmAuth().getCurrentUser().getUid())
                                                            .collection("items").document(item.getId()).set(map, SetOptions.merge());

                                                    // Setting the local flag before the row refresh
                                                    // means the rebind hides the upload entry.
                                                    lista.get(position).setServer(true);

                                                    Manager.getManager().getList_itemsSpecial().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            notifyItemChanged(position);
                                                            Manager.getManager().getList_itemsSpecial().MensajeToast(Manager.getManager().getString(R.string.send_success));
                                                        }
                                                    });
                                                }else{
                                                    // An entry with that name already exists, so nothing
                                                    // is written and the local item stays unchanged. A
                                                    // failed query produces neither toast.
                                                    Manager.getManager().getList_itemsSpecial().MensajeToast(Manager.getManager().getString(R.string.send_fail_exists));
                                                }
                                            }
                                        }
                                    });
                        }
                    }).start();
                    dialog.close();
                }
            });
        }else{
            // Informational only. `buttonCancel(false)` leaves a single accept button, and no
            // click listener is attached.
            PopupDialog dialog = new PopupDialog(Manager.getManager().getList_itemsSpecial());
            dialog.showMessage(Manager.getManager().getString(R.string.server_upload),
                    "El item debe tener un link de Youtube para subirlo al servidor.",
                    Manager.getManager().getDrawable(R.drawable.send),
                    Manager.getManager().getString(R.string.accept),
                    ""
            );
            dialog.buttonCancel(false);
            dialog.progressBar(false);
        }
    }

    /**
     * The prompt puts the next chapter number in place of each ";" in the `ask_next_chapter` text;
     * for example, current 4 shows 5. On confirm, current+1 is merged into the user's record and
     * into the local item, and the row is rebound. That rebind is what hides "next" once the item
     * is finished.
     */
    public void nextChapter(final Item item, final int position){
        Context context = Manager.getManager().getList_itemsSpecial();
        PopupDialog dialog = new PopupDialog(context);
        dialog.showMessage(context.getString(R.string.next_chapter),
                context.getString(R.string.ask_next_chapter).replace(";", ""+(item.getCurrent()+1)),
                context.getDrawable(R.drawable.enter),
                context.getString(R.string.yes),
                context.getString(R.string.no)
        );
        dialog.progressBar(false);
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only `current` is sent, and the merge leaves the record's other fields as they
                // are.
                Map<String, Object> map = new HashMap<>();
                map.put("current", item.getCurrent()+1);
                Manager.getManager().getDB().collection("user")
                        .document(Manager.getManager().getmAuth().getCurrentUser().getUid())
                        .collection("items")
                        .document(item.getId()).set(map, SetOptions.merge());

                //Para que actualice el current
                lista.get(position).setCurrent(item.getCurrent()+1);
                Manager.getManager().getList_itemsSpecial().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(position);
                    }
                });
                dialog.close();
            }
        });
    }

    /**
     * Holds the lookups for one card so `onBindViewHolder` avoids repeated `findViewById` calls.
     * The toolbar menu is built once here, and binding only toggles the visibility of its entries.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private CardView cv_item;
        private ProgressBar circularProgressbar;
        private CardView cv_title_espandible;
        private TextView txt_title;
        private TextView txt_size_cap;
        private TextView txt_current_cap;
        private TextView txt_star;
        private TextView txt_title_main;
        private TextView txt_year;
        private ImageView img_item;
        private ImageView img_link;
        private ImageView img_finished;
        private ImageView img_star;
        private ImageView img_expand;
        private ImageView img_star1;
        private ImageView img_star2;
        private ImageView img_star3;
        private ImageView img_star4;
        private ImageView img_star5;
        private ImageView img_star6;
        private ImageView img_star7;
        private ImageView img_star8;
        private ImageView img_star9;
        private ImageView img_star10;
        private Toolbar card_toolbar;
        private FrameLayout datos_expandidos;
        /**
         * Ordered star1..star10, so index i holds star i+1. This is the order `setPuntuation`
         * fills in.
         */
        private ImageView[] raiting;

        public ViewHolder(View view) {
            super(view);
            rowView= view;
            cv_item = (CardView) view.findViewById(R.id.cv_item);
            circularProgressbar= (ProgressBar) view.findViewById(R.id.circularProgressbar);
            cv_title_espandible= (CardView) view.findViewById(R.id.cv_title_espandible);
            txt_title = (TextView) view.findViewById(R.id.txt_title);
            txt_size_cap= (TextView) view.findViewById(R.id.txt_size_cap);
            txt_current_cap= (TextView) view.findViewById(R.id.txt_current_cap);
            txt_star= (TextView) view.findViewById(R.id.txt_star);
            txt_title_main= (TextView) view.findViewById(R.id.txt_title_main);
            txt_year = (TextView) view.findViewById(R.id.txt_year);
            img_item = (ImageView) view.findViewById(R.id.img_item);
            img_link= (ImageView) view.findViewById(R.id.img_link);
            img_finished= (ImageView) view.findViewById(R.id.img_finished);
            img_star = (ImageView) view.findViewById(R.id.img_star);
            img_expand= (ImageView) view.findViewById(R.id.img_expand);
            img_star1= (ImageView) view.findViewById(R.id.img_star1);
            img_star2= (ImageView) view.findViewById(R.id.img_star2);
            img_star3= (ImageView) view.findViewById(R.id.img_star3);
            img_star4= (ImageView) view.findViewById(R.id.img_star4);
            img_star5= (ImageView) view.findViewById(R.id.img_star5);
            img_star6= (ImageView) view.findViewById(R.id.img_star6);
            img_star7= (ImageView) view.findViewById(R.id.img_star7);
            img_star8= (ImageView) view.findViewById(R.id.img_star8);
            img_star9= (ImageView) view.findViewById(R.id.img_star9);
            img_star10= (ImageView) view.findViewById(R.id.img_star10);
            card_toolbar= (Toolbar) view.findViewById(R.id.card_toolbar);
            datos_expandidos= (FrameLayout) view.findViewById(R.id.datos_expandidos);
            // Always exactly ten slots, matching the fixed loop bound in `setPuntuation`.
            raiting = new ImageView[10];
            raiting[0]=img_star1;
            raiting[1]=img_star2;
            raiting[2]=img_star3;
            raiting[3]=img_star4;
            raiting[4]=img_star5;
            raiting[5]=img_star6;
            raiting[6]=img_star7;
            raiting[7]=img_star8;
            raiting[8]=img_star9;
            raiting[9]=img_star10;
            // The menu is themed and inflated once per holder. A theme change after a holder
            // exists reaches its popup only when new holders are created.
            setMenu();
        }

        public void setMenu(){
            if(Manager.getManager().getTema().isDark_mode()){
                card_toolbar.setPopupTheme(R.style.MenuItemBlack);
            }else{
                card_toolbar.setPopupTheme(R.style.MenuItemWhite);
            }
            // Every entry in `menu_item` goes through `menuIconWithText`, so each one needs an
            // icon.
            card_toolbar.inflateMenu(R.menu.menu_item);
            for(int i=0; i<card_toolbar.getMenu().size(); i++){
                menuIconWithText(card_toolbar.getMenu().getItem(i));
            }
        }

        /**
         * Draws each menu entry's icon inside its title text, because the popup shows titles only.
         * The title becomes four spaces plus the title. The colour span covers title length + 4
         * characters, the whole string. The icon image span replaces the first space (0..1). For
         * example, "Edit" becomes 8 characters, coloured from 0 to 8, with the icon at 0.
         */
        private void menuIconWithText(MenuItem r) {
            Drawable save = r.getIcon();
            save.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            // `ImageSpan` uses the drawable's bounds for its size, so they are set to 60x60 pixels
            // before the span is built.
            save.setBounds(0,0,60,60);
            SpannableString sb = new SpannableString("    " + r.getTitle());
            ForegroundColorSpan foregroundColorSpan= new ForegroundColorSpan(Manager.getManager().getTema().getTexto());
            sb.setSpan(foregroundColorSpan, 0, r.getTitle().length()+4, 0);
            ImageSpan imageSpan = new ImageSpan(save, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            r.setTitle(sb);
        }
    }
}
