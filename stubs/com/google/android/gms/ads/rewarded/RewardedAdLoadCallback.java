// Stand-in for Google Mobile Ads (not served): the result of a rewarded load.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public abstract void onAdLoaded(RewardedAd ad);

    public abstract void onAdFailedToLoad(LoadAdError error);
}
