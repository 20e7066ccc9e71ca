/*
 * Builds the new-item form, fills the ten-star rating and the theme colours, and on save checks
 * the fields. It then uploads the picked picture in two sizes to Storage and merges the item into
 * the signed-in user's items collection. onCreate wires the views, calls update for the colours
 * and then calls loadData, which subclasses override to prefill the form. The fields item_load,
 * type, puntuation and foto carry state from loading and picking through to saveData and sendItem.
 * Each save finishes by refreshing the calling screens and going back.
 */
package com.renravex.animedorama.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.UploadTask;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.Item;
import com.renravex.animedorama.objetos.Tema;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/*
 * Descripcion: Crea un item en las listas del usuario (user/{uid}/items) con el formulario de
 * activity_edit_item. La seccion lo abre con "type" = su posicion, una lista con "type" = su valor,
 * "name" y "owner".
 */
public class AddItemActivity extends AppCompatActivity
{
    //tipo de item de cada posicion de la seccion: animes, doramas, series, peliculas, BLs
    private static final int[] SECTION_TYPES = {0, 1, -4, -3, 2};
    /**
     * Request code that onActivityResult matches to accept only the picture picker's result.
     */
    private final int READ_EXTERNAL_STORAGE = 1;

    protected FrameLayout datos;
    protected ProgressBar circularProgressbar;
    protected TextView lb_title;
    protected ImageView img_foto;
    /**
     * The ten star views, index 0 for one star through 9 for ten; setPuntuation redraws all of
     * them.
     */
    protected ImageView[] list = new ImageView[10];
    protected TextInputEditText txt_name, txt_year, txt_size_cap, txt_current_cap, txt_link;

