/*
 * Keeps the ad state for one app process in static fields: banner, interstitial and rewarded ads
 * built from a JSON config, their listeners, a main-thread Handler, and the on-screen banner
 * container. init must run first, because it stores the Activity and listeners and fills the three
 * lists. After that, showAd and showBanner pick the highest-priced ready ad, and the shared load,
 * show and revenue callbacks drive retries, fallbacks, listener events and per-session price
 * totals in LocalStorage. Without a strategy bridge, reloads are posted on the Handler and a
 * ten-minute check re-queues ads that are not ready. Once setStrategyBridge installs a bridge,
 * reloads are left to the bridge, except for banners that are not suspended.
 */
package com.norvomex.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norvomex.base.ad.AdType;
import com.norvomex.base.local.LocalStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so every caller shares one set of ad lists, one banner container and one
 * Handler queue.
 */
public class AdCore {
    private static final String TAG = "hoho";
    /**
     * 600000 ms is the 10-minute period between runs of checkExpiredAds.
     */
    private static final int EXPIRED_CHECK_INTERVAL = 600000;

    /**
     * A non-null bridge switches on scheduler mode, which receives load and show events and takes
     * over non-banner reloads.
     */
    private static BlastAdStrategyBridge strategyBridge;
    private static boolean schedulerMode = false;
    /**
     * Holds whether the scheduler has suspended the banner, and the position to bring back; -1
     * means no position, and restoreSchedulerBanner then does nothing.
     */
    private static boolean schedulerSuspendedBanner = false;
    private static int schedulerSuspendedBannerPos = -1;

    /**
     * Set by init and used to build ads, convert dp and add the banner container, so init must run
     * before any banner is shown.
     */
    private static Activity context;
    /**
     * Re-runs showBanner with the remembered position, which may just mark the banner pending
     * again if none is ready or the refresh time has not passed.
     */
    public static void retryPendingBanner() {
        if (pendingBanner) {
            showBanner(pendingBannerPos);
        }
    }

    private static final List<BaseAd> interstitialAds = new ArrayList<>();
    private static final List<BaseAd> rewardedAds = new ArrayList<>();
    private static final List<BaseAd> bannerAds = new ArrayList<>();
    /**
     * init fills all three entries, and the callbacks below look up the listener by the ad's type.
     */
    private static final Map<AdType, MyAdListener> adListeners = new HashMap<>();

