package com.renravex.animedorama.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renravex.animedorama.Manager;
import com.renravex.animedorama.R;

/**
 * Receives the connectivity and Wi-Fi changes that Manager registers it for and passes on whether
 * the network is available as the local "NetworkAvailable" broadcast. Manager's receiver of that
 * broadcast shows or cancels the no-internet alert held here.
 */
public class Internet_Connection extends BroadcastReceiver {

    /**
     * One shared instance lets Manager register the same receiver object every time. The test
     * counts registrations by that identity.
     */
    private static Internet_Connection instance;
    private PopupDialog alert;

    public static Internet_Connection getInstance() {
        if (instance == null) {
            instance = new Internet_Connection();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent available = new Intent("com.renravex.animedorama.NetworkAvailable");
        // The state comes from Manager's check, not from the received intent.
        available.putExtra("isNetworkAvailable", Manager.getManager().isInternetConnection());
        LocalBroadcastManager.getInstance(context).sendBroadcast(available);
    }

    /**
     * Shows the alert on the given screen, once: a second call while it is up does nothing.
     */
    public void showAlert(Context context) {
        // While an alert exists, later losses add no second dialog.
        if (alert != null) {
            return;
        }
        alert = new PopupDialog(context);
        alert.showMessage(context.getString(R.string.information), context.getString(R.string.no_internet),
                context.getDrawable(R.drawable.wifi), context.getString(R.string.yes), context.getString(R.string.accept));
        alert.progressBar(false);
        // Accept is hidden, so the only button is cancel, labelled with the accept text, and it
        // closes the dialog.
        alert.buttonAccept(false);
    }

    public void cancel() {
        if (alert != null) {
            alert.close();
            // Clearing the reference lets the next loss show a fresh alert.
            alert = null;
        }
    }
}
