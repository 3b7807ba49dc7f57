/*
 * Holds one application Context in a static field so the no-argument checks can reach system
 * services; init must run before isNetworkAvailable or isDownloadAllowed, or context is still
 * null.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the device's network and storage. They take no arguments, so they use the
 * application Context that {@link #init(Context)} stores.
 */
public final class NetworkUtils {

    static Context context;

    public static void init(Context c) {
        // The application context lives as long as the process, so the static field keeps no
        // Activity alive.
        context = c.getApplicationContext();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, hence the null check.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Downloads need a network. */
    public static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }

    /** Cached files live on the external storage, so the cache is usable while it is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
