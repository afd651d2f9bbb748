package com.briteBex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device's connectivity state.
 */
public final class NetworkChecker {
    // set by AudioCacheService.onCreate
    static Context context;

    // true when the device has a connected network
    public static boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
