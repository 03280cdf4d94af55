// Stand-in for Google Mobile Ads (not served): a rewarded ad, shown full screen once; watched to its end, it rewards.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd extends FullScreenAd {
    RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        AdServer.answer(() -> callback.onAdLoaded(new RewardedAd()), callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        present(() -> rewardListener.onUserEarnedReward(new RewardItem()));
    }
}
