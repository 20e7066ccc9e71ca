/*
 * Binds a list of tracked series items to expandable, theme-colored cards in a RecyclerView and
 * connects each card's actions to Firestore and Firebase Storage. The mutator methods change the
 * backing list on the calling thread, then post the matching notify call to the UI thread through
 * the activity held by Manager. onBindViewHolder fills a recycled ViewHolder, caches the cover
 * image on external storage and wires the card toolbar to deleteItem, nextChapter, sendToServer,
 * editing and link copying. The delete, next-chapter and upload actions each ask for confirmation
 * through a PopupDialog, write to Firestore, and only then change the local list and refresh the
 * row.
 */
package com.renravex.animedorama.objetos;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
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

public class List_Item extends RecyclerView.Adapter<List_Item.ViewHolder> {
    /**
     * Backing list that every bind and click handler reads by position. setLista and removeAll
     * replace the reference rather than clearing it, so a list obtained earlier from getLista is
     * no longer the one being shown.
     */
    private ArrayList<Item> lista = new ArrayList<>();
    /**
     * Display mode. A value of -3 hides the chapter-count and current-chapter lines in
     * onBindViewHolder; the default of 0 shows them.
     */
    private int type = 0;

    /**
     * Returns the live list, not a copy. Changes made through it reach the cards only after some
     * notify call.
     */
    public ArrayList<Item> getLista() {
        return lista;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Appends at the end and redraws every row, because notifyDataSetChanged is posted rather than
     * an insert notification. The list change runs on the caller's thread; only the notification
     * moves to the UI thread.
     */
    public void add(Item item) {
        lista.add(item);
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes by index, so position must be in 0..size-1 or ArrayList throws before anything is
     * posted.
     */
    public void remove(int position) {
        lista.remove(position);
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyItemRemoved(position);
                // Rows from the removed index onward are rebound, so their click listeners, which
                // captured the position at bind time, pick up the shifted index.
                notifyItemRangeChanged(position, getItemCount());
            }
        });
    }

    public void removeAll() {
        // A fresh list is assigned instead of clearing the old one, which leaves any list
        // previously returned by getLista untouched.
        lista = new ArrayList<>();
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Adopts the caller's list by reference; later changes the caller makes to it appear only
     * after a notify.
     */
    public void setLista(ArrayList<Item> lista) {
        this.lista = lista;
        Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public List_Item.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the root gets its layout params.
        View view = layoutInflater.inflate(R.layout.item_adbl, parent, false);

        return new List_Item.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull List_Item.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        try {
            // Clears the cover left from the recycled row's previous item, so that item's image is
            // not shown while the new one loads.
            holder.img_item.setImageDrawable(Manager.getManager().getDrawable(R.drawable.transparente));

            //Colores de la tarjeta
            if (Manager.getManager().getTema().isDark_mode()) {
                holder.rowView.setBackgroundColor(Manager.getManager().getTema().getPrincipal());
                holder.cv_item.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
                holder.cv_title_espandible.setCardBackgroundColor(Manager.getManager().getTema().getPrincipal());
            } else {
                holder.rowView.setBackgroundColor(Color.WHITE);
                holder.cv_item.setCardBackgroundColor(Color.WHITE);
                holder.cv_title_espandible.setCardBackgroundColor(Color.WHITE);
            }

            //Menu
            final Drawable overflowIcon = holder.card_toolbar.getOverflowIcon();
            if (overflowIcon != null) {
                // mutate gives this toolbar its own drawable state, so the tint does not spread to
                // other views that use the same icon resource.
                overflowIcon.mutate();
                overflowIcon.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            }

            holder.txt_year.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_year.setText(Manager.getManager().getString(R.string.year) + ": " + lista.get(position).getYear());
            holder.txt_title.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_title.setText("" + lista.get(position).getName());
            holder.txt_title_main.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_title_main.setText("" + lista.get(position).getName());
            holder.txt_size_cap.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_size_cap.setText(Manager.getManager().getString(R.string.chapters) + ": " + lista.get(position).getCapitulos());
            holder.txt_current_cap.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_current_cap.setText(Manager.getManager().getString(R.string.current_chapter) + ": " + lista.get(position).getCurrent());

            // Status dot: green with no next-chapter entry when current equals the chapter count,
            // yellow when current is 0, red for anything in between. Example: with 12 chapters,
            // current 12 gives green, 0 gives yellow and 5 gives red. Every branch sets the menu
            // item explicitly because the holder and its menu are recycled.
            if (lista.get(position).getCapitulos() == lista.get(position).getCurrent()) {
                holder.img_finished.setImageDrawable(Manager.getManager().getDrawable(R.drawable.verde));
                holder.card_toolbar.getMenu().findItem(R.id.m_item_next).setVisible(false);
            } else {
                if (lista.get(position).getCurrent() == 0) {
                    holder.img_finished.setImageDrawable(Manager.getManager().getDrawable(R.drawable.amarillo));
                    holder.card_toolbar.getMenu().findItem(R.id.m_item_next).setVisible(true);
                } else {
                    holder.img_finished.setImageDrawable(Manager.getManager().getDrawable(R.drawable.rojo));
                    holder.card_toolbar.getMenu().findItem(R.id.m_item_next).setVisible(true);
                }
            }

            //Cargar foto
            holder.circularProgressbar.setVisibility(View.VISIBLE);
            holder.circularProgressbar.getIndeterminateDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_IN);
            // The cache name joins the item name and the last path segment of its storage path.
            // Example: name Foo and path covers/abc.jpg give images/Foo_abc.jpg under the app's
            // external files directory.
            final String[] s = lista.get(position).getF().toString().split("/");
            final String last = s[s.length - 1];
            final File file = new File(Manager.getManager().getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), "images/" + lista.get(position).getName() + "_" + last);
            // The directory has to exist before createNewFile runs in the download callback.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // The card remembers whose cover it waits for, so a late download for a row it no
            // longer shows is dropped.
            holder.img_item.setTag(file);
            if (!file.exists()) {
                // Downloads at most 1024*1024*5 = 5,242,880 bytes. A larger object makes the task
                // fail, so this success callback does not run.
                Manager.getManager().getStorage().getReference(lista.get(position).getF().toString()).getBytes(1024 * 1024 * 5).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        if (!file.equals(holder.img_item.getTag())) return;
                        try {

                            // The bytes go to disk first, so later binds of the same item take the
                            // cached branch below and make no network request.
                            file.createNewFile();
                            try (FileOutputStream fos = new FileOutputStream(file.getPath())) {
                                fos.write(bytes);
                            }
                            // The image is decoded back from the written file, so this view shows
                            // the same copy that later binds read.
                            if (file.exists()) {
                                Bitmap imagen = BitmapFactory.decodeFile(file.getAbsolutePath());
                                holder.img_item.setImageBitmap(imagen);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // When writing the cache file fails, the partial file is dropped and
                            // the downloaded bytes are loaded straight into the view with Glide,
                            // so the cover still appears without a cached copy.
                            file.delete();
                            Glide.with(Manager.getManager().getAnimeDorama()).load(bytes).into(holder.img_item);
                        }
                        holder.circularProgressbar.setVisibility(View.GONE);
                    }
                });
            } else {
                // Cached copy: decoded synchronously during bind, with no download.
                Bitmap imagen = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.img_item.setImageBitmap(imagen);
                holder.circularProgressbar.setVisibility(View.GONE);
            }

            holder.img_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full-size viewer with the item's foto URI as an extra. Manager's
                    // stored foto bytes are set to null before the launch.
                    Intent intent = new Intent(Manager.getManager().getAnimeDorama(), ShowImage.class);
                    intent.putExtra("foto", lista.get(position).getFoto());
                    Manager.getManager().setFoto_bytes(null);
                    Manager.getManager().getAnimeDorama().startActivity(intent);
                }
            });

            holder.txt_star.setTextColor(Manager.getManager().getTema().getTexto());
            holder.txt_star.setText("" + lista.get(position).getRaiting());
            // Draws the star row from the item's rating so it is ready when the card is expanded.
            setPuntuation(holder, lista.get(position).getRaiting());

            // The link icon and menu entry appear only when the video string is not empty. A null
            // video is not equal to "" and so also takes the visible branch.
            if (!"".equals(lista.get(position).getVideo())) {
                holder.card_toolbar.getMenu().findItem(R.id.m_item_link).setVisible(true);
                holder.img_link.setVisibility(View.VISIBLE);
                holder.img_link.getDrawable().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                holder.img_link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The player receives both the video value and the item type, so it can
                        // handle the link according to the item's kind.
                        Intent intent = new Intent(Manager.getManager().getAnimeDorama(), ShowVideo.class);
                        intent.putExtra("video", lista.get(position).getVideo());
                        intent.putExtra("type", lista.get(position).getType());
                        Manager.getManager().getAnimeDorama().startActivity(intent);
                    }
                });
            } else {
                holder.card_toolbar.getMenu().findItem(R.id.m_item_link).setVisible(false);
                holder.img_link.setVisibility(View.GONE);
            }

            // The expanded flag lives on the Item, not the holder, so a recycled card shows the
            // right layout for whichever item it is bound to.
            if (lista.get(position).isExpandido() == false) {
                holder.img_star.setVisibility(View.VISIBLE);
                holder.txt_star.setVisibility(View.VISIBLE);
                holder.txt_title_main.setVisibility(View.VISIBLE);
                holder.img_expand.setImageDrawable(Manager.getManager().getDrawable(R.drawable.flecha_desplegable1));
                holder.datos_expandidos.setVisibility(View.GONE);
            } else {
                holder.img_star.setVisibility(View.GONE);
                holder.txt_star.setVisibility(View.GONE);
                holder.txt_title_main.setVisibility(View.GONE);
                holder.img_expand.setImageDrawable(Manager.getManager().getDrawable(R.drawable.flecha_desplegable2));
                holder.datos_expandidos.setVisibility(View.VISIBLE);
            }

            // The tint is reapplied after each image change because setImageDrawable installs a
            // fresh, untinted drawable.
            holder.img_expand.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            holder.img_expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the item's flag and redraws this holder in place without notifying the
                    // adapter. Expanding also calls setPuntuation, so the stars that become
                    // visible get new, started animations.
                    lista.get(position).setExpandido(!lista.get(position).isExpandido());
                    Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lista.get(position).isExpandido() == false) {
                                holder.img_star.setVisibility(View.VISIBLE);
                                holder.txt_star.setVisibility(View.VISIBLE);
                                holder.txt_title_main.setVisibility(View.VISIBLE);
                                holder.img_expand.setImageDrawable(Manager.getManager().getDrawable(R.drawable.flecha_desplegable1));
                                holder.datos_expandidos.setVisibility(View.GONE);
                            } else {
                                holder.img_star.setVisibility(View.GONE);
                                holder.txt_star.setVisibility(View.GONE);
                                holder.txt_title_main.setVisibility(View.GONE);
                                holder.img_expand.setImageDrawable(Manager.getManager().getDrawable(R.drawable.flecha_desplegable2));
                                holder.datos_expandidos.setVisibility(View.VISIBLE);
                                setPuntuation(holder, lista.get(position).getRaiting());
                            }
                            holder.img_expand.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
                        }
                    });
                }
            });

            // The upload entry is shown only for items not yet marked as sent to the shared
            // collection.
            if (lista.get(position).isServer() == false) {
                holder.card_toolbar.getMenu().findItem(R.id.m_item_server).setVisible(true);
            } else {
                holder.card_toolbar.getMenu().findItem(R.id.m_item_server).setVisible(false);
            }

            holder.card_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Handlers use the position captured at this bind. Every branch falls through
                    // to return false, so the click is reported as not consumed.
                    switch (menuItem.getItemId()) {
                        case R.id.m_item_delete:
                            deleteItem(position, lista.get(position).getId(), lista.get(position).isServer(), lista.get(position).getFoto(), lista.get(position).getF());
                            break;
                        case R.id.m_item_next:
                            nextChapter(lista.get(position), position);
                            break;
                        case R.id.m_item_edit:
                            Intent intent = new Intent(Manager.getManager().getAnimeDorama(), EditItemActivity.class);
                            intent.putExtra("id", lista.get(position).getId());
                            // The edit screen receives only the item id, which it uses to find the
                            // item.
                            Manager.getManager().getAnimeDorama().transition(intent);
                            break;
                        case R.id.m_item_server:
                            sendToServer(lista.get(position), position);
                            break;
                        case R.id.m_item_link:
                            Manager.getManager().getAnimeDorama().copyDataLink(lista.get(position).getVideo(), lista.get(position).getType());
                            break;
                    }
                    return false;
                }
            });

            // The same type field applies to every row, so the chapter lines are hidden or shown
            // for the whole list at once.
            if (type == -3) {
                holder.txt_size_cap.setVisibility(View.GONE);
                holder.txt_current_cap.setVisibility(View.GONE);
            } else {
                holder.txt_size_cap.setVisibility(View.VISIBLE);
                holder.txt_current_cap.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the ten star views from a 0–10 rating. A rating of 10 gives ten star2 animations;
     * otherwise the first raiting views get star1 animations and the rest get star1_0000. Example:
     * 3 lights indexes 0–2 and leaves 3–9 empty; 0 or a negative value leaves all ten empty, and
     * values above 10 light all ten with star1. The casts require star1 and star2 to be animation
     * drawables.
     */
    public void setPuntuation(List_Item.ViewHolder holder, int raiting) {

        if (raiting == 10) {
            for (int i = 0; i < 10; i++) {
                holder.raiting[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star2));
                ((AnimationDrawable) holder.raiting[i].getDrawable()).start();
            }
        } else {
            for (int i = 0; i < 10; i++) {
                if ((raiting - 1) >= i) {
                    holder.raiting[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star1));
                    ((AnimationDrawable) holder.raiting[i].getDrawable()).start();
                }
                if ((raiting - 1) < i) {
                    holder.raiting[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star1_0000));
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return lista.size();
    }

    /**
     * Asks for confirmation and, on yes, deletes the item's document under the current user. Items
     * not yet shared also lose both storage objects at the foto and f paths. Shared items keep
     * those objects, which the global items document written by sendToServer also references.
     */
    public void deleteItem(final int position, final String id, final boolean server, final Uri foto, final Uri f) {
        final Context context = Manager.getManager().getAnimeDorama();
        final PopupDialog dialog = new PopupDialog(context);
        dialog.showMessage(context.getString(R.string.delete), context.getString(R.string.ask_delete), context.getDrawable(R.drawable.delete), context.getString(R.string.yes), context.getString(R.string.no));
        dialog.progressBar(false);
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (server == false) {
                    Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("items").document(id).delete();
                    Manager.getManager().getStorage().getReference(foto.toString()).delete();
                    Manager.getManager().getStorage().getReference(f.toString()).delete();
                } else {
                    Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("items").document(id).delete();
                }
                // The local row is removed whether or not the remote deletes succeed, because none
                // of the returned tasks is awaited. position is the index captured when the card
                // was bound.
                Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lista.remove(position);
                        notifyDataSetChanged();
                        // When the last item goes, the activity's setNew is called.
                        if (lista.size() == 0) {
                            Manager.getManager().getAnimeDorama().setNew();
                        }
                    }
                });
                dialog.close();
            }
        });
    }

    /**
     * Shares an item to the global items collection. This works only when the item has a video
     * link; without one, an information dialog is shown instead.
     */
    public void sendToServer(final Item item, final int position) {
        if (!"".equals(item.getVideo())) {
            final Context context = Manager.getManager().getAnimeDorama();
            final PopupDialog dialog = new PopupDialog(context);
            dialog.showMessage(context.getString(R.string.server_upload), context.getString(R.string.ask_send), context.getDrawable(R.drawable.send), context.getString(R.string.yes), context.getString(R.string.no));
            dialog.progressBar(false);
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Queries the shared items collection for an exact name match. A match
                            // from any owner blocks the upload.
                            Manager.getManager().getDB().collection("items").whereEqualTo("name", item.getName()).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    // If the query fails, nothing is shown and the item stays
                                    // unshared.
                                    if (task.isSuccessful()) {
                                        if (task.getResult().size() == 0) {
                                            DocumentReference newItem = Manager.getManager().getDB().collection("items").document();
                                            Map<String, Object> data = new HashMap<>();
                                            data.put("foto", item.getFoto().toString());
                                            data.put("f", item.getF().toString());
                                            data.put("name", item.getName());
                                            data.put("year", item.getYear());
                                            // For chaptered items, cap and current are both set to
                                            // the total, so the shared copy is stored as fully
                                            // watched whatever the user's own progress is. Items
                                            // of type -3 carry neither field.
                                            if (item.getType() != -3) {
                                                data.put("cap", item.getCapitulos());
                                                data.put("current", item.getCapitulos());
                                            }
                                            data.put("rating", item.getRaiting());
                                            data.put("video", item.getVideo());
                                            data.put("type", item.getType());
                                            data.put("server", true);
                                            data.put("owner", Manager.getManager().getmAuth().getCurrentUser().getUid());
                                            newItem.set(data, SetOptions.merge());

                                            Map<String, Object> data2 = new HashMap<>();
                                            data2.put("server", true);
                                            // Marks the user's own copy as shared, so the upload
                                            // entry stays hidden on later loads.
                                            Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("items").document(item.getId()).set(data2, SetOptions.merge());

                                            // The local flag is set before the UI refresh, so the
                                            // rebind triggered by notifyItemChanged hides the
                                            // upload entry.
                                            lista.get(position).setServer(true);
                                            Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyItemChanged(position);
                                                    Manager.getManager().getAnimeDorama().MensajeToast(Manager.getManager().getString(R.string.send_success));
                                                }
                                            });
                                        } else {
                                            Manager.getManager().getAnimeDorama().MensajeToast(Manager.getManager().getString(R.string.send_fail_exists));
                                        }
                                    }
                                }
                            });
                        }
                    }).start();
                    dialog.close();
                }
            });
        } else {
            // The information dialog has only an accept button; buttonCancel(false) hides the
            // cancel button.
            PopupDialog dialog = new PopupDialog(Manager.getManager().getAnimeDorama());
            dialog.showMessage(Manager.getManager().getString(R.string.server_upload), "El item debe tener un link de Youtube para subirlo al servidor.", Manager.getManager().getDrawable(R.drawable.send), Manager.getManager().getString(R.string.accept), "");
            dialog.buttonCancel(false);
            dialog.progressBar(false);
        }
    }

    /**
     * Confirms and then advances the watched count by one. The prompt replaces every ';' in the
     * ask_next_chapter text with the next number. Example: current 4 shows 5.
     */
    public void nextChapter(final Item item, final int position) {
        final Context context = Manager.getManager().getAnimeDorama();
        final PopupDialog dialog = new PopupDialog(context);
        dialog.showMessage(context.getString(R.string.next_chapter), context.getString(R.string.ask_next_chapter).replace(";", "" + (item.getCurrent() + 1)), context.getDrawable(R.drawable.enter), context.getString(R.string.yes), context.getString(R.string.no));
        dialog.progressBar(false);
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> data2 = new HashMap<>();
                data2.put("current", item.getCurrent() + 1);
                // Merges only the current field, leaving the rest of the user's item document as
                // it is.
                Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("items").document(item.getId()).set(data2, SetOptions.merge());

                // The only guard against going past the chapter total is the menu entry, which
                // onBindViewHolder hides once current equals the chapter count.
                lista.get(position).setCurrent(item.getCurrent() + 1);
                Manager.getManager().getAnimeDorama().runOnUiThread(new Runnable() {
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
     * Holds every view of one card, looked up once at creation. The raiting array maps
     * img_star1..img_star10 to indexes 0..9 in order for setPuntuation.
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
        private ImageView[] raiting;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rowView = itemView;
            cv_item = (CardView) itemView.findViewById(R.id.cv_item);
            circularProgressbar = (ProgressBar) itemView.findViewById(R.id.circularProgressbar);
            cv_title_espandible = (CardView) itemView.findViewById(R.id.cv_title_espandible);
            txt_title = (TextView) itemView.findViewById(R.id.txt_title);
            txt_size_cap = (TextView) itemView.findViewById(R.id.txt_size_cap);
            txt_current_cap = (TextView) itemView.findViewById(R.id.txt_current_cap);
            txt_star = (TextView) itemView.findViewById(R.id.txt_star);
            txt_title_main = (TextView) itemView.findViewById(R.id.txt_title_main);
            txt_year = (TextView) itemView.findViewById(R.id.txt_year);
            img_item = (ImageView) itemView.findViewById(R.id.img_item);
            img_link = (ImageView) itemView.findViewById(R.id.img_link);
            img_finished = (ImageView) itemView.findViewById(R.id.img_finished);
            img_star = (ImageView) itemView.findViewById(R.id.img_star);
            img_expand = (ImageView) itemView.findViewById(R.id.img_expand);
            img_star1 = (ImageView) itemView.findViewById(R.id.img_star1);
            img_star2 = (ImageView) itemView.findViewById(R.id.img_star2);
            img_star3 = (ImageView) itemView.findViewById(R.id.img_star3);
            img_star4 = (ImageView) itemView.findViewById(R.id.img_star4);
            img_star5 = (ImageView) itemView.findViewById(R.id.img_star5);
            img_star6 = (ImageView) itemView.findViewById(R.id.img_star6);
            img_star7 = (ImageView) itemView.findViewById(R.id.img_star7);
            img_star8 = (ImageView) itemView.findViewById(R.id.img_star8);
            img_star9 = (ImageView) itemView.findViewById(R.id.img_star9);
            img_star10 = (ImageView) itemView.findViewById(R.id.img_star10);
            card_toolbar = (Toolbar) itemView.findViewById(R.id.card_toolbar);
            datos_expandidos = (FrameLayout) itemView.findViewById(R.id.datos_expandidos);
            raiting = new ImageView[10];
            raiting[0] = img_star1;
            raiting[1] = img_star2;
            raiting[2] = img_star3;
            raiting[3] = img_star4;
            raiting[4] = img_star5;
            raiting[5] = img_star6;
            raiting[6] = img_star7;
            raiting[7] = img_star8;
            raiting[8] = img_star9;
            raiting[9] = img_star10;
            // The menu is built once per holder, so its popup theme and icon tints follow the
            // theme in effect when the holder was created, not at each bind.
            setMenu();
        }

        public void setMenu() {
            if (Manager.getManager().getTema().isDark_mode()) {
                card_toolbar.setPopupTheme(R.style.MenuItemBlack);
            } else {
                card_toolbar.setPopupTheme(R.style.MenuItemWhite);
            }
            // inflateMenu adds entries to the toolbar's existing menu, so calling setMenu a second
            // time would duplicate every entry.
            card_toolbar.inflateMenu(R.menu.menu_item);
            for (int i = 0; i < card_toolbar.getMenu().size(); i++) {
                menuIconWithText(card_toolbar.getMenu().getItem(i));
            }
        }

        /**
         * Puts the tinted icon inside the title text so the overflow popup shows icon and label
         * together. Four spaces are prepended, the first space is replaced by a 60x60-pixel
         * ImageSpan, and the whole string takes the theme text color. Example: the title Edit
         * becomes an 8-character string colored over 0..8, with the icon at 0..1.
         */
        private void menuIconWithText(MenuItem item) {
            Drawable drawable = item.getIcon();
            drawable.setColorFilter(Manager.getManager().getTema().getBotones(), PorterDuff.Mode.SRC_ATOP);
            drawable.setBounds(0, 0, 60, 60);
            SpannableString sb = new SpannableString("    " + item.getTitle());
            sb.setSpan(new ForegroundColorSpan(Manager.getManager().getTema().getTexto()), 0, item.getTitle().length() + 4, 0);
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(sb);
        }
    }
}
