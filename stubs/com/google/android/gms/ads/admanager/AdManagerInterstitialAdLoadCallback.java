// Stand-in for Google Mobile Ads (not served): the result of an Ad Manager interstitial load.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.LoadAdError;

public abstract class AdManagerInterstitialAdLoadCallback {
    public abstract void onAdLoaded(AdManagerInterstitialAd ad);

    public abstract void onAdFailedToLoad(LoadAdError error);
}
