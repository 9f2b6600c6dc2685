/*
 * Tracks whether the network can be used by combining a flag pushed from NetworkStatusHandler's
 * stream with a live scan for connected Wi-Fi or mobile networks. registerConnectivityReceiver
 * adds a broadcast receiver for connectivity changes and subscribes to the stream in one step, and
 * unregisterConnectivityReceiver undoes both, so the two calls should be paired. Each state change
 * from the stream updates the flag and then calls one of two empty hooks for subclasses to
 * override.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import io.reactivex.disposables.Disposable;

import app.connectivity.ConnectivityReceiver;

import app.session2.NetworkStatusHandler;

import app.log.AppLogger;

public class ConnectivityActivity extends AppRestoringActivity
{
    /**
     * Non-null exactly while registered; the null check in registerConnectivityReceiver prevents
     * registering twice.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Starts true, so until the stream reports, availability depends only on the network scan.
     */
    private boolean networkAvailable = true;
    private Disposable connectivitySubscription;

    /**
     * True when any network whose type name is WIFI or MOBILE, ignoring case, is connected; other
     * types do not count.
     */
    private boolean hasConnectedNetwork()
    {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] connections = connManager.getAllNetworkInfo();
        boolean hasWifi = false;
        boolean hasMobile = false;
        for (NetworkInfo network : connections)
        {
            if (network.getTypeName().equalsIgnoreCase("WIFI"))
            {
                if (network.isConnected())
                    hasWifi = true;
            }
            if (network.getTypeName().equalsIgnoreCase("MOBILE"))
            {
                if (network.isConnected())
                    hasMobile = true;
            }
        }
        return hasWifi || hasMobile;
    }

    protected void onConnectivityLost()
    {
    }

    protected void onConnectivityRestored()
    {
    }

    public boolean isNetworkAvailable()
    {
        // Both sources must agree: if the stream reports true but no Wi-Fi or mobile network is
        // connected, this returns false.
        return networkAvailable && hasConnectedNetwork();
    }

    protected void unregisterConnectivityReceiver()
    {
        if (connectivityReceiver != null)
        {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        // The disposed subscription is not set to null; the next registration replaces it.
        if (connectivitySubscription != null)
        {
            connectivitySubscription.dispose();
        }
    }

    protected void registerConnectivityReceiver()
    {
        if (connectivityReceiver == null)
        {
            connectivityReceiver = new ConnectivityReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // From API 33 (TIRAMISU) a runtime receiver must be declared exported or not; here it
            // is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                registerReceiver(connectivityReceiver, filter, Context.RECEIVER_EXPORTED);
            }
            else
            {
                registerReceiver(connectivityReceiver, filter);
            }

            // The subscription is created only together with a new receiver, so each registration
            // holds one subscription.
            subscribeToConnectivity();
        }
    }

    private void subscribeToConnectivity() {
        // Work runs on the io scheduler and results arrive on the main thread.
        // distinctUntilChanged drops repeats, so true, true, false calls onConnectivityRestored
        // once and then onConnectivityLost once; the first value always passes through.
        connectivitySubscription = NetworkStatusHandler.getInstance().getStateObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(this::onConnectivityChanged, ConnectivityActivity::logError);
    }

    private static void logError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
    }

    private void onConnectivityChanged(Boolean state) {

        // The flag is set before the hook runs, so a hook that calls isNetworkAvailable sees the
        // new state.
        networkAvailable = state;
        if (state)
        {
            onConnectivityRestored();
        }
        else
        {
            onConnectivityLost();
        }
    }
}
