// Stand-in for Google Mobile Ads (not served): a preloader's callbacks.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.ResponseInfo;

public abstract class PreloadCallbackV2 {
    public void onAdPreloaded(String preloadId, ResponseInfo responseInfo) {
    }

    public void onAdFailedToPreload(String preloadId, AdError error) {
    }

    public void onAdsExhausted(String preloadId) {
    }
}
