/*
 * Wraps a Google Mobile Ads banner view so it fits the shared ad lifecycle. Init builds one view,
 * an AdManagerAdView or an AdView depending on the admanager flag, sized to the screen width.
 * loadAd requests an ad into that view, and its listener reports load results to loadCallback and
 * impressions and clicks to showCallback. show and close only toggle visibility and pause or
 * resume the same view, while destroy detaches and releases it. The isLoaded and isShown flags
 * together decide readiness.
 */
package com.norvomex.ads;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.norvomex.base.ad.AdType;

import org.json.JSONObject;

public class AdmobBannerAd extends AdmobBaseAd {

    /**
     * Created once in init; loadAd and show use it without a null check, so init must run before
     * either of them.
     */
    private BaseAdView baseAdView;
    private boolean isLoaded = false;
    private boolean isShown = false;

    @Override
    public void destroy() {
        // The view is removed from whatever container holds it before it is destroyed, so no
        // layout keeps a released view.
        if (baseAdView != null && baseAdView.getParent() != null) {
            ((ViewGroup) baseAdView.getParent()).removeView(baseAdView);
        }

        if (baseAdView != null) {
            baseAdView.destroy();
            baseAdView = null;
        }

        // With revenueCallback cleared, onPaidEvent in the base class forwards no late paid event
        // after teardown.
        revenueCallback = null;
        isLoaded = false;
        isLoading = false;
    }

    @Override
    public void init(AdType adType, JSONObject adConfig, AdRevenueCallback revenueCallback, Activity activity) {
        // super.init sets isAdmanager, which createBannerAd reads to choose the view class, so
        // this order is required.
        super.init(adType, adConfig, revenueCallback, activity);
        createBannerAd();
    }

    @Override
    public void close() {
        isShown = false;
        if (baseAdView != null) {
            // GONE hides the banner without freeing it and pause stops its activity, so a later
            // show can bring the same view back with resume.
            baseAdView.setVisibility(View.GONE);
            baseAdView.pause();
        }
    }

    @Override
    public void show(AdShowCallback showCallback) {
        isShown = true;
        this.showCallback = showCallback;
        // Only visibility and activity change here; the ad must already have come through loadAd,
        // and the displayed report arrives later from onAdImpression.
        baseAdView.setVisibility(View.VISIBLE);
        baseAdView.resume();
    }

    @Override
    public void loadAd() {
        // Both flags reset so isReady reports false until onAdLoaded fires for this new request.
        isLoaded = false;
        isShown = false;

        // The cast holds because createBannerAd built an AdManagerAdView whenever isAdmanager was
        // true, and an AdManagerAdRequest needs that view type.
        if (isAdmanager) {
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            ((AdManagerAdView) this.baseAdView).loadAd(adRequest);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            this.baseAdView.loadAd(adRequest);
        }
    }

    @Override
    public View getView() {
        return baseAdView;
    }

    @Override
    public boolean isReady() {
        // After onAdLoaded this is true; show sets isShown so it turns false, and close clears
        // isShown again, which makes the same loaded banner ready once more.
        return isLoaded && !isShown;
    }

    private AdListener createAdListener() {
        return new AdListener() {

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                // Clears isLoading so a new load can follow, and passes the SDK error code and
                // message on unchanged.
                isLoading = false;
                loadCallback.onLoadFailed(AdmobBannerAd.this, adError.getCode(), adError.getMessage());
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdImpression() {
                // An impression, not the opened event, is what counts as displayed; it goes to the
                // callback that show stored.
                showCallback.onAdDisplayed(AdmobBannerAd.this);
            }

            @Override
            public void onAdLoaded() {
                isLoading = false;
                isLoaded = true;

                // networkName is filled before onLoadSuccess so the load callback can already read
                // the serving source.
                fetchNetworkName(baseAdView);
                loadCallback.onLoadSuccess(AdmobBannerAd.this);
            }

            @Override
            public void onAdClicked() {
                showCallback.onAdClicked(AdmobBannerAd.this);
            }
        };
    }

    private void createBannerAd() {
        BaseAdView adView;
        if (isAdmanager) {
            adView = new AdManagerAdView(context);
        } else {
            adView = new AdView(context);
        }
        this.baseAdView = adView;

        // Blocking descendant focus keeps the ad's child views from taking focus away from the
        // host layout.
        this.baseAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.baseAdView.setAdUnitId(adUnit);
        this.baseAdView.setAdSize(getAdSize(context));
        this.baseAdView.setAdListener(createAdListener());

        // Paid events go to onPaidEvent in the base class, which records price and currency.
        this.baseAdView.setOnPaidEventListener(this);
    }

    private AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The adaptive size call takes density-independent units: 1080 px at density 2.75 gives
        // 392.7, truncated to 392, and the SDK picks the height for the current orientation.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    private void fetchNetworkName(BaseAdView baseAdView) {
        try {
            // Without adapter info the source is reported as "admob"; any exception, such as from
            // absent response info, is only printed and networkName keeps its earlier value.
            if (baseAdView.getResponseInfo().getLoadedAdapterResponseInfo() != null) {
                networkName = baseAdView.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
            } else {
                networkName = "admob";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
