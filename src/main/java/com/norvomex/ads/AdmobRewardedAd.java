/*
 * Wraps a Google Mobile Ads rewarded ad in the BaseAd load and show contract. It works in one of
 * two modes chosen by isPreload: an SDK preloader that keeps preloadCount ads buffered, or a
 * single ad fetched with RewardedAd.load. Load results reach loadCallback. show takes the ad (in
 * preload mode it is polled from the buffer), attaches the shared fullScreenContentCallback and
 * this object as reward listener, then shows it. Display, click, close and failure events go to
 * showCallback. isShowing and isRewarded are reset around each show, and isReady reads both.
 */
package com.norvomex.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAdPreloader;

public class AdmobRewardedAd extends AdmobBaseAd implements OnUserEarnedRewardListener {

    /**
     * Holds the directly loaded ad, or in preload mode the ad polled at show time; set to null on
     * dismissal, show failure, load failure and destroy.
     */
    private RewardedAd rewardedAd = null;
    /**
     * Cleared when a show starts, set by onUserEarnedReward and passed to onAdClosed, so it only
     * describes the latest show.
     */
    protected boolean isRewarded = false;

    /**
     * Uses the source name of the adapter that filled the ad, or "admob" when the response has no
     * loaded adapter; if anything throws, networkName keeps its earlier value.
     */
    private void fetchNetworkName(RewardedAd ad) {
        try {
            networkName = ad.getResponseInfo().getLoadedAdapterResponseInfo() == null
                ? "admob" : ad.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        if (rewardedAd != null) {
            // Detaching the callback stops later SDK events from reaching this object's
            // full-screen handler once the ad is released.
            rewardedAd.setFullScreenContentCallback(null);
            rewardedAd = null;
        }
        if (isPreload) {
            RewardedAdPreloader.destroy(adUnit);
        }

        // Callbacks are dropped so pending load results find loadCallback null and report nothing;
        // isShowing is not reset here, destroyForShutdown does that.
        loadCallback = null;
        showCallback = null;
        revenueCallback = null;
        isLoading = false;
        isRewarded = false;
    }

    @Override
    public boolean isReady() {
        // && binds tighter than ||, so the isLoading check applies only to a directly loaded ad;
        // in preload mode an ad in the SDK buffer is enough, as long as nothing is showing.
        return !isShowing && (rewardedAd != null && !isLoading || isPreload && RewardedAdPreloader.isAdAvailable(adUnit));
    }

    @Override
    public void loadAd() {
        if (isPreload) {
            // Preload mode returns right after starting the preloader, so rewardedAd stays
            // untouched until show polls an ad.
            RewardedAdPreloader.start(
                adUnit,
                new PreloadConfiguration.Builder(adUnit)
                    .setBufferSize(preloadCount)
                    .build(),
                new PreloadCallbackV2() {
                    @Override
                    public void onAdPreloaded(@NonNull String preloadAdUnitId, @Nullable ResponseInfo responseInfo) {
                        isLoading = false;
                        try {
                            // responseInfo may be null and the adapter info may be missing; either
                            // one throws here and falls back to "admob", whereas fetchNetworkName
                            // checks for null first.
                            networkName = responseInfo.getLoadedAdapterResponseInfo().getAdSourceName();
                        } catch (Exception e) {
                            e.printStackTrace();
                            networkName = "admob";
                        }
                        if (loadCallback != null) {
                            loadCallback.onLoadSuccess(AdmobRewardedAd.this);
                        }
                    }

                    @Override
                    public void onAdFailedToPreload(@NonNull String preloadAdUnitId, @NonNull AdError error) {
                        isLoading = false;
                        rewardedAd = null;
                        if (loadCallback != null) {
                            loadCallback.onLoadFailed(AdmobRewardedAd.this, error.getCode(), error.getMessage());
                        }
                    }

                    @Override
                    public void onAdsExhausted(@NonNull String preloadAdUnitId) {
                        isLoading = false;
                        rewardedAd = null;
                        if (loadCallback != null) {
                            // Running out of buffered ads is reported as a load failure with code
                            // -2 and message "exhaust", separate from SDK error codes.
                            loadCallback.onLoadFailed(AdmobRewardedAd.this, -2, "exhaust");
                        }
                    }
                }
            );
            return;
        }

        RewardedAd.load(
            context,
            adUnit,
            isAdmanager ? new AdManagerAdRequest.Builder().build() : new AdRequest.Builder().build(),
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    isLoading = false;
                    rewardedAd = ad;
                    // Listeners are attached as soon as the ad loads, so paid events and
                    // full-screen events reach this object before show is called.
                    rewardedAd.setOnPaidEventListener(AdmobRewardedAd.this);
                    rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                    fetchNetworkName(ad);

                    if (loadCallback != null) {
                        loadCallback.onLoadSuccess(AdmobRewardedAd.this);
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    isLoading = false;
                    rewardedAd = null;

                    if (loadCallback != null) {
                        loadCallback.onLoadFailed(AdmobRewardedAd.this, error.getCode(), error.getMessage());
                    }
                }
            }
        );
    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        // The SDK calls this through the listener given to rewardedAd.show, before the ad is
        // dismissed.
        isRewarded = true;
    }

    @Override
    public void show(AdShowCallback cb) {
        // If the ad is not ready, the call fails at once with code -1 and showCallback keeps its
        // old value.
        if (!isReady()) {
            cb.onAdShowFailed(this, -1, "Ad not ready");
            return;
        }

        showCallback = cb;

        if (isPreload) {
            // pollAd takes the ad out of the buffer, so it gets the same listeners that a direct
            // load attaches.
            rewardedAd = RewardedAdPreloader.pollAd(adUnit);
            if (rewardedAd != null) {
                fetchNetworkName(rewardedAd);
                rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                rewardedAd.setOnPaidEventListener(this);
            }
        }

        if (rewardedAd != null) {
            // isShowing is set before show so isReady and load refuse to run while the ad is on
            // screen.
            isShowing = true;
            isRewarded = false;
            rewardedAd.show(context, this);
        }
    }

    /**
     * Both modes share this callback; dismissal and show failure each clear rewardedAd and
     * isShowing so that a new load or show can follow.
     */
    FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            if (showCallback != null)
                showCallback.onAdClicked(AdmobRewardedAd.this);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // A shown ad cannot be shown again, so in direct mode isReady stays false until loadAd
            // runs again.
            rewardedAd = null;
            isShowing = false;
            if (showCallback != null)
                showCallback.onAdClosed(AdmobRewardedAd.this, isRewarded);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            rewardedAd = null;
            isShowing = false;
            if (showCallback != null)
                showCallback.onAdShowFailed(AdmobRewardedAd.this, adError.getCode(), adError.getMessage());
        }

        @Override
        public void onAdImpression() {

        }

        @Override
        public void onAdShowedFullScreenContent() {
            if (showCallback != null)
                showCallback.onAdDisplayed(AdmobRewardedAd.this);
        }
    };
}
