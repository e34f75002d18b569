/*
 * Answers whether the active network is connected, using an application Context stored once
 * through setContext.
 */
package com.solvivio.marshmelloringtone1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network. AudioCacheService hands it its
 * Context in onCreate.
 */
public final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void setContext(Context context) {
        // Storing the application context instead of the caller's own Context keeps a reference
        // that outlives any one service instance.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        // setContext must have been called first; otherwise appContext is null and this call
        // throws NullPointerException. No active network, as in offlineStartIsRefused, counts as
        // disconnected.
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
