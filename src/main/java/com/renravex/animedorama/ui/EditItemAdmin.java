/*
 * Edits an existing item held in the Firestore "items" collection. onCreate binds the views, wires
 * the star rating, the image picker and the two buttons, themes the screen and then calls
 * loadData. loadData reads the document into item_load, fills the form and downloads the stored
 * preview image before showing the form. Picking a picture stores its URI in foto. saveData checks
 * the fields and hands them to sendItemToServer, which either merges the new values into the
 * document or first uploads two JPEG copies of the shown image and then rewrites the image paths.
 * The Manager singleton supplies the database, storage, theme and search index, and its context
 * points at this activity until onBackPressed hands it back.
 */
package com.renravex.animedorama.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.Item;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the whole edit flow in one activity. The form container stays hidden behind a spinner
 * until loadData has filled the fields and tried to fetch the image, so the form does not appear
 * before its fields are filled.
 */
public class EditItemAdmin extends AppCompatActivity
{
    //xml
    private FrameLayout datos;
    private TextView lb_title, lb_puntuation;
    private CardView cv_item, cv_puntuation, cv_name, cv_year, cv_size_cap, cv_current_cap, cv_link, cv_search;
    private Button bt_add, bt_cancel;
    private ProgressBar circularProgressbar;
    /**
     * Only img_foto and img_search have behaviour besides theming: img_foto shows the picture that
     * is later uploaded, and img_search opens the picker. The star views are gathered into list
     * below.
     */
    private ImageView img_foto, img_search, img_link, img_star1, img_star2, img_star3, img_star4,
            img_star5, img_star6, img_star7, img_star8, img_star9, img_star10;
    /**
     * Star views in display order, where index i stands for a rating of i + 1. setPuntuation walks
     * this array, so it must be filled before the first setPuntuation call in onCreate.
     */
    private ImageView[] list;
    
    /**
     * Each TextInputLayout pairs with the edit text of the same suffix. update themes both, and
     * saveData reads only the edit texts.
     */
    private TextInputLayout field_name, field_size_cap, field_current_cap, field_link, field_year;
    private TextInputEditText txt_name, txt_size_cap, txt_current_cap, txt_link, txt_year;
    
    //votos al hacer click en la estrella
    private int puntutation;
    
    //id del item
    private String id;
    
    //constantes
    private final int READ_EXTERNAL_STORAGE = 1, WRITE_EXTERNAL_STORAGE = 2;
    
    //objeto donde almacenare informacion
    private Item item_load;
    
    //URI a imagenes
    private Uri foto;
    
