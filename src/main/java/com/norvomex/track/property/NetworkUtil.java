package com.norvomex.track.property;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Keeps the transport of the default network: "wifi", "cellular", "ethernet", "other" or "none".
 */
public class NetworkUtil {

    private volatile String networkType = null;

    public void startListenNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        networkType = typeOf(cm.getNetworkCapabilities(cm.getActiveNetwork()));
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                networkType = typeOf(capabilities);
            }

            @Override
            public void onLost(Network network) {
                networkType = "none";
            }
        });
    }

    /**
     * Reads the state the listener keeps, or asks the system once when no listener has run.
     */
    public String getNetworkType(Activity activity) {
        if (networkType == null) {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkType = typeOf(cm.getNetworkCapabilities(cm.getActiveNetwork()));
        }
        return networkType;
    }

    private static String typeOf(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return "none";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "other";
    }
}
