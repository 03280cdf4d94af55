// Stand-in for Google Mobile Ads (not served): a rewarded ad, shown full screen once; watched to its end, it rewards.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public final class RewardedAd {
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;

    RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        AdServer.answer(() -> callback.onAdLoaded(new RewardedAd()), callback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        AdServer.present(callback, paidListener, () -> rewardListener.onUserEarnedReward(new RewardItem()));
    }
}