    /**
     * puntuation is the rating from 1 to 10, written as "rating". type is the item type, written
     * as "type"; it also decides whether the chapter fields are shown and required.
     */
    protected int puntuation, type;
    //item que se edita, null para uno nuevo
    protected Item item_load;
    //imagen elegida en el dispositivo
    private Uri foto;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item);
        Manager.getManager().setAddItemActivity(this);

        datos = findViewById(R.id.datos);
        circularProgressbar = findViewById(R.id.circularProgressbar);
        lb_title = findViewById(R.id.lb_title);
        img_foto = findViewById(R.id.img_foto);
        txt_name = findViewById(R.id.txt_name);
        txt_year = findViewById(R.id.txt_year);
        txt_size_cap = findViewById(R.id.txt_size_cap);
        txt_current_cap = findViewById(R.id.txt_current_cap);
        txt_link = findViewById(R.id.txt_link);

        // Each star's listener uses its own final copy of the index, so star i sets a rating of i
        // + 1; the loop variable itself can't be captured.
        int[] stars = {R.id.img_star1, R.id.img_star2, R.id.img_star3, R.id.img_star4, R.id.img_star5,
                R.id.img_star6, R.id.img_star7, R.id.img_star8, R.id.img_star9, R.id.img_star10};
        for (int i = 0; i < 10; i++)
        {
            final int pos = i;
            list[i] = findViewById(stars[i]);
            list[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    setPuntuation(pos + 1);
                }
            });
        }
        // Starts at one star, so a new item has a rating from 1 to 10 even if no star is touched.
        setPuntuation(1);

        findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        findViewById(R.id.bt_add).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveData();
            }
        });
        findViewById(R.id.img_search).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //abro la interfaz para buscar una imagen en el dispositivo
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, READ_EXTERNAL_STORAGE);
            }
        });

        // update runs before loadData, so the form is coloured before it is shown.
        // EditItemActivity's override of loadData is reached from here.
        update();
        loadData();
    }

    /**
     * A section passes its position as "type"; a list passes its own value with its owner.
     */
    protected void loadData()
    {
        // With no "owner" extra the value is a section position and is mapped through
        // SECTION_TYPES. For example, position 2 becomes -4, and position 3 becomes -3, which
        // hides the chapter fields. A list's value is used as it is.
        type = getIntent().getIntExtra("type", 0);
        if (getIntent().getStringExtra("owner") == null)
        {
            type = SECTION_TYPES[type];
        }
        lb_title.setText(R.string.new_item);
        showForm();
    }

    //las peliculas no tienen capitulos
    protected void showForm()
    {
        // Type -3 hides both chapter cards; saveData uses the same test to skip checking and
        // writing the chapter counts.
        int chapters = type == -3 ? View.GONE : View.VISIBLE;
        findViewById(R.id.cv_size_cap).setVisibility(chapters);
        findViewById(R.id.cv_current_cap).setVisibility(chapters);
        datos.setVisibility(View.VISIBLE);
        circularProgressbar.setVisibility(View.GONE);
    }

    public void update()
    {
        Tema tema = Manager.getManager().getTema();
        getWindow().setStatusBarColor(tema.getPrincipal());
        getWindow().setNavigationBarColor(tema.getPrincipal());
        circularProgressbar.getIndeterminateDrawable().setColorFilter(tema.getBotones(), PorterDuff.Mode.SRC_IN);
        // In dark mode the background takes the theme's main colour, otherwise white; the cards
        // below follow the same rule with the secondary colour.
        datos.setBackgroundColor(tema.isDark_mode() ? tema.getPrincipal() : Color.WHITE);

        for (int id : new int[]{R.id.bt_add, R.id.bt_cancel})
        {
            Button button = findViewById(id);
            // mutate() gives each button its own drawable state, so the tint doesn't spread to
            // other views sharing that drawable.
            button.getBackground().mutate().setColorFilter(tema.getBotones(), PorterDuff.Mode.SRC_ATOP);
            button.setTextColor(tema.getTexto());
        }
        lb_title.setTextColor(tema.getTexto());
        ((TextView) findViewById(R.id.lb_puntuation)).setTextColor(tema.getTexto());
        for (int id : new int[]{R.id.img_search, R.id.img_foto, R.id.img_link})
        {
            ((ImageView) findViewById(id)).getDrawable().mutate().setColorFilter(tema.getBotones(), PorterDuff.Mode.SRC_ATOP);
        }
        for (int id : new int[]{R.id.field_name, R.id.field_year, R.id.field_size_cap, R.id.field_current_cap, R.id.field_link})
        {
            TextInputLayout field = findViewById(id);
            field.setHintTextColor(ColorStateList.valueOf(tema.getTexto()));
            field.setDefaultHintTextColor(ColorStateList.valueOf(tema.getTexto()));
        }
        for (TextInputEditText text : new TextInputEditText[]{txt_name, txt_year, txt_size_cap, txt_current_cap, txt_link})
        {
            text.setSupportBackgroundTintList(ColorStateList.valueOf(tema.getBotones()));
            text.setTextColor(tema.getTexto());
            text.setHintTextColor(tema.getTexto());
            text.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(tema.getBotones(), PorterDuff.Mode.SRC));
        }
        for (int id : new int[]{R.id.cv_item, R.id.cv_search, R.id.cv_puntuation, R.id.cv_name, R.id.cv_year,
                R.id.cv_size_cap, R.id.cv_current_cap, R.id.cv_link})
        {
            ((CardView) findViewById(id)).setCardBackgroundColor(tema.isDark_mode() ? tema.getSecundario() : Color.WHITE);
        }
    }

    public void setPuntuation(int value)
    {
        this.puntuation = value;
        for (int i = 0; i < 10; i++)
        {
            // A rating of 10 switches every star to the star2 animation. Below 10, the first value
            // stars animate star1 and the rest show the still star1_0000. For 3, stars 0 to 2
            // animate and 3 to 9 stay still.
            if (value == 10 || value - 1 >= i)
            {
                list[i].setImageDrawable(Manager.getManager().getDrawable(value == 10 ? R.drawable.star2 : R.drawable.star1));
                ((AnimationDrawable) list[i].getDrawable()).start();
            }
            else
            {
                list[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star1_0000));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data leaves foto and the shown picture unchanged.
        if (requestCode == READ_EXTERNAL_STORAGE && resultCode == RESULT_OK && data != null)
        {
            // Keeping the Uri in foto is what makes sendItem upload; the ImageView shows it, and
            // sendItem later reads its bitmap.
            foto = data.getData();
            img_foto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img_foto.setImageURI(foto);
        }
    }

    public void saveData()
    {
        try
        {
            String name = txt_name.getText().toString().trim();
            String year = txt_year.getText().toString().trim();
            // Movies (-3) carry no chapter counts, so those two fields are neither required nor
            // written.
            boolean chapters = type != -3;
            // Checks run in this order and only the first failing one is reported. A new item
            // needs a picked picture; an edited one may keep its stored picture.
            if (foto == null && item_load == null)
            {
                MensajeDialog(getString(R.string.select_image_error));
            }
            else if (name.length() == 0)
            {
                MensajeDialog(getString(R.string.write_name_error));
            }
            else if (year.length() == 0)
            {
                MensajeDialog(getString(R.string.write_year_error));
            }
            else if (chapters && txt_size_cap.getText().toString().trim().length() == 0)
            {
                MensajeDialog(getString(R.string.write_cap_error));
            }
            else if (chapters && txt_current_cap.getText().toString().trim().length() == 0)
            {
                MensajeDialog(getString(R.string.write_currentcap_error));
            }
            else
            {
                Map<String, Object> doc = new HashMap<>();
                doc.put("name", name);
                doc.put("year", year);
                doc.put("video", txt_link.getText().toString().trim());
                if (chapters)
                {
                    // parseInt throws on text that isn't a whole number, e.g. "12a", and the catch
                    // below turns that into the invalid-data message.
                    doc.put("cap", Integer.parseInt(txt_size_cap.getText().toString().trim()));
                    doc.put("current", Integer.parseInt(txt_current_cap.getText().toString().trim()));
                }
                doc.put("rating", puntuation);
                doc.put("type", type);
                // server is written as false only for a new item. An edit leaves the stored flag
                // as it is, because the document is merged, not replaced.
                if (item_load == null)
                {
                    doc.put("server", false);
                }
                sendItem(doc);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MensajeDialog(getString(R.string.invalid_data_error));
        }
    }

    /**
     * Uploads the chosen picture, small and full, as EditItemAdmin does, then writes the item.
     */
    private void sendItem(final Map<String, Object> doc)
    {
        // Needs a signed-in user; the items live under user/{uid}/items.
        final CollectionReference items = Manager.getManager().getDB().collection("user")
                .document(Manager.getManager().getmAuth().getCurrentUser().getUid()).collection("items");
        // A new item gets a fresh id from Firestore before anything is written, so the picture
        // path and the document share it.
        final String id = item_load == null ? items.document().getId() : item_load.getId();

        // The upload dialog has no buttons and stays up until saved or the upload failure closes
        // it.
        final PopupDialog dialog = new PopupDialog(this);
        dialog.showMessage(getString(R.string.server_uploading), doc.get("name").toString(),
                getDrawable(R.drawable.upload), "", "");
        dialog.buttonAccept(false);
        dialog.buttonCancel(false);
        ((AnimationDrawable) dialog.getIcon().getDrawable()).start();

        // Only an edit with no newly picked picture reaches this branch; the merge keeps the
        // stored foto and f keys.
        if (foto == null)
        {
            saved(items.document(id), doc, dialog);
            return;
        }

        //la foto anterior de un item propio se borra; la de uno subido la comparte la nube
        if (item_load != null && !item_load.isServer())
        {
            // Both deletions are issued without waiting for their result, before the new upload
            // starts.
            Manager.getManager().getStorage().getReference(item_load.getFoto().toString()).delete();
            Manager.getManager().getStorage().getReference(item_load.getF().toString()).delete();
        }

        // For id abc, name Naruto and a timestamp of 123, the full picture goes to
        // fotos_grandes/abc/Naruto/123.jpg and the small one to fotos_grandes/abc/Naruto/2123.jpg.
        String path = "fotos_grandes/" + id + "/" + doc.get("name") + "/";
        String file = System.currentTimeMillis() + ".jpg";
        doc.put("foto", path + file);
        doc.put("f", path + "2" + file);

        // Both uploads carry the uploader's email as custom metadata under "user".
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setCustomMetadata("user", Manager.getManager().getmAuth().getCurrentUser().getEmail()).build();
        Bitmap bitmap = ((BitmapDrawable) img_foto.getDrawable()).getBitmap();
        // The small copy is compressed at JPEG quality 15 and nothing waits for it. Only the
        // full-quality upload below decides between the failure message and saving the document.
        Manager.getManager().getStorage().getReference(path + "2" + file).putBytes(compress(bitmap, 15), metadata);
        Manager.getManager().getStorage().getReference(path + file).putBytes(compress(bitmap, 100), metadata)
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        dialog.close();
                        MensajeDialog(getString(R.string.send_fail));
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
                {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
                    {
                        saved(items.document(id), doc, dialog);
                    }
                });
    }

    /**
     * Encodes the bitmap to JPEG at the given quality, 0 to 100, in memory.
     */
    private static byte[] compress(Bitmap bitmap, int quality)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return baos.toByteArray();
    }

    //guarda el item y actualiza la pantalla que abrio el formulario
    private void saved(DocumentReference document, Map<String, Object> doc, PopupDialog dialog)
    {
        // The write is merged into any existing document and not awaited; the refresh and closing
        // happen right after it is issued.
        document.set(doc, SetOptions.merge());
        Manager.getManager().getAnimeDorama().setUpdate();
        // The special list screen may not exist, in which case only the main screen is refreshed.
        if (Manager.getManager().getList_itemsSpecial() != null)
        {
            Manager.getManager().getList_itemsSpecial().update();
        }
        dialog.close();
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.transition.left_out_out, R.transition.left_in_out);
        finishAfterTransition();
        // Hands the manager's current context back to the main screen whenever this form closes,
        // whether by cancel, save or a failed load.
        Manager.getManager().setContext(Manager.getManager().getAnimeDorama());
    }

    public void MensajeDialog(final String mensaje)
    {
        // Runs on the UI thread so Task callbacks can call it. The dialog shows only an accept
        // button, which closes it because no listener is set.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Context context = AddItemActivity.this;
                PopupDialog dialog = new PopupDialog(context);
                dialog.showMessage(context.getString(R.string.information), mensaje, context.getDrawable(R.drawable.info),
                        context.getString(R.string.accept), context.getString(R.string.no));
                dialog.progressBar(false);
                dialog.buttonCancel(false);
            }
        });
    }
}
