package com.norvomex.track.property;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.norvomex.base.util.CheckConfigHelper;

/**
 * Keeps the transport of the default network: "wifi", "mobile", "ethernet", "other" or "none".
 */
public class NetworkUtil {

    private volatile String networkType = null;

    public void startListenNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        networkType = CheckConfigHelper.getNetworkType(cm.getNetworkCapabilities(cm.getActiveNetwork()));
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                networkType = CheckConfigHelper.getNetworkType(capabilities);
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
            networkType = CheckConfigHelper.getNetworkType(activity);
        }
        return networkType;
    }
}
