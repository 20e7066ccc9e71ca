/*
 * Builds a new AlertDialog on each showMessage call and keeps its icon, progress bar and buttons,
 * which the other methods then change. showMessage must run before progressBar, setProgress,
 * buttonAccept, buttonCancel, getIcon or close, since those fields are only set there. The
 * listener is read at click time, so it can be set before or after the dialog is shown.
 */
package com.renravex.animedorama.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;
import com.renravex.animedorama.objetos.Tema;

/**
 * The app's message dialog: a title, an icon, a message, a progress bar and the accept and cancel
 * buttons, coloured from the theme. showMessage builds and shows it. With no listener set, accept
 * closes it; cancel always closes it.
 */
public class PopupDialog {

    private Context context;
    private AlertDialog alertDialog;
    private ImageView img_icon;
    private ProgressBar progressBar;
    private Button bt_accept, bt_cancel;
    /**
     * Optional accept action; when set, it replaces the default close.
     */
    private View.OnClickListener listener;

    public PopupDialog(Context context) {
        this.context = context;
    }

    public void showMessage(String title, String message, Drawable icon, String acceptText, String cancelText) {
        Tema tema = Manager.getManager().getTema();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alert_dialog);

        TextView lb_title = new TextView(context);
        lb_title.setText(title);
        // The title strip uses the secondary colour in dark mode and the main colour otherwise.
        if (tema.isDark_mode()) {
            lb_title.setBackgroundColor(tema.getSecundario());
        } else {
            lb_title.setBackgroundColor(tema.getPrincipal());
        }
        lb_title.setPadding(10, 10, 10, 10);
        lb_title.setGravity(Gravity.CENTER);
        lb_title.setTextColor(tema.getTexto());
        // Text size 20 in scaled pixels, the default unit of setTextSize.
        lb_title.setTextSize(20);
        builder.setCustomTitle(lb_title);
        // Not cancelable: back and touches outside don't close it; only a button or close() does.
        builder.setCancelable(false);

        View view = LayoutInflater.from(context).inflate(R.layout.popup_dialog, null);
        view.setBackgroundColor(tema.getBackgroundPopup());

        img_icon = view.findViewById(R.id.img_icon);
        img_icon.setImageDrawable(icon);

        TextView txt_message = view.findViewById(R.id.txt_message);
        txt_message.setText(message);
        txt_message.setTextColor(tema.getTexto());

        progressBar = view.findViewById(R.id.progressBar);

        bt_accept = view.findViewById(R.id.bt_accept);
        bt_cancel = view.findViewById(R.id.bt_cancel);
        bt_accept.setText(acceptText);
        bt_cancel.setText(cancelText);
        for (Button button : new Button[]{bt_accept, bt_cancel}) {
            // mutate() gives each button its own background, so the tint doesn't change other
            // views sharing that drawable.
            button.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(tema.getBackgroundBotonesPopup(), PorterDuff.Mode.SRC));
            button.setTextColor(tema.getTextBotones());
        }
        bt_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener closes the dialog itself, sometimes only after its work is done.
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    close();
                }
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        builder.setView(view);
        alertDialog = builder.create();
        // Uses the same style for the window's enter and exit animations.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.alert_dialog;
        alertDialog.show();
    }

    public void progressBar(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void buttonAccept(boolean visible) {
        bt_accept.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void buttonCancel(boolean visible) {
        bt_cancel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public ImageView getIcon() {
        return img_icon;
    }

    /**
     * Closes the dialog built by the last showMessage call.
     */
    public void close() {
        alertDialog.cancel();
    }
}