    /**
     * All posted work runs on the main looper: ad reloads (each BaseAd is posted as a Runnable),
     * the expiry check and banner refresh lambdas.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Looks only at interstitial and rewarded ads; banners are not checked here.
     */
    private static final Runnable checkExpiredAds = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "check expired ads");

            for (BaseAd ad : interstitialAds) {
                if (!ad.isReady()) {
                    // scheduleReload skips an ad that already has a pending reload because of its
                    // delayed flag, so repeated checks do not stack duplicate posts.
                    scheduleReload(ad);
                }
            }
            for (BaseAd ad : rewardedAds) {
                if (!ad.isReady()) {
                    scheduleReload(ad);
                }
            }

            // Re-posts itself every 10 minutes; destroyAllAds and setStrategyBridge with a bridge
            // stop the chain by removing it from the Handler.
            handler.postDelayed(getCheckExpiredAdsTask(), EXPIRED_CHECK_INTERVAL);
        }
    };

    /**
     * Set when a banner was asked for but could not be shown; the load-success callback,
     * tryRefresh and retryPendingBanner show it later at pendingBannerPos.
     */
    private static boolean pendingBanner = false;
    private static int pendingBannerPos = -1;

    private static BaseAd showingBannerAd;
    private static FrameLayout bannerContainer;
    /**
     * -1 together with a refresh time of 0 lets isBannerShowEnoughTime pass before the first
     * banner has been shown.
     */
    private static long bannerShownTimeStamp = -1;
    private static int currentBannerPos = -1;
    private static int bannerRefreshSeconds = 0;
    /**
     * Set by showAd and compared with the clock in onAdShowFailed to decide whether a fallback ad
     * may still be shown.
     */
    private static long startShowAdTime = 0;

    private static int keepEcpmSessions = 1; // 默认保存1个session

    /**
     * Reset only by the public closeBanner; showBanner sets it with compareAndSet so the banner
     * listener gets its show event once after each public close, and closes by suspend or destroy
     * leave it set.
     */
    private static final AtomicBoolean isClientCallShowBanner = new AtomicBoolean(false);
    /**
     * Shared by all show calls; each handler reports to the strategy bridge where needed,
     * reschedules reloads, and forwards to the listener for the ad's type.
     */
    private static final BaseAd.AdShowCallback adShowCallback = new BaseAd.AdShowCallback() {
        @Override
        public void onAdClicked(BaseAd ad) {
            AdType adType = ad.getAdType();
            String adUnit = ad.getAdUnit();
            Log.d(TAG, "click " + adType + " " + adUnit);

            // Banner clicks are only logged and not sent to the listener.
            if (ad.getAdType() != AdType.BANNER) {
                AdCore.getAdListeners().get(ad.getAdType()).onAdClicked(ad.getAdUnit(), ad.getPlatform(), ad.getNetworkName(), ad.getSegments());
            }
        }

        @Override
        public void onAdClosed(BaseAd ad, boolean isRewarded) {
            AdType adType = ad.getAdType();
            String adUnit = ad.getAdUnit();
            Log.d(TAG, "close " + adType + " " + adUnit + " with rewarded " + isRewarded);

            // The bridge is told the show ended before a reload is queued; in scheduler mode that
            // reload is skipped by shouldSkipLegacyReload.
            reportShowFinished(ad);
            scheduleReload(ad);

            if (ad.getAdType() != AdType.BANNER) {
                AdCore.getAdListeners().get(ad.getAdType()).onAdClosed(isRewarded, ad.getPlatform(), ad.getAdUnit(), ad.getNetworkName(), ad.getSegments());
            }
        }

        @Override
        public void onAdDisplayed(BaseAd ad) {
            AdType adType = ad.getAdType();
            String adUnit = ad.getAdUnit();
            Log.d(TAG, "show " + adType + " " + adUnit + " success");

            // Banners also reach the listener here, unlike clicks and closes.
            reportShowStarted(ad);
            AdCore.getAdListeners().get(ad.getAdType()).onAdShowSuccess(ad.getAdUnit(), ad.getPlatform(), ad.getNetworkName(), ad.getSegments());

            // For an ad with a refresh time, the next load is queued as soon as it is displayed.
            // For example, with 30 refresh seconds the ad is posted to run 30000 ms later.
            if (ad.getRefreshSeconds() > 0) {
                scheduleReload(ad);
            }
        }

        @Override
        public void onAdShowFailed(BaseAd ad, int errorCode, String errorMsg) {
            AdType adType = ad.getAdType();
            String adUnit = ad.getAdUnit();
            Log.d(TAG, "show " + adType + " " + adUnit + " failed");

            reportShowFinished(ad);
            scheduleReload(ad);

            if (ad.getAdType() != AdType.BANNER) {
                boolean fallbackAttempted = false;
                // The fallback is only tried within 5000 ms of the last showAd call, so a failure
                // that arrives much later does not open a second ad on its own.
                if (SystemClock.elapsedRealtime() - AdCore.getStartShowAdTime() < 5000) {
                    // The choice excludes the failed ad but includes secondary ads and does not
                    // notify the other ads of a loss, unlike getHighestPriceAd.
                    BaseAd nextAd = getHighestPriceAdExcluding(ad.getAdType(), ad);
                    if (nextAd != null) {
                        fallbackAttempted = true;
                        Log.d(TAG, String.format("fallback to next ad %s %s (price=%.4f)", 
                                nextAd.getAdType(), nextAd.getAdUnit(), nextAd.getPrice()));
                        nextAd.show(AdCore.getAdShowCallback());
                    }
                }
                AdCore.getAdListeners().get(ad.getAdType()).onAdShowFailed(ad.getAdUnit(), ad.getPlatform(), 
                        errorMsg, ad.getNetworkName(), ad.getSegments(), fallbackAttempted);
            }
        }
    };

    /**
     * Shared by every load call; it feeds the bridge, the value-tag processor and listeners, and
     * completes a pending banner once one loads.
     */
    private static final BaseAd.AdLoadCallback adLoadCallback = new BaseAd.AdLoadCallback() {
        @Override
        public void onLoadStart(BaseAd ad) {
            AdType adType = ad.getAdType();
            String adUnit = ad.getAdUnit();
            Log.d(TAG, "start load " + adType + " " + adUnit);

            reportLoadStarted(ad);
            AdCore.getAdListeners().get(ad.getAdType()).onAdLoadStart(ad.getAdUnit(), ad.getPlatform(), ad.getSegments());
        }

        @Override
        public void onLoadSuccess(BaseAd ad) {
            Log.d(TAG, String.format("loaded %s %s with price %f", ad.getAdType(), ad.getAdUnit(), ad.getPrice()));
            
            ad.onLoadSuccess();
            
            reportLoadSuccess(ad);

            // For interstitials on the platform key checked here, price times 1000 goes to
            // AdValueTagProcessor at load time; for example, a price of 0.004 sends 4.0. The
            // revenue callback does the same for another platform key.
            if (ad.getAdType() == AdType.INTERSTITIAL && ad.platform.equals("max")) {
                AdValueTagProcessor.getInstance().onAdLoaded(ad.price * 1000);
            }

            if (ad.getAdType() != AdType.BANNER) {
                // The last argument is the load time in milliseconds, measured from the ad's load
                // start time on the elapsed-realtime clock.
                AdCore.getAdListeners().get(ad.getAdType()).onAdLoadSuccess(ad.getAdUnit(), ad.getPlatform(),
                        ad.getNetworkName(), ad.getSegments(), (int) (SystemClock.elapsedRealtime() - ad.getLoadStartTime()));
            }

            // The pending flag is cleared at once, but pendingBannerPos keeps its value, so the
            // posted showBanner still receives the requested position.
            if (ad.getAdType() == AdType.BANNER && isBannerPending()) {
                clearPendingBanner();
                // The show is posted to the Handler instead of being called inline, so it runs on
                // a later main-loop turn after this callback returns.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showBanner(AdCore.getPendingBannerPos());
                    }
                });
            }
        }

        @Override
        public void onLoadFailed(BaseAd ad, int errorCode, String errorMessage) {
            AdType adType = ad.getAdType();
            String adUnit = ad.getAdUnit();
            Log.d(TAG, "failed load " + adType + " " + adUnit + " with " + errorCode + " " + errorMessage);

            ad.onLoadFailed(errorCode, errorMessage);

            reportLoadFailed(ad, errorMessage);
            // Every failed load is re-queued after its delay unless scheduler mode or an existing
            // pending reload skips it.
            scheduleReload(ad);

            // The listener hears of load failures only for non-banner ads, only when the error
            // code is not -1, and only when the ad does not report the error as a no-fill.
            if (ad.getAdType() != AdType.BANNER && errorCode != -1 && !ad.isNofillError(errorCode, errorMessage)) {
                AdCore.getAdListeners().get(ad.getAdType()).onAdLoadFailure(ad.getAdUnit(), ad.getPlatform(),
                        errorCode, errorMessage, ad.getSegments(), (int) (SystemClock.elapsedRealtime() - ad.getLoadStartTime()));
            }
        }
    };

    /**
     * Passed to each ad in init and called per paid impression; it adds to the session price
     * totals before notifying the listener.
     */
    private static final BaseAd.AdRevenueCallback revenueCallback = new BaseAd.AdRevenueCallback() {
        @Override
        public void onAdRevenuePaid(BaseAd ad) {
            Log.d(TAG, "onAdRevenuePaid: " + ad.getAdType() + " " + ad.getAdUnit() + " " + ad.getPrice() + " " + ad.getNetworkName() + " " + ad.getCurrencyCode());

            recordRevenue(ad);

            if (ad.getAdType() == AdType.INTERSTITIAL && ad.platform.equals("admob")) {
                AdValueTagProcessor.getInstance().onAdLoaded(ad.price * 1000);
            }

            AdCore.getAdListeners().get(ad.getAdType()).onAdRevenuePaid(ad.getPrice(), ad.getAdUnit(), ad.getPlatform(), ad.getCurrencyCode(), ad.getNetworkName(), ad.getSegments());
        }
    };

    public static Map<AdType, MyAdListener> getAdListeners() {
        return adListeners;
    }

    public static BaseAd.AdShowCallback getAdShowCallback() {
        return adShowCallback;
    }

    /**
     * Removes every banner Runnable still queued on the Handler and clears its delayed flag, so
     * later scheduleReload calls for those banners are not skipped.
     */
    private static void cancelBannerScheduledReloads() {
        for (BaseAd ad : bannerAds) {
            if (ad == null) {
                continue;
            }
            handler.removeCallbacks(ad);
            ad.delayed = false;
        }
    }

    /**
     * Also clears any scheduler suspension and resets the client-show flag, so the next banner
     * shown reports onAdShowSuccess again.
     */
    public static void closeBanner() {
        isClientCallShowBanner.set(false);
        closeBanner(true);
    }

    /**
     * With false, the scheduler suspension and its saved position survive, which
     * suspendBannerByScheduler and destroyAllAds rely on.
     */
    private static void closeBanner(boolean clearSchedulerSuspend) {
        if (clearSchedulerSuspend) {
            schedulerSuspendedBanner = false;
            schedulerSuspendedBannerPos = -1;
        }
        pendingBanner = false;
        try {
            if (bannerContainer != null) {
                // Children are removed from the last index down, so removing one does not shift
                // the children still to be visited.
                for (int i = bannerContainer.getChildCount() - 1; i >= 0; --i) {
                    View childView = bannerContainer.getChildAt(i);
                    if (childView != null) {
                        bannerContainer.removeView(childView);
                    }
                }
            }
        } catch (Throwable e) {
        }
        // close() runs inside a try, so any Throwable it throws is dropped and showingBannerAd is
        // still cleared.
        if (showingBannerAd != null) {
            try {
                showingBannerAd.close();
            } catch (Throwable ignored) {
            }
            showingBannerAd = null;
        }
    }

    /**
     * Needs string fields platform and adUnit; a missing field throws inside the try and the
     * method returns null, so parseAds leaves that entry out.
     */
    private static BaseAd createAdFromConfig(AdType adType, JSONObject adConfig) {
        try {
            String platform = adConfig.getString("platform");
            String adUnit = adConfig.getString("adUnit");

            BaseAd ad = createBaseAdForPlatform(platform, adType);
            if (ad == null) {
                Log.d(TAG, "unsupported ad " + platform + " " + adUnit);
                return null;
            }

            // Uses the static context, so init must assign it before any config is parsed.
            ad.init(adType, adConfig, revenueCallback, context);
            
            // 输出创建的广告类型
            Log.d(TAG, "Created ad instance: " + ad.getClass() + " for platform: " + platform + ", adUnit: " + adUnit);
            
            return ad;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for an unknown platform key. Any reflection failure (class not found or not
     * instantiable) is thrown to createAdFromConfig, which catches it and returns null.
     */
    private static BaseAd createBaseAdForPlatform(String platform, AdType adType) throws Exception {
        switch (platform) {
            case "admob":
                switch (adType) {
                    case INTERSTITIAL:
                        return AdmobInterstitialAd.class.newInstance();
                    case REWARDED:
                        return AdmobRewardedAd.class.newInstance();
                    default:
                        return AdmobBannerAd.class.newInstance();
                }
            case "max":
                switch (adType) {
                    case INTERSTITIAL:
                        return (BaseAd) Class.forName("com.norvomex.ads.MaxInterstitialAd").newInstance();
                    case REWARDED:
                        return (BaseAd) Class.forName("com.norvomex.ads.MaxRewardedAd").newInstance();
                    default:
                        return (BaseAd) Class.forName("com.norvomex.ads.MaxBannerAd").newInstance();
                }
            case "cloudx":
                switch (adType) {
                    case INTERSTITIAL:
                        return (BaseAd) Class.forName("com.norvomex.ads.CloudXInterstitialAd").newInstance();
                    case REWARDED:
                        return (BaseAd) Class.forName("com.norvomex.ads.CloudXRewardedAd").newInstance();
                    default:
                        return (BaseAd) Class.forName("com.norvomex.ads.CloudXBannerAd").newInstance();
                }
            case "msp":
                switch (adType) {
                    case INTERSTITIAL:
                        return (BaseAd) Class.forName("com.norvomex.ads.MspInterstitialAd").newInstance();
                    case REWARDED:
                        return (BaseAd) Class.forName("com.norvomex.ads.MspRewardedAd").newInstance();
                    default:
                        return (BaseAd) Class.forName("com.norvomex.ads.MspBannerAd").newInstance();
                }
            // 以下平台不支持的类型依次落到后面的平台，最终由 promotion 兜底
            case "pangle":
                switch (adType) {
                    case INTERSTITIAL:
                        return (BaseAd) Class.forName("com.norvomex.ads.PangleInterstitialAd").newInstance();
                    case REWARDED:
                        return (BaseAd) Class.forName("com.norvomex.ads.PangleRewardedAd").newInstance();
                }
            // Because these cases have no break, an unmatched type falls into the next case. For
            // example, pangle with BANNER runs through the facebook and facebook_bk3 switches
            // without a match and ends at PromotionBannerAd, while facebook with REWARDED returns
            // FacebookBK3RewardedAd.
            case "facebook":
                switch (adType) {
                    case INTERSTITIAL:
                        return (BaseAd) Class.forName("com.norvomex.ads.FacebookInterstitialAd").newInstance();
                }
            case "facebook_bk3":
                switch (adType) {
                    case INTERSTITIAL:
                        return (BaseAd) Class.forName("com.norvomex.ads.FacebookBK3InterstitialAd").newInstance();
                    case REWARDED:
                        return (BaseAd) Class.forName("com.norvomex.ads.FacebookBK3RewardedAd").newInstance();
                }
            case "promotion":
                switch (adType) {
                    case INTERSTITIAL:
                        return (BaseAd) Class.forName("com.norvomex.ads.PromotionInterstitialAd").newInstance();
                    case REWARDED:
                        return (BaseAd) Class.forName("com.norvomex.ads.PromotionRewardedAd").newInstance();
                    default:
                        return (BaseAd) Class.forName("com.norvomex.ads.PromotionBannerAd").newInstance();
                }
            case "yandex":
                switch (adType) {
                    case INTERSTITIAL:
                        return (BaseAd) Class.forName("com.norvomex.ads.YandexInterstitialAd").newInstance();
                    case REWARDED:
                        return (BaseAd) Class.forName("com.norvomex.ads.YandexRewardedAd").newInstance();
                    default:
                        return (BaseAd) Class.forName("com.norvomex.ads.YandexBannerAd").newInstance();
                }
            case "xiaomi":
                switch (adType) {
                    case INTERSTITIAL:
                        return (BaseAd) Class.forName("com.norvomex.ads.XiaomiInterstitialAd").newInstance();
                    case REWARDED:
                        return (BaseAd) Class.forName("com.norvomex.ads.XiaomiRewardedAd").newInstance();
                    default:
                        return (BaseAd) Class.forName("com.norvomex.ads.XiaomiBannerAd").newInstance();
                }
        }

        return null;
    }

    public static Runnable getCheckExpiredAdsTask() {
        return checkExpiredAds;
    }

    /**
     * A Throwable from one ad is logged, and the loop goes on to destroy the rest; the list is
     * emptied at the end.
     */
    private static void destroyAds(List<BaseAd> adList) {
        for (final BaseAd ad : adList) {
            try {
                ad.destroyForShutdown();
            } catch (Throwable tr) {
                Log.w(TAG, "destroy ad failed " + ad.getAdType() + " " + ad.getAdUnit(), tr);
            }
        }
        adList.clear();
    }

    /**
     * Tears down all ads; after this, the lists are empty until init parses a config again.
     */
    public static void destroyAllAds(String reason) {
        Log.w(TAG, "destroy all ads reason=" + reason);
        // Passing null drops every queued Runnable and message, including the expiry check, ad
        // reloads and banner refresh lambdas.
        handler.removeCallbacksAndMessages(null);
        pendingBanner = false;
        // Marks the banner as suspended with no position, so restoreSchedulerBanner returns early
        // and, in scheduler mode, banner reloads are skipped.
        schedulerSuspendedBanner = true;
        schedulerSuspendedBannerPos = -1;
        closeBanner(false);
        // The container is detached from its parent, and the next showBanner builds and adds a new
        // one.
        if (bannerContainer != null && bannerContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
        }
        bannerContainer = null;

        destroyAds(bannerAds);
        destroyAds(interstitialAds);
        destroyAds(rewardedAds);
    }

    /**
     * Rounds to the nearest pixel. For example, 60 dp at density 2.0 gives 120.5, truncated to
     * 120.
     */
    private static int dpToPx(float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static Handler getHandler() {
        return handler;
    }

    public static List getInterstitialAds() {
        return interstitialAds;
    }

    public static boolean isBannerPending() {
        return pendingBanner;
    }

    public static BaseAd.AdLoadCallback getAdLoadCallback() {
        return adLoadCallback;
    }

    /**
     * Any other type gets a new empty list that is not stored, so adding to it has no effect.
     */
    public static List<BaseAd> getAds(AdType adType) {
        switch (adType) {
            case BANNER:
                return bannerAds;
            case INTERSTITIAL:
                return interstitialAds;
            case REWARDED:
                return rewardedAds;
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Ready primary ads are preferred; ready secondary ads count only when no primary ad is ready.
     * For example, a primary at 0.002 wins over a secondary at 0.005.
     */
    public static BaseAd getHighestPriceAd(AdType adType) {
        List<BaseAd> adList = getAds(adType);
        List<BaseAd> readyAds = new ArrayList<>();

        for (BaseAd ad : adList) {
            if (ad.isReady() && !ad.isSecondary()) {
                readyAds.add(ad);
            }
        }

        if (readyAds.isEmpty()) {
            for (BaseAd ad : adList) {
                if (ad.isReady() && ad.isSecondary()) {
                    readyAds.add(ad);
                }
            }
        }

        if (!readyAds.isEmpty()) {
            // Sorts by price, highest first; Collections.sort is stable, so ads with equal prices
            // keep their config order.
            Collections.sort(readyAds, new Comparator<BaseAd>() {
                @Override
                public int compare(BaseAd ad1, BaseAd ad2) {
                    return Double.compare(ad2.getPrice(), ad1.getPrice());
                }
            });

            BaseAd highestPriceAd = readyAds.get(0);
            // Every other ad in the full list gets onLoss with the winner's network and price,
            // whether or not it is ready.
            for (int i = 0; i < adList.size(); ++i) {
                BaseAd ad = adList.get(i);
                if (ad == highestPriceAd) {
                    continue;
                }
                ad.onLoss(highestPriceAd.networkName, (float) highestPriceAd.price);
            }

            return highestPriceAd;
        }

        return null;
    }

    /**
     * Used by the show-failure fallback; it returns null when no other ad of that type is ready.
     */
    public static BaseAd getHighestPriceAdExcluding(AdType adType, BaseAd excludeAd) {
        List<BaseAd> adList = getAds(adType);
        List<BaseAd> readyAds = new ArrayList<>();

        for (BaseAd ad : adList) {
            if (ad.isReady() && ad != excludeAd) {
                readyAds.add(ad);
            }
        }

        if (!readyAds.isEmpty()) {
            Collections.sort(readyAds, new Comparator<BaseAd>() {
                @Override
                public int compare(BaseAd ad1, BaseAd ad2) {
                    return Double.compare(ad2.getPrice(), ad1.getPrice());
                }
            });
            return readyAds.get(0);
        }

        return null;
    }

    /**
     * Adds each ad's platform key, plus the literal extra key when the ad's extra slot id getter
     * returns non-null.
     */
    private static void getPlatforms(List<BaseAd> adList, Set<String> result) {
        for (BaseAd ad : adList) {
            result.add(ad.getPlatform());
            if (ad.getAmazonSlotId() != null) {
                result.add("aps");
            }
        }
    }

    public static int getPendingBannerPos() {
        return pendingBannerPos;
    }

    public static List getRewardedAds() {
        return rewardedAds;
    }

    /**
     * Stores the incremented count and deletes only the one session that is now keepEcpmSessions
     * back. For example, with keep 1 and a stored count of 3, it writes 4, deletes session 2's
     * keys, and sessions 3 and 4 stay.
     */
    private static void incrementSessionCount() {
        int sessionCount = LocalStorage.Instance.decodeInt("ivy_session_count", 0);
        LocalStorage.Instance.encodeInt("ivy_session_count", sessionCount + 1);
        // When the old count is at or below keepEcpmSessions, nothing is deleted.
        if (sessionCount > keepEcpmSessions) {
            // 跳过最近的，只删除最久的
            int expiredSession = sessionCount - keepEcpmSessions;
            String[] adTypes = new String[] {
                AdType.INTERSTITIAL.getValue(),
                AdType.REWARDED.getValue(),
                AdType.BANNER.getValue()
            };
            for (String adType : adTypes) {
                String expiredEcpmKey = "ivy_session_" + expiredSession + "_ecpm_" + adType;
                String expiredCounterKey = "ivy_session_" + expiredSession + "_counter_" + adType;
                LocalStorage.Instance.removeValueForKey(expiredEcpmKey);
                LocalStorage.Instance.removeValueForKey(expiredCounterKey);
            }
        }
    }

    /**
     * Returns the set of platform keys found in the config, or an empty set if parsing throws;
     * lists filled before the exception keep their ads.
     */
    public static Set<String> init(Activity act, JSONObject adConfig, MyAdListener bannerAdListener, MyAdListener interstitialAdListener, MyAdListener rewardedAdListener) {
        try {
            context = act;

            // Read before incrementSessionCount, because that method uses it to pick the session
            // to delete.
            keepEcpmSessions = adConfig.optInt("keepEcpmSessions", 1); // 默认保存1个session
            incrementSessionCount();
            adListeners.put(AdType.BANNER, bannerAdListener);
            adListeners.put(AdType.INTERSTITIAL, interstitialAdListener);
            adListeners.put(AdType.REWARDED, rewardedAdListener);

            // Each of the three sections is optional; a missing key leaves that list empty.
            if (adConfig.has("banner")) {
                parseAds(adConfig.getJSONArray("banner"), AdType.BANNER, bannerAds);
            }
            if (adConfig.has("inter")) {
                parseAds(adConfig.getJSONArray("inter"), AdType.INTERSTITIAL, interstitialAds);
            }
            if (adConfig.has("reward")) {
                parseAds(adConfig.getJSONArray("reward"), AdType.REWARDED, rewardedAds);
            }

            Log.d(TAG, String.format("AdCore initialized with %d banner, %d inter, %d reward ads", bannerAds.size(), interstitialAds.size(), rewardedAds.size()));

            Set<String> platforms = new HashSet<>();
            getPlatforms(bannerAds, platforms);
            getPlatforms(interstitialAds, platforms);
            getPlatforms(rewardedAds, platforms);

            // In scheduler mode the expiry check is not started; if a bridge is set later,
            // setStrategyBridge removes the check.
            if (!schedulerMode) {
                handler.postDelayed(checkExpiredAds, EXPIRED_CHECK_INTERVAL);
            }

            return platforms;
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse ad config", e);
        }

        return new HashSet<>();
    }

    /**
     * Compares elapsed time with the last banner's refresh time. For example, with 30 refresh
     * seconds, 29000 ms after a show gives false and 30000 ms gives true.
     */
    private static boolean isBannerShowEnoughTime() {
        return SystemClock.elapsedRealtime() - bannerShownTimeStamp >= bannerRefreshSeconds * 1000L;
    }

    /**
     * True when any ad of that type is ready, secondary ones included.
     */
    public static boolean isReady(AdType adType) {
        for (BaseAd ad : getAds(adType)) {
            if (ad.isReady()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSchedulerMode() {
        return schedulerMode;
    }

    public static long getStartShowAdTime() {
        return startShowAdTime;
    }

    public static void clearPendingBanner() {
        pendingBanner = false;
    }

    public static void reportLoadFailed(BaseAd ad, String errorMsg) {
        notifyLoadFailed(ad, errorMsg);
    }

    /**
     * A null platform loads every ad of the type; otherwise only ads whose platform key equals it
     * are loaded.
     */
    public static void load(AdType adType, String platform) {
        List<BaseAd> ads = AdCore.getAds(adType);
        for (BaseAd ad : ads) {
            if (platform != null && !ad.platform.equals(platform)) {
                continue;
            }
            ad.load(adLoadCallback);
        }
    }

    public static void reportLoadStarted(BaseAd ad) {
        notifyLoadStarted(ad);
    }

    public static void reportLoadSuccess(BaseAd ad) {
        notifyLoadSuccess(ad);
    }

    /**
     * Each notify helper does nothing until a strategy bridge is set.
     */
    private static void notifyLoadFailed(BaseAd ad, String errorMsg) {
        if (strategyBridge != null) {
            strategyBridge.onLoadFailed(ad, errorMsg);
        }
    }

    private static void notifyLoadStarted(BaseAd ad) {
        if (strategyBridge != null) {
            strategyBridge.onLoadStarted(ad);
        }
    }

    private static void notifyLoadSuccess(BaseAd ad) {
        if (strategyBridge != null) {
            strategyBridge.onLoadSuccess(ad);
        }
    }

    private static void notifyShowFinished(BaseAd ad) {
        if (strategyBridge != null) {
            strategyBridge.onShowFinished(ad);
        }
    }

    private static void notifyShowStarted(BaseAd ad) {
        if (strategyBridge != null) {
            strategyBridge.onShowStarted(ad);
        }
    }

    public static void reportShowFinished(BaseAd ad) {
        notifyShowFinished(ad);
    }

    public static void reportShowStarted(BaseAd ad) {
        notifyShowStarted(ad);
    }

    /**
     * Entries whose ad cannot be created are skipped; an entry that is not a JSON object throws,
     * and the entries after it are not parsed.
     */
    private static void parseAds(JSONArray array, AdType adType, List<BaseAd> destAdList) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject adConfig = array.getJSONObject(i);

                BaseAd ad = createAdFromConfig(adType, adConfig);
                if (ad != null) {
                    destAdList.add(ad);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse " + adType.toString() + " ads", e);
        }
    }

    /**
     * Position 3 puts the banner at the top; any other value puts it at the bottom.
     */
    private static int pos2Gravity(int pos) {
        if (pos == 3) {
            return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    public static void recordRevenue(BaseAd ad) {
        saveAvgEcpm(ad);
    }

    /**
     * Needs a recorded suspension with a position of 0 or more. It then clears the suspension and
     * shows a ready banner, or marks one pending and loads all banner ads.
     */
    public static void restoreSchedulerBanner() {
        if (!schedulerSuspendedBanner || schedulerSuspendedBannerPos < 0) {
            return;
        }
        int pos = schedulerSuspendedBannerPos;
        schedulerSuspendedBanner = false;
        schedulerSuspendedBannerPos = -1;
        Log.d(TAG, "scheduler restore banner pos=" + pos);
        if (isReady(AdType.BANNER)) {
            showBanner(pos);
        } else {
            pendingBanner = true;
            pendingBannerPos = pos;
            load(AdType.BANNER, null);
        }
    }

    /**
     * Keeps, per session and ad type, a running sum of price times 1000 and a count of paid
     * events. For example, prices 0.002 and 0.004 leave a sum of 6.0 and a count of 2.
     */
    private static void saveAvgEcpm(BaseAd ad) {
        try {
            String adType = ad.getAdType().getValue();
            // Reads the count that incrementSessionCount stored at init, so revenue goes to the
            // current session's keys.
            int sessionCount = LocalStorage.Instance.decodeInt("ivy_session_count", 0);
            String ecpmKey = "ivy_session_" + sessionCount + "_ecpm_" + adType;
            String counterKey = "ivy_session_" + sessionCount + "_counter_" + adType;
            float currentEcpm = LocalStorage.Instance.decodeFloat(ecpmKey, 0f);
            int currentCount = LocalStorage.Instance.decodeInt(counterKey, 0);

            currentEcpm += (float) (ad.getPrice() * 1000);
            currentCount++;

            LocalStorage.Instance.encodeFloat(ecpmKey, currentEcpm, 0);
            LocalStorage.Instance.encodeInt(counterKey, currentCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the ad itself as a Runnable after its delay, and marks it delayed so that later calls
     * skip it while the flag stays set.
     */
    public static void scheduleReload(BaseAd ad) {
        if (ad == null) {
            return;
        }
        if (shouldSkipLegacyReload(ad)) {
            Log.i(TAG, "scheduler mode skip schedule reload " + ad.getAdType() + " " + ad.getAdUnit());
            return;
        }
        if (ad.delayed) {
            Log.i(TAG, "skip schedule reload " + ad.getAdType() + " " + ad.getAdUnit());
            return;
        }
        // The refresh time wins when non-zero; otherwise the ad's delay time is used. For example,
        // refresh 0 and delay 10 give 10000 ms.
        int delaySeconds = ad.getRefreshSeconds();
        if (delaySeconds == 0) {
            delaySeconds = ad.getDelaySeconds();
        }
        Log.i(TAG, String.format("delayed %d %s %s", delaySeconds * 1000L, ad.getAdType(), ad.getAdUnit()));
        ad.delayed = true;
        handler.postDelayed(ad, delaySeconds * 1000L);
    }

    /**
     * A non-null bridge turns scheduler mode on and stops the expiry check; a null bridge turns it
     * off, but the check is not posted again here.
     */
    public static void setStrategyBridge(BlastAdStrategyBridge bridge) {
        strategyBridge = bridge;
        schedulerMode = bridge != null;
        if (schedulerMode) {
            handler.removeCallbacks(checkExpiredAds);
        }
    }

    /**
     * In scheduler mode, non-banner ads always skip the Handler reload, and banners skip it only
     * while suspended.
     */
    private static boolean shouldSkipLegacyReload(BaseAd ad) {
        if (!schedulerMode || ad == null) {
            return false;
        }
        if (ad.getAdType() == AdType.BANNER) {
            return schedulerSuspendedBanner;
        }
        return true;
    }

    /**
     * Records the start time before showing, which opens the 5-second fallback window in
     * onAdShowFailed.
     */
    public static void showAd(AdType adType) {
        BaseAd ad = getHighestPriceAd(adType);
        if (ad == null) {
            Log.d(TAG, "show ad " + adType + " not ready");
            return;
        } else {
            startShowAdTime = SystemClock.elapsedRealtime();
            ad.show(adShowCallback);
        }
    }

    /**
     * With no ready banner, the position is remembered and the banner is shown when one loads.
     * When a banner is ready but its refresh time has not passed, the position is remembered too,
     * and the refresh task posted by the last show shows it when that time is up.
     */
    public static void showBanner(int pos) {
        // Picking the ad through getHighestPriceAd also calls onLoss on the other banner ads.
        BaseAd ad = getHighestPriceAd(AdType.BANNER);
        if (ad == null || !isBannerShowEnoughTime()) {
            pendingBanner = true;
            pendingBannerPos = pos;
            return;
        }

        // The public closeBanner is used here, so it also clears any scheduler suspension and lets
        // the listener report this show.
        if (showingBannerAd != null) {
            closeBanner();
        }

        pendingBanner = false;
        currentBannerPos = pos;
        // When the new banner has a refresh time, a lambda is posted that shows any banner still
        // pending when that time is up.
        bannerRefreshSeconds = ad.getRefreshSeconds();
        if (bannerRefreshSeconds > 0) {
            tryRefresh(bannerRefreshSeconds);
        }

        bannerShownTimeStamp = SystemClock.elapsedRealtime();
        // The container, 60 dp high and full width, is created once and added over the Activity
        // content; later shows reuse it.
        if (bannerContainer == null) {
            FrameLayout.LayoutParams bannerContainerParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(60),
                    pos2Gravity(pos));
            bannerContainer = new FrameLayout(context);
            context.addContentView(bannerContainer, bannerContainerParams);
        }
        showingBannerAd = ad;

        // Updates the gravity on the container's existing layout params, so a later show can move
        // the banner between top and bottom.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerContainer.getLayoutParams();
        params.gravity = pos2Gravity(pos);

        // Clears whatever view is still in the container before the new ad's view goes in.
        bannerContainer.removeAllViews();

        ad.show(adShowCallback);

        // The ad's view is added after show() returns, with the container's own layout params.
        bannerContainer.addView(ad.getView(), bannerContainer.getLayoutParams());

        try {
            // Exceptions from the listener are caught and ignored, so a listener failure does not
            // undo a banner that is already on screen.
            if (isClientCallShowBanner.compareAndSet(false, true)) {
                adListeners.get(AdType.BANNER).onAdShowSuccess(ad.getAdUnit(), ad.getPlatform(), ad.getNetworkName(), ad.getSegments());
            }
        } catch (Throwable tr) {
        }
    }

    /**
     * Cancels queued banner reloads and records the pending or showing position. When neither
     * applies, the earlier suspension state stays as it was.
     */
    public static void suspendBannerByScheduler() {
        cancelBannerScheduledReloads();
        if (pendingBanner) {
            schedulerSuspendedBanner = true;
            schedulerSuspendedBannerPos = pendingBannerPos;
        } else if (showingBannerAd != null) {
            schedulerSuspendedBanner = true;
            schedulerSuspendedBannerPos = currentBannerPos;
        }
        Log.d(TAG, "scheduler suspend banner pos=" + schedulerSuspendedBannerPos);
        // The false argument keeps the recorded suspension, so restoreSchedulerBanner can bring
        // the banner back.
        closeBanner(false);
    }

    /**
     * Shows the banner only if one is still pending when the delay ends; otherwise the posted
     * lambda does nothing.
     */
    private static void tryRefresh(int delay) {
        handler.postDelayed(() -> {
            if (pendingBanner) {
                showBanner(pendingBannerPos);
            }
        }, delay * 1000L);
    }
}
