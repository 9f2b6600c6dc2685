/*
 * A broadcast receiver that checks the active network on each connectivity broadcast and forwards
 * connected or disconnected to the shared NetworkStatusHandler.
 */
package app.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.session2.NetworkStatusHandler;

/**
 * Turns connectivity broadcasts into the app's network state: a lost connection is reported at
 * once, a regained one after NetworkStatusHandler's short delay.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager or no active network, the result is null and is handled as
        // disconnected.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that exists but is not yet connected also counts as lost.
        if (network != null && network.isConnected()) {
            NetworkStatusHandler.getInstance().scheduleEnable();
        } else {
            NetworkStatusHandler.getInstance().disable();
        }
    }
}
