/*
 * Shows a full-size picture. If the manager already holds its bytes they are decoded at once;
 * otherwise the Storage path passed as the "foto" extra is downloaded and decoded when it arrives.
 * The spinner stays visible until show has set the bitmap.
 */
package com.renravex.animedorama.ui;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;

/*
 * Descripcion: Muestra la foto completa de un item: los bytes guardados en el manejador o, si no
 * hay, los de la ruta de Storage del extra "foto".
 */
public class ShowImage extends AppCompatActivity
{
    private ImageView img_foto;
    private ProgressBar circularProgressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        img_foto = findViewById(R.id.img_foto);
        circularProgressbar = findViewById(R.id.circularProgressbar);

        byte[] bytes = Manager.getManager().getFoto_bytes();
        if (bytes != null)
        {
            show(bytes);
        }
        else
        {
            // Read only when the manager holds no bytes. The download is limited to 5 MB, and the
            // listener is tied to this activity, so it is removed when the activity stops.
            Uri foto = getIntent().getParcelableExtra("foto");
            Manager.getManager().getStorage().getReference(foto.toString()).getBytes(1024 * 1024 * 5)
                    .addOnSuccessListener(this, new OnSuccessListener<byte[]>()
                    {
                        @Override
                        public void onSuccess(byte[] bytes)
                        {
                            show(bytes);
                        }
                    });
        }
    }

    private void show(byte[] bytes)
    {
        // decodeByteArray returns null for bytes that aren't an image, which leaves the view
        // empty.
        img_foto.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        circularProgressbar.setVisibility(View.GONE);
    }
}
