/*
 * Loads and shows full-screen interstitials through the Google Mobile Ads SDK in one of three
 * modes taken from the config: an Ad Manager load, a buffer kept filled by
 * InterstitialAdPreloader, or a plain single load. Loaded ads are held in interstitialAd and wired
 * to one shared FullScreenContentCallback that reports display, clicks, dismissal and show
 * failures to showCallback. In preload mode the ad is only taken from the buffer inside show.
 * isShowing, isLoading, interstitialAd and the buffer state together decide readiness.
 */
package com.norvomex.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

public class AdmobInterstitialAd extends AdmobBaseAd {

    /**
     * Holds at most one ad; it is cleared on load failure, dismissal and show failure, and in
     * preload mode replaced by each poll.
     */
    private InterstitialAd interstitialAd;

    @Override
    public void destroy() {
        if (interstitialAd != null) {
            // Detaching the callback stops the released ad from calling back into this object.
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
        // Stops the preload buffer for this ad unit.
        if (isPreload){
            InterstitialAdPreloader.destroy(adUnit);
        }
        loadCallback = null;
        showCallback = null;
        revenueCallback = null;
        isLoading = false;
    }

    @Override
    public boolean isReady() {
        // Ready when nothing is showing and either a held ad exists with no load in flight, or
        // preloading is on and the buffer has an ad; with preload on, no held ad and one buffered
        // ad, the second operand makes it true.
        return !isShowing && (((interstitialAd != null) && !isLoading)
                || (isPreload && InterstitialAdPreloader.isAdAvailable(adUnit)));
    }

    @Override
    public void loadAd() {
        // Ad Manager takes precedence: with both admanager and preload set, this single load is
        // used and the preloader is not started here.
        if (isAdmanager) {
            AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
            AdManagerInterstitialAd.load(context, adUnit, request, new AdManagerInterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    onLoadFailed(loadAdError);
                }

                @Override
                public void onAdLoaded(@NonNull AdManagerInterstitialAd ad) {
                    onLoadSuccess(ad);
                }
            });
        } else if(isPreload){
            // The buffer size is the configured preload count, so a preload of 3 asks the SDK to
            // keep up to three ads; this callback only reports readiness and the ad itself is
            // polled in show.
            InterstitialAdPreloader.start(adUnit, new PreloadConfiguration.Builder(adUnit)
                            .setBufferSize(preloadCount)
                            .build(),
                    new PreloadCallbackV2() {
                        @Override
                        public void onAdPreloaded(@NonNull String preloadId, ResponseInfo responseInfo) {
                            // No ad is stored here; readiness comes from isAdAvailable instead.
                            isLoading = false;
                            if (loadCallback != null) {
                                loadCallback.onLoadSuccess(AdmobInterstitialAd.this);
                            }
                        }

                        @Override
                        public void onAdFailedToPreload(@NonNull String preloadId, @NonNull AdError adError) {
                            isLoading = false;
                            interstitialAd = null;
                            if (loadCallback != null) {
                                loadCallback.onLoadFailed(AdmobInterstitialAd.this, adError.getCode(), adError.getMessage());
                            }
                        }

                        @Override
                        public void onAdsExhausted(@NonNull String preloadId) {
                            isLoading = false;
                            interstitialAd = null;
                            if (loadCallback != null) {
                                // Exhaustion is reported as a load failure with code -2 and the
                                // message "exhausted".
                                loadCallback.onLoadFailed(AdmobInterstitialAd.this, -2, "exhausted");
                            }
                        }
                    });
        }else {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, this.adUnit, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    onLoadFailed(loadAdError);
                }

                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    onLoadSuccess(ad);
                }
            });
        }
    }

    @Override
    public void show(AdShowCallback showCallback) {
        // The failure goes to the passed callback and the showCallback field is left unchanged.
        if (!isReady()) {
            showCallback.onAdShowFailed(this, -1, "Ad not ready");
            return;
        }

        this.showCallback = showCallback;

        if (isPreload) {
            // pollAd removes an ad from the buffer, so each show uses one; the paid listener and
            // content callback are attached here because preloaded ads never pass through
            // onLoadSuccess.
            interstitialAd = InterstitialAdPreloader.pollAd(adUnit);
            if (interstitialAd != null) {
                fetchNetworkName(interstitialAd);
                interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                interstitialAd.setOnPaidEventListener(this);
            }
        }

        if (interstitialAd != null) {
            // Set before showing so isReady is false while the ad is on screen; the dismissal and
            // show-failure callbacks clear it.
            isShowing = true;
            interstitialAd.show(context);
        }
    }


    /**
     * Common failure path for the Ad Manager and plain loads; dropping the held ad makes isReady
     * false, and a loadCallback cleared by destroy silences the report.
     */
    private void onLoadFailed(LoadAdError loadAdError) {
        isLoading = false;
        interstitialAd = null;

        if (loadCallback == null) {
            return;
        }

        loadCallback.onLoadFailed(this, loadAdError.getCode(), loadAdError.getMessage());
    }

    /**
     * Also receives AdManagerInterstitialAd, a subclass of InterstitialAd; both listeners are
     * attached before loadCallback fires, so a caller that shows at once finds them already wired.
     */
    private void onLoadSuccess(InterstitialAd interstitialAd) {
        isLoading = false;
        this.interstitialAd = interstitialAd;

        this.interstitialAd.setOnPaidEventListener(this);
        this.interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);

        // networkName is set before the load callback so that callback can read it.
        fetchNetworkName(interstitialAd);

        if (loadCallback == null) {
            return;
        }
        loadCallback.onLoadSuccess(this);
    }

    /**
     * One instance serves every ad this object shows; its checks on showCallback cover events that
     * arrive after destroy has cleared it.
     */
    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            isShowing = false;
            // Dropping the shown ad keeps isReady false until a new load succeeds or, with
            // preloading, the buffer holds an ad.
            interstitialAd = null;

            if (showCallback == null) {
                return;
            }

            showCallback.onAdClosed(AdmobInterstitialAd.this, false);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            isShowing = false;
            interstitialAd = null;

            if (showCallback == null) {
                return;
            }
            showCallback.onAdShowFailed(AdmobInterstitialAd.this, adError.getCode(), adError.getMessage());
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Display is reported when full-screen content appears; impressions are not reported
            // at all.
            if (showCallback == null) {
                return;
            }
            showCallback.onAdDisplayed(AdmobInterstitialAd.this);
        }

        @Override
        public void onAdImpression() {
        }

        @Override
        public void onAdClicked() {
            if (showCallback == null) {
                return;
            }
            showCallback.onAdClicked(AdmobInterstitialAd.this);
        }
    };

    private void fetchNetworkName(InterstitialAd interstitialAd) {
        try {
            // Without adapter info the source is reported as "admob"; any exception is only
            // printed and networkName keeps its previous value.
            if (interstitialAd.getResponseInfo().getLoadedAdapterResponseInfo() != null) {
                networkName = interstitialAd.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
            } else {
                networkName = "admob";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
