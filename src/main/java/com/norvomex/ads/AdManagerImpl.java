/*
 * Sets up ads by reading the "ads" grid config, choosing a config branch and a strategy group, and
 * starting each ad network that AdCore.init returns. The public load, show, availability and price
 * calls then pass through to AdCore. setup stores the activity, tracker and listener and runs
 * initPlatforms. The manager counts as set up only after the first platform calls onInitialized,
 * or after the previous-exit guard blocks ads; until then most public calls return early. Three
 * MyAdListener instances carry placement info and event parameters. The interstitial one records
 * the close time that drives a cooldown keyed to days since first install.
 */
package com.norvomex.ads;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.norvomex.adstrategy.AdStrategyConfig;
import com.norvomex.adstrategy.runtime.PreviousProcessExitGuard;
import com.norvomex.base.IUnProguard;
import com.norvomex.base.ab.IAbManager;
import com.norvomex.base.ad.AdType;
import com.norvomex.base.ad.IAdListener;
import com.norvomex.base.ad.IAdManager;
import com.norvomex.base.grid.GridManager;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.track.ITrack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManagerImpl implements IAdManager, InitCallback, IUnProguard {
    /**
     * Parallel arrays of equal length holding only non-negative pairs: from install day days[i]
     * onward, an interstitial is blocked for cooldowns[i] seconds after the last close (isCoolDown
     * multiplies by 1000 to compare with milliseconds).
     */
    public static final class InterstitialCdConfig {
        private final long[] days;
        private final long[] cooldowns;

        private InterstitialCdConfig(long[] days, long[] cooldowns) {
            this.days = days;
            this.cooldowns = cooldowns;
        }
    }

    final static private String TAG = "hoho";
    /**
     * 86,400,000 ms, used to turn install age in milliseconds into whole days.
     */
    final static private long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private Activity context;
    private boolean isSetup = false;
    private ITrack tracker;
    private IAdListener adListener;
    private MyAdListener videoListener;
    private MyAdListener interListener;
    /**
     * Null means no cooldown applies; volatile because the close callback writes the cooldown
     * state and showAd reads it.
     */
    private volatile InterstitialCdConfig interstitialCdConfig;
    /**
     * SystemClock.elapsedRealtime of the last interstitial close; 0 means none since the last
     * configure or destroy, which turns the cooldown off.
     */
    private volatile long lastInterstitialCloseTime;

    private String platformType;
    private BlastAdStrategyBridge strategyBridge;
    /**
     * Stays "legacy" until initPlatforms picks a group; only "new", in any case, selects the
     * scheduler path.
     */
    private String strategyGroup = "legacy";

    /**
     * Set only when getPlatformInit builds the "max" initializer; logEvent forwards to it and
     * drops events while it is null.
     */
    private IPlatformInit _maxPlatform = null;

    /**
     * The whole body sits in one try, so an exception at any step stops the rest of setup. isSetup
     * then stays false unless a platform already started calls onInitialized.
     */
    private void initPlatforms(boolean debug) {
        try {
            var lastExp = LocalStorage.Instance.decodeString("_last_exp_", "");

            var adGridString = GridManager.getInstance().getGridConfig("ads", "{}");
            var adGrid = new JSONObject(adGridString);

            // 区分采样用户
            boolean isSampledUser;

            // The sampling decision is made once and persisted, so later changes to sample_rate do
            // not re-sample existing users. With the default 1.0, Math.random() in [0,1) is always
            // below it, so every user is sampled; with 0.2, about one in five is.
            if (LocalStorage.Instance.containsKey("_sampled_user_")) {
                isSampledUser = LocalStorage.Instance.decodeBoolean("_sampled_user_", false);
            } else {
                var sampleRate = adGrid.optDouble("sample_rate", 1.0);
                var randomValue = Math.random();

                isSampledUser = randomValue < sampleRate;

                LocalStorage.Instance.encodeBoolean("_sampled_user_", isSampledUser);
            }

            // Debug forces sampling for this session only; the stored value stays as it was.
            if (debug) {
                isSampledUser = true;
            }
            Log.d(TAG, "sampled user " + isSampledUser);

            videoListener = new MyAdListener(AdType.REWARDED, adListener, isSampledUser);
            interListener = new MyAdListener(AdType.INTERSTITIAL, adListener, isSampledUser) {
                @Override
                public void onAdClosed(boolean isReward, String adNetwork, String unitId, String mediation, String segment) {
                    // The close time is recorded before delegating, so the cooldown is measured
                    // from the close itself.
                    lastInterstitialCloseTime = SystemClock.elapsedRealtime();
                    super.onAdClosed(isReward, adNetwork, unitId, mediation, segment);
                }
            };
            bannerListener = new MyAdListener(AdType.BANNER, adListener, isSampledUser);

            // A non-empty test id takes precedence over pickBx. An id missing from the grid falls
            // back to "default", and getJSONObject throws if that is missing too.
            var bxId = BxSelector.getTestBxId(debug);
            if (bxId.isEmpty()) {
                bxId = BxSelector.pickBx(adGrid);
            }
            JSONObject adConfig;
            if (adGrid.has(bxId)) {
                adConfig = adGrid.getJSONObject(bxId);
            } else {
                bxId = "default";
                adConfig = adGrid.getJSONObject(bxId);
            }
            // This also clears lastInterstitialCloseTime, so a re-setup starts with no cooldown.
            configureInterstitialCooldown(adConfig.optJSONObject("inter_cd"));
            // A "strategy" value on the branch overrides the grid-level one, and the grid-level
            // one defaults to "origin".
            strategyGroup = pickStrategyGroup(adGrid, adConfig);
            Log.d(TAG, "ad strategy group " + strategyGroup);
            AdStrategyConfig strategyConfig = buildStrategyConfig(adGrid, adConfig);

            // The previous session's branch is read before _bx_id_ is overwritten, so it can be
            // reported as old_bx and kept as _old_bx_id_.
            var oldBx = LocalStorage.Instance.decodeString("_bx_id_", "");
            tracker.setUserProperty("old_exp_name", lastExp);
            var expName = LocalStorage.Instance.decodeString("_last_exp_", "");
            tracker.setUserProperty("exp_name", expName);
            tracker.setUserProperty("old_bx", oldBx != null ? oldBx : "");
            LocalStorage.Instance.encodeString("_old_bx_id_", oldBx);
            LocalStorage.Instance.encodeString("_bx_id_", bxId);
            tracker.setUserProperty("bx", bxId);

            // setTrack sends the current ad-value tag right away, so it needs the tracker that
            // setup stored.
            AdValueTagProcessor.getInstance().setTrack(tracker);

            Log.d(TAG, "bxid " + bxId + " exp " + expName);
            // On the block path no network is started this session; the guard method itself marks
            // setup done and notifies the listener.
            if (shouldBlockAdsForPreviousExit(strategyConfig)) {
                return;
            }

            // The listeners built above are handed to AdCore here. The returned names decide which
            // initializers run below.
            var availableNetworks = AdCore.init(
                    this.context,
                    adConfig,
                    bannerListener,
                    interListener,
                    videoListener);
            // The bridge is installed before the platform loop, so onInitialized finds it even if
            // a platform calls back during init.
            if (isSchedulerGroup()) {
                Log.d(TAG, "init scheduler strategy bridge");
                strategyBridge = new BlastAdStrategyBridge(context, adListener, strategyConfig);
                AdCore.setStrategyBridge(strategyBridge);
            } else {
                Log.d(TAG, "use legacy ad strategy");
                strategyBridge = null;
                AdCore.setStrategyBridge(null);
            }

            // Priority is admob, then yandex; "max" is the fallback even when it is not in the
            // list. The value is sent as ad_network in every event.
            if (availableNetworks.contains("admob")) {
                platformType = "admob";
            } else if (availableNetworks.contains("yandex")) {
                platformType = "yandex";
            } else {
                platformType = "max";
            }

            // If the grid has no "platforms" object, getJSONObject throws. No platform is then
            // started, and sdk_ads_init is not logged.
            var platformConfigs = adGrid.getJSONObject("platforms");

            for (var platform : availableNetworks) {
                // Each platform has its own try, so one failing initializer does not stop the
                // others.
                try {
                    IPlatformInit initializer = getPlatformInit(platform);
                    if (initializer == null) {
                        Log.w(TAG, "No initialization class found for platform: " + platform);
                        continue;
                    }

                    Class<?> initializerClass = initializer.getClass();
                    // optJSONObject gives null when the platform has no entry, and the initializer
                    // receives that null.
                    var config = platformConfigs.optJSONObject(platform);
                    initializer.init(this.context, config, debug, this);

                    Log.d(TAG, "Successfully initialized platform " + platform + " " + "with "
                            + initializerClass
                            + ", debug " + debug);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Listener event params are reset only now that platformType is final.
            videoListener.resetEventParams(platformType);
            interListener.resetEventParams(platformType);
            bannerListener.resetEventParams(platformType);
            adListener.logEvent("sdk_ads_init", "common", "sdk", new HashMap<String, Object>() {
                {
                    put("flow_seq", "01");
                    put("ad_network", platformType);
                    put("ad_strategy_group", strategyGroup);
                }
            }, false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "AdManagerImpl setup with error: " + e.getLocalizedMessage());
        }
    }

    /**
     * State is cleared first, so every early return leaves the cooldown off. Only index pairs up
     * to the shorter array are read, and pairs with a negative or non-numeric value are dropped.
     * Example: days [0,3,-1] with cd [30,60,90] gives pairs (0,30) and (3,60).
     */
    private void configureInterstitialCooldown(JSONObject cdConfig) {
        interstitialCdConfig = null;
        lastInterstitialCloseTime = 0L;
        if (cdConfig == null) {
            return;
        }

        final JSONArray daysArray = cdConfig.optJSONArray("days");
        final JSONArray cooldownArray = cdConfig.optJSONArray("cd");
        if (daysArray == null || cooldownArray == null) {
            return;
        }

        final int length = Math.min(daysArray.length(), cooldownArray.length());
        if (length <= 0) {
            return;
        }

        final long[] tempDays = new long[length];
        final long[] tempCds = new long[length];
        int validCount = 0;
        for (int i = 0; i < length; i++) {
            final long day = daysArray.optLong(i, -1L);
            final long cooldown = cooldownArray.optLong(i, -1L);
            if (day < 0 || cooldown < 0) {
                continue;
            }
            tempDays[validCount] = day;
            tempCds[validCount] = cooldown;
            validCount++;
        }

        if (validCount == 0) {
            return;
        }

        // The arrays are trimmed to the valid count, so InterstitialCdConfig holds no unused
        // trailing zeros.
        final long[] finalDays = new long[validCount];
        final long[] finalCds = new long[validCount];
        System.arraycopy(tempDays, 0, finalDays, 0, validCount);
        System.arraycopy(tempCds, 0, finalCds, 0, validCount);
        interstitialCdConfig = new InterstitialCdConfig(finalDays, finalCds);
    }

    /**
     * Returns whole days since _sdk_first_time_. A missing or zero timestamp gives 0, and so does
     * one in the future. Example: installed 50 hours ago gives 180,000,000 / 86,400,000 = 2.
     */
    private long getInstallDays() {
        final long firstInstallTime = LocalStorage.Instance.decodeLong("_sdk_first_time_", 0L);
        if (firstInstallTime <= 0) {
            return 0L;
        }

        final long diff = System.currentTimeMillis() - firstInstallTime;
        return diff > 0 ? diff / ONE_DAY_MILLIS : 0L;
    }

    /**
     * Uses the entry with the largest day not above the current install day; on equal days the
     * later entry wins because of >=. Example: days [0,3,7], cd [30,60,90], day 5 gives cd 60, so
     * interstitials are blocked for 60,000 ms after a close. If no day qualifies, cd stays 0 and
     * nothing is blocked.
     */
    private boolean isCoolDown() {
        var config = interstitialCdConfig;
        if (config == null || lastInterstitialCloseTime == 0) {
            return false;
        }

        long currentDay = getInstallDays();
        long cd = 0;
        // Starting at -1 lets a day-0 entry qualify.
        long lastDay = -1;
        for (int i = 0; i < config.days.length; i++) {
            if (config.days[i] <= currentDay && config.days[i] >= lastDay) {
                cd = config.cooldowns[i];
                lastDay = config.days[i];
            }
        }

        // elapsedRealtime counts from boot, so changing the wall clock does not shorten or stretch
        // the cooldown.
        long elapsedMillis = SystemClock.elapsedRealtime() - lastInterstitialCloseTime;
        Log.d(TAG, "cooldown " + cd + " elapsed " + (elapsedMillis / 1000));
        if (elapsedMillis < cd * 1000) {
            return true;
        } else {
            return false;
        }
    }

    private String pickStrategyGroup(JSONObject grid, JSONObject adConfig) {
        return adConfig.optString("strategy", grid.optString("strategy", "origin"));
    }

    private boolean isSchedulerGroup() {
        return "new".equalsIgnoreCase(strategyGroup);
    }

    /**
     * A branch-level adStrategy replaces the grid-level one entirely; the two are not merged. Each
     * key that is absent keeps the AdStrategyConfig default.
     */
    private AdStrategyConfig buildStrategyConfig(JSONObject grid, JSONObject adConfig) {
        JSONObject source = adConfig.optJSONObject("adStrategy");
        if (source == null) {
            source = grid.optJSONObject("adStrategy");
        }
        AdStrategyConfig config = new AdStrategyConfig();
        if (source == null) {
            return config;
        }
        config.setLaunchPeriodMs(source.optLong("launchPeriodMs", config.getLaunchPeriodMs()));
        config.setForegroundTickIntervalMs(
                source.optLong("foregroundTickIntervalMs", config.getForegroundTickIntervalMs()));
        config.setStartupTickIntervalMs(
                source.optLong("startupTickIntervalMs", config.getStartupTickIntervalMs()));
        config.setNoFillRetryDelayMs(source.optLong("noFillRetryDelayMs", config.getNoFillRetryDelayMs()));
        config.setNetworkRetryDelayMs(source.optLong("networkRetryDelayMs", config.getNetworkRetryDelayMs()));
        config.setTimeoutRetryDelayMs(source.optLong("timeoutRetryDelayMs", config.getTimeoutRetryDelayMs()));
        config.setOtherRetryDelayMs(source.optLong("otherRetryDelayMs", config.getOtherRetryDelayMs()));
        config.setRetryCooldownMs(source.optLong("retryCooldownMs", config.getRetryCooldownMs()));
        config.setCriticalAvailableMemoryMb(
                source.optLong("criticalAvailableMemoryMb", config.getCriticalAvailableMemoryMb()));
        config.setPreviousExitGuardEnabled(
                source.optBoolean("previousExitGuardEnabled", config.isPreviousExitGuardEnabled()));
        config.setPreviousExitMaxAgeMs(source.optLong("previousExitMaxAgeMs", config.getPreviousExitMaxAgeMs()));
        config.setMaxRetryCount(source.optInt("maxRetryCount", config.getMaxRetryCount()));
        // An explicit keepReady flag wins; otherwise a target count above 0 turns it on. Counts
        // default to 1 for rewarded and interstitial and 0 for banner. Example: only
        // interstitialTargetReadyCount 0 gives interstitial keepReady false.
        config.setKeepReady(com.norvomex.adstrategy.AdType.REWARDED,
                source.optBoolean("keepReadyRewarded", source.optInt("rewardedTargetReadyCount", 1) > 0));
        config.setKeepReady(com.norvomex.adstrategy.AdType.INTERSTITIAL,
                source.optBoolean("keepReadyInterstitial", source.optInt("interstitialTargetReadyCount", 1) > 0));
        config.setKeepReady(com.norvomex.adstrategy.AdType.BANNER,
                source.optBoolean("keepReadyBanner", source.optInt("bannerTargetReadyCount", 0) > 0));
        return config;
    }

    /**
     * Runs only for the scheduler group with the guard enabled. When it blocks, it logs both the
     * init and complete events with the reason, sets isSetup, and calls onInited, so callers
     * waiting for setup carry on with platformType "none".
     */
    private boolean shouldBlockAdsForPreviousExit(AdStrategyConfig strategyConfig) {
        if (!isSchedulerGroup() || !strategyConfig.isPreviousExitGuardEnabled()) {
            return false;
        }
        PreviousProcessExitGuard.Decision decision = PreviousProcessExitGuard.checkAndConsume(context,
                strategyConfig.getPreviousExitMaxAgeMs());
        if (!decision.shouldBlockAds()) {
            return false;
        }
        Log.w(TAG, "skip ad initialization for recovery session, reason=" + decision.getReason());

        platformType = "none";
        // The listeners already exist at this point, so they can be reset to report "none".
        videoListener.resetEventParams(platformType);
        interListener.resetEventParams(platformType);
        bannerListener.resetEventParams(platformType);
        adListener.logEvent("sdk_ads_init", "common", "sdk", new HashMap<String, Object>() {
            {
                put("flow_seq", "01");
                put("ad_network", platformType);
                put("ad_strategy_group", strategyGroup);
                put("startup_block_reason", decision.getReason());
            }
        }, false);
        isSetup = true;
        adListener.logEvent("sdk_ads_complete", "common", "sdk", new HashMap<String, Object>() {
            {
                put("flow_seq", "02");
                put("ad_network", platformType);
                put("ad_strategy_group", strategyGroup);
                put("startup_block_reason", decision.getReason());
            }
        }, false);
        adListener.onInited();
        return true;
    }

    /**
     * Must run before the other calls; isSetup is not set here but later by onInitialized or the
     * guard path.
     */
    @Override
    public void setup(Activity context,
            ITrack tracker,
            IAbManager ab,
            IAdListener adListener,
            boolean debug) {
        this.context = context;
        this.tracker = tracker;
        this.adListener = adListener;

        initPlatforms(debug);

        Log.d(TAG, "AdManagerImpl setup end");
    }

    @Override
    public void loadAd(AdType t) {
        if (!isSetup) {
            Log.w(TAG, "AdManager not setup yet");
            return;
        }
        // The scheduler group accepts only banner loads from callers.
        if (isSchedulerGroup() && t != AdType.BANNER) {
            Log.d(TAG, "scheduler group ignores manual loadAd " + t);
            return;
        }
        AdCore.load(t, null);
    }

    @Override
    public void showAd(AdType t, String place, String placeType, String placeExt) {
        if (!isSetup) {
            Log.w(TAG, "AdManager not setup yet");
            return;
        }

        // The cooldown is checked before onTryingShow, so a blocked interstitial fires no listener
        // callback at all.
        if (t == AdType.INTERSTITIAL && isCoolDown()) {
            Log.d(TAG, "show interstitial ad blocked by cooldown");
            return;
        }

        // Every type other than INTERSTITIAL, banner included, uses the rewarded listener here.
        var listener = t == AdType.INTERSTITIAL ? interListener : videoListener;
        if (listener == null) {
            return;
        }

        // 触发准备回调
        listener.onTryingShow();

        var isReady = isAvailable(t);

        // 检查目标广告是否可用
        if (isReady) {
            // Placement info is stored before AdCore.showAd, so the listener has it when show
            // events arrive.
            listener.setupPlacementInfo(place, placeType, placeExt);
            AdCore.showAd(t);
        } else {
            listener.onAdShowFailedNotReady(t, placeType);
        }
    }

    @Override
    public void closeBannerAd(String place) {
        AdCore.closeBanner();
    }

    @Override
    public boolean isAvailable(AdType t) {
        if (!isSetup) {
            Log.w(TAG, "AdManager not setup yet");
            return false;
        }

        return AdCore.isReady(t);
    }

    /**
     * Returns 0 when setup has not finished or no loaded ad exists; otherwise the highest price
     * narrowed to float.
     */
    @Override
    public float getPrice(AdType t) {
        if (!isSetup) {
            Log.w(TAG, "AdManager not setup yet");
            return 0;
        }
        var ad = AdCore.getHighestPriceAd(t);
        return ad == null ? 0 : (float) ad.getPrice();
    }

    @Override
    public boolean isInterstitialAdAllowed() {
        // Unlike the other calls it does not check isSetup; with no cooldown config or no close
        // recorded it returns true.
        return !isCoolDown();
    }

    @Override
    public void logEvent(String e, Map<String, Object> params) {
        if (_maxPlatform != null) {
            _maxPlatform.logEvent(e, params);
        }
    }

    private MyAdListener bannerListener;

    @Override
    public void showBannerAd(int position, String place, String placeType, String placeExt) {
        // bannerListener is null until initPlatforms has run, so calls made earlier are ignored.
        if (bannerListener == null) {
            return;
        }
        bannerListener.setupPlacementInfo(place, placeType, placeExt);
        AdCore.showBanner(position);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "AdManager onResume");
    }

    @Override
    public void onPause() {
        Log.d(TAG, "AdManager onPause");
    }

    /**
     * Clearing adListener makes a later onInitialized return early. The bridge is stopped and
     * detached from AdCore so it no longer drives loads.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "AdManager onDestroy");
        this.context = null;
        this.tracker = null;
        this.adListener = null;
        this.isSetup = false;
        this.interstitialCdConfig = null;
        this.lastInterstitialCloseTime = 0L;
        if (strategyBridge != null) {
            strategyBridge.stop();
            strategyBridge = null;
            AdCore.setStrategyBridge(null);
        }
    }

    @Override
    public void onInitialized(String countryCode, String platform) {
        // A platform that finishes starting after onDestroy has nothing left to report to.
        if (adListener == null) {
            return;
        }
        if (countryCode != null && !countryCode.isEmpty()) {
            tracker.setUserProperty("max_country_code", countryCode);
        }

        if (isSchedulerGroup()) {
            if (strategyBridge != null) {
                Log.d(TAG, "scheduler group platform initialized " + platform + ", start scheduler");
                strategyBridge.onPlatformInitialized(platform);
                strategyBridge.start();
            } else {
                // A scheduler group without a bridge only loads banners here.
                AdCore.load(AdType.BANNER, platform);
            }
        } else {
            Log.d(TAG, "legacy group initial load platform " + platform);
            AdCore.load(AdType.BANNER, platform);
            AdCore.load(AdType.INTERSTITIAL, platform);
            AdCore.load(AdType.REWARDED, platform);
        }

        if (!isSetup) {
            isSetup = true;
            adListener.logEvent("sdk_ads_complete", "common", "sdk", new HashMap<String, Object>() {
                {
                    put("flow_seq", "02");
                    put("ad_network", platformType);
                    put("ad_strategy_group", strategyGroup);
                }
            }, false);
            adListener.onInited();
        }
    }

    /**
     * Builds a new instance on every call. Most classes are loaded by name, so a class that is not
     * present throws, is caught and returns null, and the caller then skips that platform with a
     * warning. Unknown names also return null.
     */
    private IPlatformInit getPlatformInit(String platform) {
        try {
            switch (platform) {
                case "max":
                    _maxPlatform = (IPlatformInit) Class.forName("com.norvomex.ads.MaxInit").newInstance();
                    return _maxPlatform;
                case "admob":
                    return AdmobInit.class.newInstance();
                case "yandex":
                    return (IPlatformInit) Class.forName("com.norvomex.ads.YandexInit").newInstance();
                case "aps":
                    return ApsInit.class.newInstance();
                case "pangle":
                    return (IPlatformInit) Class.forName("com.norvomex.ads.PangleInit").newInstance();
                case "promotion":
                    return (IPlatformInit) Class.forName("com.norvomex.ads.PromotionInit").newInstance();
                case "facebook":
                    return (IPlatformInit) Class.forName("com.norvomex.ads.FacebookInit").newInstance();
                case "facebook_bk3":
                    return (IPlatformInit) Class.forName("com.norvomex.ads.FacebookBK3Init").newInstance();
                case "xiaomi":
                    return (IPlatformInit) Class.forName("com.norvomex.ads.XiaomiInit").newInstance();
                case "cloudx":
                    return (IPlatformInit) Class.forName("com.norvomex.ads.CloudXInit").newInstance();
                case "msp":
                    return (IPlatformInit) Class.forName("com.norvomex.ads.MspInit").newInstance();
                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
