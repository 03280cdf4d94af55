// Stand-in for the Xiaomi GetApps install-referrer client's listener (com.miui.referrer.api), not served: the AppsFlyer SDK links against it.
package com.miui.referrer.api;

/**
 * Only the listener type; the client class is absent, so the AppsFlyer SDK leaves this referrer
 * source off.
 */
public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
