/*
 * Reuses the add form and replaces only its loading step. It hides the form behind the spinner,
 * reads the item's document, and fills item_load, type, the rating and the text fields. It then
 * requests the small picture and shows the form. Because item_load is set and foto stays null
 * until a new picture is picked, saving skips the picture check; without a new picture it writes
 * only the merged fields.
 */
package com.renravex.animedorama.ui;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.Item;

/*
 * Descripcion: Edita un item del usuario (user/{uid}/items/{id}, extra "id") con el formulario de
 * AddItemActivity; al guardar se mezclan los cambios con el documento.
 */
public class EditItemActivity extends AddItemActivity
{
    @Override
    protected void loadData()
    {
        datos.setVisibility(View.GONE);
        circularProgressbar.setVisibility(View.VISIBLE);
        Manager.getManager().getDB().collection("user").document(Manager.getManager().getmAuth().getCurrentUser().getUid())
                .collection("items").document(getIntent().getStringExtra("id")).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
                {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task)
                    {
                        // A failed read or a missing document closes the form instead of showing
                        // an empty one.
                        if (!task.isSuccessful() || !task.getResult().exists())
                        {
                            onBackPressed();
                            return;
                        }
                        DocumentSnapshot document = task.getResult();
                        item_load = new Item(document.getId());
                        item_load.setFoto(Uri.parse(document.get("foto").toString()));
                        item_load.setF(Uri.parse(document.get("f").toString()));
                        // item_load keeps the stored picture paths and the server flag, so a new
                        // picture can replace the old files and, for the user's own items, delete
                        // them.
                        item_load.setServer(document.getBoolean("server"));
                        type = Integer.parseInt(document.get("type").toString());

                        // Types 0, 1 and 2 get their own edit titles; any other type, such as -3
                        // or -4, gets the generic one.
                        switch (type)
                        {
                            case 0: lb_title.setText(R.string.edit_anime); break;
                            case 1: lb_title.setText(R.string.edit_dorama); break;
                            case 2: lb_title.setText(R.string.edit_bl); break;
                            default: lb_title.setText(R.string.edit); break;
                        }
                        setPuntuation(Integer.parseInt(document.get("rating").toString()));
                        txt_name.setText(document.get("name").toString());
                        txt_year.setText(document.get("year").toString());
                        txt_link.setText(document.get("video").toString());
                        // A document without "cap" leaves both chapter fields empty; one with
                        // "cap" must also hold "current", which is read here.
                        if (document.get("cap") != null)
                        {
                            txt_size_cap.setText(document.get("cap").toString());
                            txt_current_cap.setText(document.get("current").toString());
                        }

                        // Shows the small copy, downloaded with a 5 MB limit. The form is shown
                        // right away and the picture appears when the download ends.
                        Manager.getManager().getStorage().getReference(item_load.getF().toString())
                                .getBytes(1024 * 1024 * 5).addOnSuccessListener(new OnSuccessListener<byte[]>()
                        {
                            @Override
                            public void onSuccess(byte[] bytes)
                            {
                                img_foto.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                            }
                        });
                        showForm();
                    }
                });
    }
}
