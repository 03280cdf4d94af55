package com.norvomex.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;

/**
 * Device checks sent with the remote config request and used by the local AB rules.
 */
public final class CheckConfigHelper {

    private CheckConfigHelper() {
    }

    /**
     * "wifi", "mobile", "ethernet", "other", or "none" when there is no active network.
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            return getNetworkType(network == null ? null : cm.getNetworkCapabilities(network));
        } catch (Exception e) {
            return "none";
        }
    }

    public static String getNetworkType(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return "none";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "other";
    }

    /**
     * 1 when the device has developer options turned on, else 0.
     */
    public static int developerOptionsFlag(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1 ? 1 : 0;
    }
}
