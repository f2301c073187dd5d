/*
 * Decides whether downloads may use the current network under the "downloadWifiOnly" preference.
 * require fails a request before it starts, and enforce cuts off connections that are already
 * open. enforce only disconnects the connections that callers have registered in the shared active
 * set.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class DownloadNetwork {
    /**
     * A concurrent key set, so download threads can add and remove connections while enforce
     * iterates over it.
     */
    static final Set<HttpURLConnection> active = ConcurrentHashMap.newKeySet();

    static boolean allowed(Context context) {
        SharedPreferences prefs = AppSettings.prefs(context);
        if (!prefs.getBoolean("downloadWifiOnly", false)) return true;
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return permits(true,
                capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    /**
     * The rule is kept apart from the Android lookups. With wifiOnly on, the network must be
     * validated Wi-Fi and must not also report cellular transport, so (true, true, true, true)
     * gives false. When there are no capabilities, all three flags are false and the result is
     * false.
     */
    static boolean permits(boolean wifiOnly, boolean validated, boolean wifi, boolean cellular) {
        return !wifiOnly || (validated && wifi && !cellular);
    }

    static void require(Context context) throws IOException {
        if (!allowed(context)) throw new IOException("Ожидание Wi-Fi");
    }

    /**
     * Nothing is disconnected while the network is allowed, and only connections currently in
     * active are affected.
     */
    static void enforce(Context context) {
        if (allowed(context)) return;
        for (HttpURLConnection connection : active) connection.disconnect();
    }
}
