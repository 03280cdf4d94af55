// Stand-in for Google Mobile Ads (not served): the interstitial preloader, a buffer of loaded ads per preload id.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.preload.PreloadBuffer;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

/**
 * Preloaded interstitials here are new objects from one PreloadBuffer fed by AdServer, not loads
 * of the configured ad unit.
 */
public final class InterstitialAdPreloader {
    private static final PreloadBuffer<InterstitialAd> BUFFERS = new PreloadBuffer<>(InterstitialAd::new);

    private InterstitialAdPreloader() {
    }

    public static void start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        BUFFERS.start(preloadId, configuration, callback);
    }

    public static boolean isAdAvailable(String preloadId) {
        return BUFFERS.isAdAvailable(preloadId);
    }

    public static InterstitialAd pollAd(String preloadId) {
        return BUFFERS.pollAd(preloadId);
    }

    public static void destroy(String preloadId) {
        BUFFERS.destroy(preloadId);
    }
}
