/*
 * Tells whether the active network is Wi-Fi (or Ethernet, which is just as unmetered), so the
 * player can choose the lower quality on a mobile connection when adaptive quality is on.
 */
package com.selvovel.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** 网络状态。 */
public final class Network {
    private Network() {}

    public static boolean isWifi(Context ctx) {
        if (ctx == null) return false;
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        if (cm == null) return false;
        android.net.Network n = cm.getActiveNetwork();
        NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }
}
