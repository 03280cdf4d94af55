// Stand-in for Google Mobile Ads (not served): an Ad Manager interstitial.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Loads ignore the context, ad unit id and request here, unlike the SDK; AdServer's fill switch
 * decides.
 */
public final class AdManagerInterstitialAd extends InterstitialAd {
    private AdManagerInterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request, AdManagerInterstitialAdLoadCallback callback) {
        AdServer.answer(() -> callback.onAdLoaded(new AdManagerInterstitialAd()), callback::onAdFailedToLoad);
    }
}
