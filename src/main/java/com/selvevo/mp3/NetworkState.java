package com.selvevo.mp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Device checks that callers make without a Context. The app has no start hook that could keep
 * one, so AudioCacheService.onCreate sets the application context here: every caller runs while
 * that service exists (its own downloads and deletes, and the screens' CacheSyncTask, which runs
 * only while the service is bound).
 */
public class NetworkState {
    static Context context;

    public static boolean isAvailable() {
        // context is null until AudioCacheService.onCreate sets it, and a call before then throws
        // NullPointerException.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return isAvailable();
    }

    /**
     * The cache directory lives on external storage (AudioCacheMap.getDirectory).
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
