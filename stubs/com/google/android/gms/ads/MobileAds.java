// Stand-in for Google Mobile Ads (not served): SDK start and request settings.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /**
     * There are no mediation adapters to start here: the SDK is ready at once, which it reports on the main thread.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        AdServer.post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }
}
