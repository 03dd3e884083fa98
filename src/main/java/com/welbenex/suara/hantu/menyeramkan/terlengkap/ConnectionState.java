package com.welbenex.suara.hantu.menyeramkan.terlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network checks for the audio cache; AudioCacheService hands it the application context when it is created. */
public final class ConnectionState
{
    private static Context appContext;

    private ConnectionState()
    {
    }

    static void init(final Context context)
    {
        // Keeps the application context, not the caller's, so no service or activity is held here
        // past its own life.
        appContext = context.getApplicationContext();
    }

    /** true when a network is connected, so the cache may download. */
    public static boolean isConnected()
    {
        final NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /** true when the connected network is Wi-Fi, so queued downloads may start now. */
    public static boolean isOnWifi()
    {
        final NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork()
    {
        // Before init() there is no context, so both checks report no network.
        if (appContext == null)
        {
            return null;
        }
        final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
