// Stand-in for Google Mobile Ads (not served): an interstitial ad, shown full screen once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    protected InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        AdServer.answer(() -> callback.onAdLoaded(new InterstitialAd()), callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        present(null);
    }
}