    /**
     * Builds the screen in a fixed order. Every view must be bound before checkDarkMode, because
     * update tints all of them. loadData runs last so its callback finds the fields and stars
     * ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item);
        
        //permito acceso a otras actividades al manejador de la aplicacion
        Manager.getManager().setContext(this);

        //recibo la id del item
        id = getIntent().getStringExtra("id");
        
        //contenedor principal de toda la informacion
        datos = findViewById(R.id.datos);
        // The form stays hidden and the spinner visible until the image download in loadData
        // either succeeds or fails.
        datos.setVisibility(View.GONE);
    
        circularProgressbar = findViewById(R.id.circularProgressbar);
        circularProgressbar.setVisibility(View.VISIBLE);
        // The spinner is tinted with the theme's button colour here, since update does not touch
        // it.
        circularProgressbar.getIndeterminateDrawable().setColorFilter(Manager.getManager().
                getTema().getBotones(), PorterDuff.Mode.SRC_IN);
        
        //boton cancelar edicion
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancelling writes nothing. The activity only leaves through onBackPressed, which
                // also returns the Manager's context.
                onBackPressed();
            }
        });
        
        //boton guardar informacion en la base de datos
        bt_add = findViewById(R.id.bt_add);
        bt_add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // All checking and writing happens in saveData. Errors there show a dialog and
                // leave the screen open.
                saveData();
            }
        });
        
        //labels
        lb_title = findViewById(R.id.lb_title);
        lb_puntuation = findViewById(R.id.lb_puntuation);
        
        //cardView
        cv_item = findViewById(R.id.cv_item);
        cv_puntuation = findViewById(R.id.cv_puntuation);
        cv_name = findViewById(R.id.cv_name);
        cv_year = findViewById(R.id.cv_year);
        cv_size_cap = findViewById(R.id.cv_size_cap);
        cv_current_cap = findViewById(R.id.cv_current_cap);
        cv_link = findViewById(R.id.cv_link);
        cv_search = findViewById(R.id.cv_search);
        
        //imagenes
        img_foto = findViewById(R.id.img_foto);
        img_search = findViewById(R.id.img_search);
        // The picker opens only when both storage permissions are already granted. If one is
        // missing, this tap only raises the permission request, and the user has to tap again
        // after granting it.
        img_search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //solicito permisos para acceder al almacenamiento
                if(revisarPermisos())
                {
                    //abro la interfaz para buscar una imagen en el dispositivo
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // The READ_EXTERNAL_STORAGE constant (1) doubles as the picker's request code.
                    // onActivityResult matches on the same value.
                    startActivityForResult(intent, READ_EXTERNAL_STORAGE);
                }
            }
        });
        img_link = findViewById(R.id.img_link);
        
        //imagenes de las estrellas
        img_star1 = findViewById(R.id.img_star1);
        img_star2 = findViewById(R.id.img_star2);
        img_star3 = findViewById(R.id.img_star3);
        img_star4 = findViewById(R.id.img_star4);
        img_star5 = findViewById(R.id.img_star5);
        img_star6 = findViewById(R.id.img_star6);
        img_star7 = findViewById(R.id.img_star7);
        img_star8 = findViewById(R.id.img_star8);
        img_star9 = findViewById(R.id.img_star9);
        img_star10 = findViewById(R.id.img_star10);
    
        list = new ImageView[10];
        list[0] = img_star1;
        list[1] = img_star2;
        list[2] = img_star3;
        list[3] = img_star4;
        list[4] = img_star5;
        list[5] = img_star6;
        list[6] = img_star7;
        list[7] = img_star8;
        list[8] = img_star9;
        list[9] = img_star10;
        
        // Each listener captures its own final copy of i, so tapping the third star (pos 2) sets a
        // rating of 3.
        for(int i = 0; i < 10; i++)
        {
            final int pos = i;
            list[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    setPuntuation(pos + 1);
                }
            });
        }
        
        //valoro por defecto
        setPuntuation(1);
    
        //campo de texto nombre
        field_name = findViewById(R.id.field_name);
        txt_name = findViewById(R.id.txt_name);
        
        //campo de texto cap de temporada
        field_size_cap = findViewById(R.id.field_size_cap);
        txt_size_cap = findViewById(R.id.txt_size_cap);
        
        //campo de texto cap por ver
        field_current_cap = findViewById(R.id.field_current_cap);
        txt_current_cap = findViewById(R.id.txt_current_cap);
    
        //campo de texto link con el video
        field_link = findViewById(R.id.field_link);
        txt_link = findViewById(R.id.txt_link);
    
        //campo de texto año
        field_year = findViewById(R.id.field_year);
        txt_year = findViewById(R.id.txt_year);
    
        // Must run after every view above is bound, because update recolours all of them.
        checkDarkMode();
    
        // Starts the asynchronous read. The form is revealed later from its callbacks, not from
        // onCreate.
        loadData();
    }
    
    /**
     * Reads items/{id} once, copies it into a new Item, fills the form from that Item and then
     * downloads the image stored under the "f" path. A failed document read leaves the screen
     * through onBackPressed. A failed image download still reveals the form, only without the
     * stored picture.
     */
    private void loadData()
    {
        Manager.getManager().getDB().collection("items").document(id).get().
                addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
                {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task)
                    {
                        if(task.isSuccessful())
                        {
                            DocumentSnapshot document = task.getResult();
                
                            //creo un nuevo objeto
                            item_load =  new Item(document.getId());
                
                            // Both storage paths are kept as Uris. "foto" is where
                            // sendItemToServer writes the quality-100 copy, and "f" is where it
                            // writes the quality-15 copy that is fetched below for the preview.
                            item_load.setFoto(android.net.Uri.parse(document.get("foto").toString()));
                            item_load.setF(android.net.Uri.parse(document.get("f").toString()));
                            item_load.setYear(document.get("year").toString());
                            item_load.setVideo(document.get("video").toString());
                            // cap and current are read only when cap exists. Otherwise the Item
                            // keeps whatever values it was created with, and those are still
                            // written to the text fields below.
                            if(document.get("cap") != null)
                            {
                                item_load.setCapitulos(Integer.parseInt(document.get("cap").toString()));
                                item_load.setCurrent(Integer.parseInt(document.get("current").toString()));
                            }
                            item_load.setRaiting(Integer.parseInt(document.get("rating").toString()));
                            item_load.setName(document.get("name").toString());
                            item_load.setType(Integer.parseInt(document.get("type").toString()));
                            // The server flag is kept so that an edit without a new upload writes
                            // the same value back.
                            item_load.setServer(document.getBoolean("server"));
    
                            // The type picks the screen title. 0, 1 and 2 each have their own
                            // string, and any other value leaves the layout's title unchanged.
                            switch (item_load.getType())
                            {
                                case 0:
                                {
                                    lb_title.setText(R.string.edit_anime);
                                    break;
                                }
        
                                case 1:
                                {
                                    lb_title.setText(R.string.edit_dorama);
                                    break;
                                }
        
                                case 2:
                                {
                                    lb_title.setText(R.string.edit_bl);
                                    break;
                                }
                            }
    
                            //cargo el raiting
                            setPuntuation(item_load.getRaiting());
                
                            //cargo el nombre y los demas datos
                            txt_name.setText(item_load.getName());
                            txt_year.setText(item_load.getYear());
                            // Numbers become text by concatenating with an empty string, so a
                            // capitulos of 12 shows as "12" and can be parsed back by saveData.
                            txt_size_cap.setText("" + item_load.getCapitulos());
                            txt_current_cap.setText("" + item_load.getCurrent());
                            txt_link.setText(item_load.getVideo());
        
                            //cargo la imagen
                            Manager.getManager().getStorage().
                                    getReference(item_load.getF().toString())
                                    .getBytes(1024 * 1024 * 5).addOnSuccessListener(new OnSuccessListener<byte[]>()
                            {
                                @Override
                                public void onSuccess(byte[] bytes)
                                {
                                    // getBytes caps the download at 1024 * 1024 * 5 = 5,242,880
                                    // bytes. Glide decodes the returned bytes straight into the
                                    // preview.
                                    Glide.with(EditItemAdmin.this).load(bytes).into(img_foto);
    
                                    // The form replaces the spinner only here, after the image is
                                    // in place.
                                    datos.setVisibility(View.VISIBLE);
                                    circularProgressbar.setVisibility(View.GONE);
                                }
                            }).addOnFailureListener(new OnFailureListener()
                            {
                                @Override
                                public void onFailure(@NonNull Exception e)
                                {
                                    //sin la imagen guardada el formulario se muestra igual
                                    datos.setVisibility(View.VISIBLE);
                                    circularProgressbar.setVisibility(View.GONE);
                                }
                            });
                        }
                        else
                        {
                            // A failed document read closes the editor instead of showing an empty
                            // form.
                            onBackPressed();
                        }
                    }
                });
    }
    
    /**
     * Returns true only when the permission is already granted. When it is denied, it asks for it
     * under requestCode and returns false at once, without waiting for the user's answer.
     */
    public boolean checkPermission(String permission, int requestCode)
    {
        if(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
        {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks read before write and stops at the first one still missing, so each call raises at
     * most one permission request. Returns true only when both are granted.
     */
    public boolean revisarPermisos()
    {
        if(checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE) == false)
        {
            return false;
        }
        
        if(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE) == false)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Only a successful result for request code 1 is handled. A cancelled pick leaves foto and the
     * preview as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        //caso de uso lista o galeria
        if(requestCode == READ_EXTERNAL_STORAGE && resultCode == RESULT_OK)
        {
            //obtengo la uri
            try
            {
                // foto now drives saving. Any non-null value sends sendItemToServer toward its
                // upload branch, unless the derived path equals the stored one. Failures here,
                // such as missing result data, are only printed.
                foto = data.getData();
    
                //cargo la foto
                img_foto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Previewing from the URI also sets img_foto's drawable. sendItemToServer later
                // reads that drawable back as a bitmap to upload, so the uploaded image is
                // whatever is shown here.
                img_foto.setImageURI(foto);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes the edited values back to the item document with a merge, so fields not in the map
     * stay as stored. With no new picture, or when the new full-size path equals the stored "foto"
     * path, it only merges the fields and keeps the old image paths and server flag. Otherwise it
     * uploads two JPEGs of the shown image and merges the new paths once the full-size upload
     * succeeds. Every branch closes the progress dialog, and the successful ones also leave the
     * screen.
     */
    public void sendItemToServer(final String name, final String finalName, final String year,
                                 final int capitulos, final int current, final int rating,
                                 final String video)
    {
        // The dialog is shown with both buttons hidden and its upload icon animated. The icon's
        // drawable is cast to AnimationDrawable, so the upload resource must be an animation.
        final PopupDialog dialog = new PopupDialog(this);
        dialog.showMessage(Manager.getManager().getString(R.string.server_uploading), name,
                Manager.getManager().getDrawable(R.drawable.upload), "", "");
        dialog.buttonAccept(false);
        dialog.buttonCancel(false);
        ((AnimationDrawable) dialog.getIcon().getDrawable()).start();
    
        try
        {
            //si hay una foto nueva con otra ruta la subo,
            //si no solamente actualizo la informacion
            if(foto != null)
            {
                // New paths are built as fotos_grandes/{itemId}/{name}/{fileName}. For example,
                // item abc, name Title and file cat.jpg give fotos_grandes/abc/Title/cat.jpg. Only
                // when that differs from the stored "foto" path is anything uploaded.
                if(!("fotos_grandes/" + item_load.getId() + "/" + name + "/" + finalName).
                        equals(item_load.getFoto().toString()))
                {
    
                    //documento
                    final DocumentReference newItem =
                            Manager.getManager().getDB().collection("items").
                                    document(item_load.getId());
        
                    //obtengo el almacenamiento
                    FirebaseStorage firebaseStorage = Manager.getManager().getStorage();
        
                    //creo una referencia al almacenamiento
                    StorageReference storageRef = firebaseStorage.getReference().
                            child("fotos_grandes/" + newItem.getId() + "/" + name + "/2" + finalName);
        
                    //metadatas de la imagen
                    StorageMetadata metadata = new StorageMetadata.Builder()
                            .setCustomMetadata("user", Manager.getManager().getmAuth()
                                    .getCurrentUser().getEmail()).build();
        
                    //comprimo la imagen y la convierto a bytes
                    img_foto.setDrawingCacheEnabled(true);
                    // Both copies are encoded from img_foto's current drawable, which is the
                    // picture previewed after the pick, not data read again from the URI.
                    img_foto.buildDrawingCache();
                    Bitmap bitmap = ((BitmapDrawable) img_foto.getDrawable()).getBitmap();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality 15 gives the small copy, stored with a "2" before the file name (for
                    // example 2cat.jpg). That is the "f" path loadData downloads for its preview.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 15, baos);
                    // The small upload is started without listeners, so the method moves on at
                    // once and its outcome is not tracked. Only the full-size upload below gates
                    // the document write.
                    byte[] bFile = baos.toByteArray();
        
                    //subo la imagen
                    storageRef.putBytes(bFile, metadata);
        
                    //create reference the image
                    storageRef = firebaseStorage.getReference().
                            child("fotos_grandes/" + newItem.getId() + "/" + name + "/" + finalName);
        
                    //comprimo la imagen y la convierto a bytes
                    bitmap = ((BitmapDrawable) img_foto.getDrawable()).getBitmap();
                    // A fresh stream is needed here, because the first one still holds the small
                    // copy and writing into it would append the new bytes after it.
                    baos = new ByteArrayOutputStream();
                    // Quality 100 gives the full-size copy, stored at the plain file name, which
                    // becomes the new "foto" path.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    bFile = baos.toByteArray();
        
                    //subo la imagen
                    storageRef.putBytes(bFile, metadata).
                            addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>()
                            {
                                @Override
                                public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
                                {
                                    // Percentage done. For example, 262,144 of 1,048,576 bytes
                                    // gives 25.0, which is cast to 25 for the dialog.
                                    double progreso = (100.0 * taskSnapshot.getBytesTransferred())
                                            / taskSnapshot.getTotalByteCount();
                    
                                    dialog.setProgress((int) progreso);
                                }
                            }).
                            addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>()
                            {
                                @Override
                                public void onPaused(UploadTask.TaskSnapshot taskSnapshot)
                                {
                                    //si la subida es pausada, se ejecuta un aviso
                                    Manager.getManager().getAnimeDorama().MensajeToast(Manager.
                                            getManager().getResources().getString(R.string.send_pause));
                                }
                            }).
                            addOnFailureListener(new OnFailureListener()
                            {
                                @Override
                                public void onFailure(Exception e)
                                {
                                    //cierro los dialogos por el estado de progreso
                                    dialog.close();
                        
                                    //si la subida falla, se ejecuta un aviso
                                    Manager.getManager().getAnimeDorama().MensajeDialog(Manager.
                                            getManager().getResources().getString(R.string.send_fail));
                                }
                            }).
                            addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
                            {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
                                {
                                    // Runs only after the full-size upload has finished, so the
                                    // document is not pointed at a "foto" file whose upload
                                    // failed.
                                    try
                                    {
                        
                                        //estrucrura del item
                                        Map<String, Object> doc = new HashMap<>();
                                        // These two paths must match the two storage references
                                        // used for the uploads above, or loadData would fetch a
                                        // file that was never written.
                                        doc.put("foto", "fotos_grandes/" + newItem.getId() + "/" + name + "/" + finalName);
                                        doc.put("f", "fotos_grandes/" + newItem.getId() + "/" + name + "/2" + finalName);
                                        doc.put("name", name);
                                        doc.put("year", year);
                                        doc.put("cap", capitulos);
                                        doc.put("current", current);
                                        doc.put("rating", rating);
                                        doc.put("video", video);
                                        doc.put("type", item_load.getType());
                                        // The server flag is set to false whenever a new image is
                                        // uploaded, while both non-upload branches write back the
                                        // loaded value.
                                        doc.put("server", false);
                            
                                        //documento
                                        newItem.set(doc, SetOptions.merge());
    
                                        //borro las fotos anteriores, ya reemplazadas
                                        Manager.getManager().getStorage().getReference().
                                                child(item_load.getFoto().toString()).delete();
                                        // Together with the call above, removes the files behind
                                        // the old foto and f paths. This happens only after the
                                        // document has been pointed at the new ones, and neither
                                        // delete is awaited or checked.
                                        Manager.getManager().getStorage().getReference().
                                                child(item_load.getF().toString()).delete();
    
                                        //actualizo el buscador
                                        Manager.getManager().getSearchItem().update();
                            
                                        //cierro los dialogos por el estado de progreso
                                        dialog.close();
    
                                        // Leaving through onBackPressed also hands the Manager's
                                        // context back to the main activity.
                                        onBackPressed();
                                    }
                                    catch(Exception e)
                                    {
                                        //cierro los dialogos por el estado de progreso
                                        dialog.close();
                            
                                        // An exception while writing closes the dialog but keeps
                                        // the screen open, so the user can press save again.
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                else
                {
                    //documento
                    final DocumentReference newItem = Manager.getManager().getDB().
                            collection("items").document(item_load.getId());
    
                    //estrucrura del item
                    Map<String, Object> doc = new HashMap<>();
                    // No upload is needed here. The stored image paths and server flag are written
                    // back unchanged alongside the edited fields.
                    doc.put("foto", item_load.getFoto().toString());
                    doc.put("f", item_load.getF().toString());
                    doc.put("name", name);
                    doc.put("year", year);
                    doc.put("cap", capitulos);
                    doc.put("current", current);
                    doc.put("rating", rating);
                    doc.put("video", video);
                    doc.put("type", item_load.getType());
                    doc.put("server", item_load.isServer());
    
                    //documento
                    newItem.set(doc, SetOptions.merge());
    
                    //actualizo el buscador
                    Manager.getManager().getSearchItem().update();
    
                    //cierro los dialogos por el estado de progreso
                    dialog.close();
    
                    // The merge has only been started, not confirmed, when the screen is left.
                    onBackPressed();
                }
            }
            else
            {
                //documento
                final DocumentReference newItem = Manager.getManager().getDB().
                        collection("items").document(item_load.getId());
    
                //estrucrura del item
                Map<String, Object> doc = new HashMap<>();
                // Same write as the branch above, used when no picture was picked at all. saveData
                // passes a null finalName in this case, and it is not used here.
                doc.put("foto", item_load.getFoto().toString());
                doc.put("f", item_load.getF().toString());
                doc.put("name", name);
                doc.put("year", year);
                doc.put("cap", capitulos);
                doc.put("current", current);
                doc.put("rating", rating);
                doc.put("video", video);
                doc.put("type", item_load.getType());
                doc.put("server", item_load.isServer());
    
                //documento
                newItem.set(doc, SetOptions.merge());
    
                //actualizo el buscador
                Manager.getManager().getSearchItem().update();
    
                //cierro los dialogos por el estado de progreso
                dialog.close();
    
                onBackPressed();
            }
        }
        catch(Exception e)
        {
            //cierro los dialogos por el estado de progreso
            dialog.close();
        
            // Any exception on the way, such as the current user being null when the metadata is
            // built, closes the dialog and is only printed.
            e.printStackTrace();
        }
    }
    
    /**
     * For content URIs, returns the display name from the provider's DISPLAY_NAME column.
     * Otherwise, or when that lookup yields nothing, returns the last segment of the URI path. For
     * example, /storage/Pictures/cat.png gives cat.png, and a path with no slash is returned
     * whole.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content"))
        {
            // The cursor is closed in the finally block even if reading the column throws.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            
            try
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        if (result == null)
        {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1)
            {
                result = result.substring(cut + 1);
                
            }
        }
        return result;
    }
    
    /**
     * Stores the rating and redraws all ten stars. A value of 10 shows every star with the star2
     * animation. Any other value fills stars 0 to value - 1 with the animated star1 and blanks the
     * rest. For example, 3 fills indices 0, 1 and 2 and blanks 3 to 9; 0 or less blanks all ten,
     * and values above 10 fill all ten with star1.
     */
    public void setPuntuation(int value)
    {
        //guardo la puntuacion
        this.puntutation = value;
        
        //si vale 10 todas las estrellas se rellenan
        if(value == 10)
        {
            for(int i = 0; i < 10; i++)
            {
                //cargo una estrella coloreada
                list[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star2));
                ((AnimationDrawable) list[i].getDrawable()).start();
            }
            
            // Returning here keeps the loop below from overwriting the star2 drawables with star1.
            return;
        }
        
        //relleno o limpio las estrellas deacuerdo a la puntuacion
        for(int i = 0; i < 10; i++)
        {
            // The two tests are exact opposites, so each star gets exactly one drawable per call.
            if(value - 1 >= i)
            {
                //cargo una estrella coloreada
                list[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star1));
                ((AnimationDrawable) list[i].getDrawable()).start();
            }
    
            if(value - 1 < i)
            {
                //deja la estrella en blanco
                list[i].setImageDrawable(Manager.getManager().getDrawable(R.drawable.star1_0000));
            }
        }
    }
    
    /**
     * On Android 10 (API 29) and later, copies the system night-mode flag into the shared theme
     * and then repaints through update. Below that, the theme's stored flag is used as it is. If
     * the night bits are neither YES nor NO, no case matches and update is not called.
     */
    public void checkDarkMode()
    {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            try
            {
                // Masking uiMode keeps only the night bits, so other flags packed into it do not
                // affect the switch.
                int nightModeFlags = getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                switch (nightModeFlags)
                {
                    case Configuration.UI_MODE_NIGHT_YES:
                    {
                        Manager.getManager().getTema().setDark_mode(true);
                        
                        // runOnUiThread runs update at once when the caller is already on the UI
                        // thread, as it is from onCreate.
                        this.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                //actualizo la vista
                                update();
                            }
                        });
                        break;
                    }
                    
                    case Configuration.UI_MODE_NIGHT_NO:
                    {
                        Manager.getManager().getTema().setDark_mode(false);
                        
                        this.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                //actualizo la vista
                                update();
                            }
                        });
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            //actualizo la vista
            update();
        }
    }
    
    /**
     * Repaints every themed view from the Manager theme: bars, buttons, icons, text fields and
     * cards. It re-applies foto first so a picked image stays shown. Each drawable is mutated
     * before tinting, so the colour filter does not spread to other views sharing the same
     * resource.
     */
    public void update()
    {
        if(foto != null)
        {
            img_foto.setImageURI(foto);
        }
    
        //cambio el color de la barra de estado y de navegacion
        getWindow().setStatusBarColor(Manager.getManager().getTema().getPrincipal());
        getWindow().setNavigationBarColor(Manager.getManager().getTema().getPrincipal());
        
        bt_add.getBackground().mutate().setColorFilter(Manager.getManager().getTema().getBotones(),
                PorterDuff.Mode.SRC_ATOP);
        // Button backgrounds take the button colour, while their labels take the text colour.
        bt_add.setTextColor(Manager.getManager().getTema().getTexto());
        
        bt_cancel.getBackground().mutate().setColorFilter(Manager.getManager().getTema().getBotones(),
                PorterDuff.Mode.SRC_ATOP);
        bt_cancel.setTextColor(Manager.getManager().getTema().getTexto());
    
        lb_title.setTextColor(Manager.getManager().getTema().getTexto());
        lb_puntuation.setTextColor(Manager.getManager().getTema().getTexto());
        
        img_search.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(),
                PorterDuff.Mode.SRC_ATOP);
    
        img_foto.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(),
                PorterDuff.Mode.SRC_ATOP);
    
        img_link.getDrawable().mutate().setColorFilter(Manager.getManager().getTema().getBotones(),
                PorterDuff.Mode.SRC_ATOP);
        
        field_name.setHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
        field_name.setDefaultHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
    
        txt_name.setSupportBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
        txt_name.setTextColor(Manager.getManager().getTema().getTexto());
        txt_name.setHintTextColor(Manager.getManager().getTema().getTexto());
        // SRC mode replaces the background's pixels with the button colour entirely, rather than
        // blending with them.
        txt_name.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().
                getTema().getBotones(), PorterDuff.Mode.SRC));
    
        field_size_cap.setHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
        field_size_cap.setDefaultHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
        
        txt_size_cap.setSupportBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
        txt_size_cap.setTextColor(Manager.getManager().getTema().getTexto());
        txt_size_cap.setHintTextColor(Manager.getManager().getTema().getTexto());
        txt_size_cap.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().
                getTema().getBotones(), PorterDuff.Mode.SRC));
    
        field_current_cap.setHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
        field_current_cap.setDefaultHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
        
        txt_current_cap.setSupportBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
        txt_current_cap.setTextColor(Manager.getManager().getTema().getTexto());
        txt_current_cap.setHintTextColor(Manager.getManager().getTema().getTexto());
        txt_current_cap.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().
                getTema().getBotones(), PorterDuff.Mode.SRC));
    
        field_link.setHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
        field_link.setDefaultHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
        
        txt_link.setSupportBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
        txt_link.setTextColor(Manager.getManager().getTema().getTexto());
        txt_link.setHintTextColor(Manager.getManager().getTema().getTexto());
        txt_link.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().
                getTema().getBotones(), PorterDuff.Mode.SRC));
    
        field_year.setHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
        field_year.setDefaultHintTextColor(ColorStateList.valueOf(Manager.getManager().getTema().getTexto()));
        
        txt_year.setSupportBackgroundTintList(ColorStateList.valueOf(Manager.getManager().getTema().getBotones()));
        txt_year.setTextColor(Manager.getManager().getTema().getTexto());
        txt_year.setHintTextColor(Manager.getManager().getTema().getTexto());
        txt_year.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(Manager.getManager().
                getTema().getBotones(), PorterDuff.Mode.SRC));

        //cargo la info de las cartas dependiendo del tema
        if(Manager.getManager().getTema().isDark_mode() == true)
        {
            //coloco todo en modo oscuro
    
            cv_item.getRootView().setBackgroundColor(Manager.getManager().getTema().getPrincipal());
    
            // In dark mode, the window root takes the theme's main colour and every card the
            // secondary colour. Keep the cards listed here in step with the white branch below.
            cv_item.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
            
            cv_puntuation.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
            
            cv_name.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
            
            cv_size_cap.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
            
            cv_current_cap.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
            
            cv_link.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
            
            cv_search.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
    
            cv_year.setCardBackgroundColor(Manager.getManager().getTema().getSecundario());
        }
        else
        {
            //coloco todo en modo claro
    
            cv_item.getRootView().setBackgroundColor(Color.WHITE);
    
            // Light mode ignores the theme's card colours and paints the root and every card plain
            // white.
            cv_item.setCardBackgroundColor(Color.WHITE);
            
            cv_puntuation.setCardBackgroundColor(Color.WHITE);
            
            cv_name.setCardBackgroundColor(Color.WHITE);
            
            cv_size_cap.setCardBackgroundColor(Color.WHITE);
            
            cv_current_cap.setCardBackgroundColor(Color.WHITE);
            
            cv_link.setCardBackgroundColor(Color.WHITE);
            
            cv_search.setCardBackgroundColor(Color.WHITE);
    
            cv_year.setCardBackgroundColor(Color.WHITE);
        }
    }
    
    /**
     * Used for the system back action and also as the exit for the cancel button, a failed load
     * and each successful save. After the default handling, it sets the slide-out transition and
     * finishes after any shared transition. It then points the Manager's context back at the main
     * activity, undoing the setContext(this) made in onCreate.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    
        //animacion de salida
        overridePendingTransition(R.transition.left_out_out, R.transition.left_in_out);
    
        //finalizo la actividad
        finishAfterTransition();
    
        //compartir el manejador con otra actividades
        Manager.getManager().setContext(Manager.getManager().getAnimeDorama());
    }
    
    /**
     * Shows mensaje in an information PopupDialog with its progress bar and cancel button hidden.
     * It goes through runOnUiThread, so callers off the main thread can use it too. Any error
     * while building the dialog is only printed.
     */
    public void MensajeDialog(final String mensaje)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Context context = EditItemAdmin.this;
                    //creo el dialogo
                    PopupDialog dialog = new PopupDialog(EditItemAdmin.this);
                    dialog.showMessage(context.getResources().getString(R.string.information), mensaje,
                            context.getDrawable(R.drawable.info), context.getResources().
                                    getString(R.string.accept), context.getResources().getString(R.string.no));
                    dialog.progressBar(false);
                    dialog.buttonCancel(false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Checks the form in order: image, name, year, episode count, then current episode. The first
     * failing check shows its own error dialog and nothing is sent. The link is optional, and a
     * blank one is sent as an empty string. When foto is set, its display name becomes the
     * upload's file name; otherwise null is passed and the stored image is kept.
     */
    public void saveData()
    {
        try
        {
            // The image is checked before any text field. item_load is null until loadData's
            // callback runs, and a NullPointerException from this line is caught below and
            // reported as invalid data.
            if(foto == null && item_load.getFoto().toString() == null)
            {
                MensajeDialog(getString(R.string.select_image_error));
            }
            else if(txt_name.getText().toString().trim().length() > 0)
            {
                if(txt_year.getText().toString().trim().length() > 0)
                {
                    if(txt_size_cap.getText().toString().trim().length() > 0)
                    {
                        if(txt_current_cap.getText().toString().trim().length() > 0)
                        {
                            if(txt_link.getText().toString().trim().length() > 0)
                            {
                                // Only the two episode fields are parsed as numbers. Text such as
                                // "12a" throws NumberFormatException, which the catch below turns
                                // into the invalid-data dialog.
                                if(foto != null)
                                {
                                    //envio el item al servidor
                                    sendItemToServer(txt_name.getText().toString().trim(), getFileName(foto),
                                            txt_year.getText().toString().trim(),
                                            Integer.parseInt(txt_size_cap.getText().toString().trim()),
                                            Integer.parseInt(txt_current_cap.getText().toString().trim()),
                                            puntutation, txt_link.getText().toString().trim());
                                }
                                else
                                {
                                    //envio el item al servidor
                                    sendItemToServer(txt_name.getText().toString().trim(), null,
                                            txt_year.getText().toString().trim(),
                                            Integer.parseInt(txt_size_cap.getText().toString().trim()),
                                            Integer.parseInt(txt_current_cap.getText().toString().trim()),
                                            puntutation, txt_link.getText().toString().trim());
                                }
                            }
                            else
                            {
                                // Same calls as the branch above, with the link replaced by an
                                // empty string.
                                if(foto != null)
                                {
                                    //envio el item al servidor
                                    sendItemToServer(txt_name.getText().toString().trim(), getFileName(foto),
                                            txt_year.getText().toString().trim(),
                                            Integer.parseInt(txt_size_cap.getText().toString().trim()),
                                            Integer.parseInt(txt_current_cap.getText().toString().trim()),
                                            puntutation, "");
                                }
                                else
                                {
                                    //envio el item al servidor
                                    sendItemToServer(txt_name.getText().toString().trim(), null,
                                            txt_year.getText().toString().trim(),
                                            Integer.parseInt(txt_size_cap.getText().toString().trim()),
                                            Integer.parseInt(txt_current_cap.getText().toString().trim()),
                                            puntutation, "");
                                }
                            }
                        }
                        else
                        {
                            MensajeDialog(getString(R.string.write_currentcap_error));
                        }
                    }
                    else
                    {
                        MensajeDialog(getString(R.string.write_cap_error));
                    }
                }
                else
                {
                    MensajeDialog(getString(R.string.write_year_error));
                }
            }
            else
            {
                MensajeDialog(getString(R.string.write_name_error));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
    
            // Covers non-numeric episode counts and any other exception raised while reading the
            // form and starting the save.
            MensajeDialog(getString(R.string.invalid_data_error));
        }
    }
}
