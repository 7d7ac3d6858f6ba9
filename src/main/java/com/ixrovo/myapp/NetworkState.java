package com.ixrovo.myapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the network is up, for code that has no Context at hand.
 * AudioCacheService calls {@link #init} when it is created.
 */
public final class NetworkState {

    private static Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        // The application context is kept, not the caller's, so the static field holds no Activity
        // or Service.
        appContext = context.getApplicationContext();
    }

    /** True when a network is connected. */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        // init must have run first; until then appContext is null and this call throws.
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
