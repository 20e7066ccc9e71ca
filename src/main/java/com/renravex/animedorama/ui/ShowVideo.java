/*
 * Opens a screen whose title names the item's type and whose WebView loads the item's video link
 * from the "video" extra.
 */
package com.renravex.animedorama.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;

/*
 * Descripcion: Reproduce dentro de la app el link de video de un item (extra "video"), con el
 * titulo de su tipo (extra "type").
 */
public class ShowVideo extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_video);
        getWindow().setStatusBarColor(Manager.getManager().getTema().getPrincipal());

        TextView lb_title = findViewById(R.id.lb_title);
        // Types 0, 1 and 2 have their own titles; a missing extra (-1) or any other type shows the
        // copy_link string.
        switch (getIntent().getIntExtra("type", -1))
        {
            case 0: lb_title.setText(R.string.anime); break;
            case 1: lb_title.setText(R.string.dorama); break;
            case 2: lb_title.setText(R.string.bl); break;
            default: lb_title.setText(R.string.copy_link); break;
        }
        lb_title.setTextColor(Manager.getManager().getTema().getTexto());
        lb_title.setBackgroundColor(Manager.getManager().getTema().getPrincipal());

        WebView web_video = findViewById(R.id.web_video);
        // JavaScript is enabled for the video page. The plain WebViewClient keeps followed links
        // inside the WebView instead of handing them to a browser.
        web_video.getSettings().setJavaScriptEnabled(true);
        web_video.setWebViewClient(new WebViewClient());
        web_video.loadUrl(getIntent().getStringExtra("video"));
    }
}
