package com.meldarex.sabou3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network is connected
 */
public class ConnectivityUtil {

    /** The application's context, set by AudioCacheService when it is created */
    static Context context;

    public static boolean isConnected() {
        // context is null until it is set, and a call before that throws NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info!=null) && info.isConnected();
    }
}
