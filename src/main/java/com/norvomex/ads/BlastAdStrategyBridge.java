/*
 * Connects the ads in AdCore to an AdStrategy scheduler. It registers every rewarded, interstitial
 * and banner ad as a slot, reports each ad's live state as inventory, and carries out the
 * scheduler's actions on the main thread. slotAds and adSlots map slot ids to ads and back; both
 * are filled once in the constructor. Outside load and show events are passed to the scheduler
 * only for registered ads, and strategy events go to the IAdListener as log events. A LOAD action
 * runs only after onPlatformInitialized has recorded the ad's platform. A critical-memory signal
 * starts a shutdown that cannot be undone: the inventory empties and AdCore destroys all ads.
 */
package com.norvomex.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvomex.adstrategy.AdStrategy;
import com.norvomex.adstrategy.AdStrategyConfig;
import com.norvomex.adstrategy.metrics.StrategyEvent;
import com.norvomex.adstrategy.metrics.StrategyEventListener;
import com.norvomex.adstrategy.policy.MemoryPolicy;
import com.norvomex.adstrategy.scheduler.AdAction;
import com.norvomex.adstrategy.scheduler.AdActionExecutor;
import com.norvomex.adstrategy.scheduler.AdActionType;
import com.norvomex.adstrategy.scheduler.AdAutoScheduler;
import com.norvomex.adstrategy.scheduler.InventoryProvider;
import com.norvomex.adstrategy.slot.AdSlot;
import com.norvomex.adstrategy.slot.AdSlotState;
import com.norvomex.adstrategy.slot.SlotStatus;
import com.norvomex.base.ad.AdType;
import com.norvomex.base.ad.IAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BlastAdStrategyBridge implements InventoryProvider, AdActionExecutor, StrategyEventListener {
    private static final String TAG = "hoho";

    private final AdStrategy strategy;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final IAdListener adListener;
    private final Map<String, BaseAd> slotAds = new HashMap<>();
    /**
     * Reverse of slotAds, kept in step by addSlots, so lifecycle callbacks can find the slot id
     * from the ad instance.
     */
    private final Map<BaseAd, String> adSlots = new HashMap<>();
    /**
     * Filled by onPlatformInitialized; LOAD actions for any other platform are dropped.
     */
    private final Set<String> initializedPlatforms = new HashSet<>();
    private AdAutoScheduler scheduler;
    private boolean started;
    /**
     * volatile so that once shutdownForCriticalMemory sets the flag, getSlotStates sees it on
     * whatever thread calls it.
     */
    private volatile boolean criticalMemoryShutdown;

    public BlastAdStrategyBridge(Activity activity, IAdListener adListener, AdStrategyConfig config) {
        this.adListener = adListener;
        // Slots are built from AdCore's ads during construction; ads added to AdCore later are
        // never scheduled.
        this.strategy = AdStrategy.init(activity, config, this);
        this.strategy.bindHostActivity(activity);

        List<AdSlot> slots = buildSlots();
        Log.d(TAG, "BlastAdStrategyBridge create slots=" + slots.size());
        scheduler = strategy.createScheduler(slots, this, this);
    }

    private void addSlots(List<AdSlot> slots, List<BaseAd> ads, int priority, int revenueScore, int resourceCost) {
        // This overload registers slots as preloadable.
        addSlots(slots, ads, priority, revenueScore, resourceCost, true);
    }

    private void addSlots(List<AdSlot> slots, List<BaseAd> ads, int priority, int revenueScore,
                          int resourceCost, boolean preloadable) {
        for (BaseAd ad : ads) {
            // An ad that is already registered keeps its id, so adding it a second time writes the
            // same entries again.
            String slotId = slotId(ad);
            slotAds.put(slotId, ad);
            adSlots.put(ad, slotId);
            Log.d(TAG, "BlastAdStrategyBridge register slot=" + slotId
                    + ", type=" + ad.getAdType()
                    + ", platform=" + ad.getPlatform()
                    + ", adUnit=" + ad.getAdUnit()
                    + ", preloadable=" + preloadable);
            slots.add(new AdSlot(slotId, toStrategyAdType(ad.getAdType()), priority, revenueScore, resourceCost, preloadable));
        }
    }

    private List<AdSlot> buildSlots() {
        List<AdSlot> slots = new ArrayList<>();
        // Banner slots are registered as not preloadable.
        addSlots(slots, AdCore.getAds(AdType.REWARDED), 100, 80, 30);
        // Rewarded slots get the highest priority and revenue score and the lowest cost, then
        // interstitial, then banner.
        addSlots(slots, AdCore.getAds(AdType.INTERSTITIAL), 80, 70, 35);
        addSlots(slots, AdCore.getAds(AdType.BANNER), 20, 20, 50, false);
        return slots;
    }

    private boolean isManagedAd(BaseAd ad) {
        return ad != null && adSlots.containsKey(ad);
    }

    private boolean shouldTrackFullscreenShowing(BaseAd ad) {
        if (ad == null) return false;
        return ad.getAdType() != AdType.BANNER;
    }

    private String slotId(BaseAd ad) {
        String registered = adSlots.get(ad);
        if (registered != null) {
            return registered;
        }
        // The id joins the type value, platform and ad unit with colons, so two ads that share all
        // three get one id and the later one replaces the earlier in slotAds.
        return ad.getAdType().getValue() + ":" + ad.getPlatform() + ":" + ad.getAdUnit();
    }

    private com.norvomex.adstrategy.AdType toStrategyAdType(AdType adType) {
        if (adType == AdType.BANNER) return com.norvomex.adstrategy.AdType.BANNER;
        if (adType == AdType.REWARDED) return com.norvomex.adstrategy.AdType.REWARDED;
        // Any type that is neither banner nor rewarded maps to interstitial.
        return com.norvomex.adstrategy.AdType.INTERSTITIAL;
    }

    @Override
    public List<AdSlotState> getSlotStates() {
        List<AdSlotState> states = new ArrayList<>();
        // After a critical-memory shutdown the scheduler gets an empty inventory.
        if (criticalMemoryShutdown) return states;
        for (Map.Entry<String, BaseAd> entry : slotAds.entrySet()) {
            BaseAd ad = entry.getValue();
            boolean ready = ad.isReady();
            boolean loading = ad.isLoading;
            // Ready takes precedence over loading. Each slot reports at most one ready ad and one
            // loading ad, and both 0L fields are passed as zero.
            SlotStatus status = ready ? SlotStatus.READY : loading ? SlotStatus.LOADING : SlotStatus.IDLE;
            states.add(new AdSlotState(
                    entry.getKey(),
                    toStrategyAdType(ad.getAdType()),
                    ready ? 1 : 0,
                    loading ? 1 : 0,
                    ad.getLoadFailedCount(),
                    0L,
                    0L,
                    status
            ));
        }
        Log.d(TAG, "BlastAdStrategyBridge inventory size=" + states.size());
        return states;
    }

    @Override
    public void execute(AdAction action) {
        if (action == null) return;
        // Posting to the main looper lets execute be called from any thread, while every ad call
        // runs on the main thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The slot is looked up when the posted task runs, not when execute is called.
                BaseAd ad = slotAds.get(action.getSlotId());
                if (ad == null) {
                    Log.w(TAG, "missing slot ad " + action.getSlotId());
                    return;
                }
                if (action.getType() != AdActionType.KEEP) {
                    Log.d(TAG, "BlastAdStrategyBridge execute action=" + action.getType()
                            + ", slot=" + action.getSlotId()
                            + ", adType=" + action.getAdType()
                            + ", reason=" + action.getReason()
                            + ", score=" + action.getScore());
                }
                switch (action.getType()) {
                    case LOAD:
                        // A LOAD that arrives before the platform is initialized is dropped, not
                        // queued.
                        if (!initializedPlatforms.contains(ad.getPlatform())) {
                            Log.d(TAG, "skip load before platform initialized " + ad.getPlatform() + " " + ad.getAdUnit());
                            return;
                        }
                        ad.load(AdCore.getAdLoadCallback());
                        break;
                    case RELEASE:
                        // A banner is not closed; AdCore suspends the scheduler's banner instead.
                        if (ad.getAdType() == AdType.BANNER) {
                            AdCore.suspendBannerByScheduler();
                            break;
                        }
                        ad.close();
                        break;
                    case DISABLE:
                        // DISABLE does anything only for the critical-memory reason; any other
                        // reason is just logged.
                        if (MemoryPolicy.CRITICAL_MEMORY_REASON.equals(action.getReason())) {
                            shutdownForCriticalMemory(action.getReason());
                        }
                        break;
                    case KEEP:
                        // A KEEP for a banner with reason "not_preloadable" has AdCore restore the
                        // scheduler's banner.
                        if (ad.getAdType() == AdType.BANNER && "not_preloadable".equals(action.getReason())) {
                            AdCore.restoreSchedulerBanner();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onStrategyEvent(StrategyEvent event) {
        if (event != null) {
            Log.d(TAG, "BlastAdStrategyBridge event=" + event.getName()
                    + ", adType=" + event.getAdType()
                    + ", params=" + event.getParams());
        }
        if (adListener == null || event == null) return;
        // The params are copied, so adding "ad_type" leaves the event's own map unchanged.
        Map<String, Object> params = new HashMap<>(event.getParams());
        if (event.getAdType() != null) {
            params.put("ad_type", event.getAdType().name());
        }
        adListener.logEvent(event.getName(), "common", "sdk", params, false);
    }

    public void start() {
        // A second start is ignored until stop clears the flag.
        if (started) return;
        Log.d(TAG, "BlastAdStrategyBridge start");
        started = true;
        scheduler.start();
    }

    public void stop() {
        Log.d(TAG, "BlastAdStrategyBridge stop");
        started = false;
        if (scheduler != null) scheduler.stop();
    }

    public void onPlatformInitialized(String platform) {
        if (platform == null) return;
        initializedPlatforms.add(platform);
        Log.d(TAG, "BlastAdStrategyBridge platform initialized " + platform);
        // The platform is recorded before this check. Under critical memory the bridge shuts down
        // and banners are not loaded for that platform.
        if (strategy.getRuntimeState().isCriticalMemoryPressure()) {
            shutdownForCriticalMemory(MemoryPolicy.CRITICAL_MEMORY_REASON);
            return;
        }
        AdCore.load(AdType.BANNER, platform);
    }

    public void onLoadStarted(BaseAd ad) {
        // isManagedAd ignores ads that were never registered as slots, so unknown ads never reach
        // the scheduler.
        if (scheduler != null && isManagedAd(ad)) scheduler.onLoadStarted(slotId(ad), ad.getAdUnit());
    }

    public void onLoadSuccess(BaseAd ad) {
        if (scheduler != null && isManagedAd(ad)) scheduler.onLoadSuccess(slotId(ad), ad.getAdUnit());
    }

    public void onLoadFailed(BaseAd ad, String reason) {
        if (scheduler != null && isManagedAd(ad)) scheduler.onLoadFailed(slotId(ad), ad.getAdUnit(), reason);
    }

    public void onShowStarted(BaseAd ad) {
        // Banners are excluded, so only full-screen formats report show start and finish.
        if (scheduler != null && isManagedAd(ad) && shouldTrackFullscreenShowing(ad)) scheduler.onShowStarted(slotId(ad));
    }

    public void onShowFinished(BaseAd ad) {
        if (scheduler != null && isManagedAd(ad) && shouldTrackFullscreenShowing(ad)) scheduler.onShowFinished(slotId(ad));
    }

    public void releaseAll(String reason) {
        if (scheduler != null) scheduler.releaseAll(reason);
    }

    public void onBackground() {
        if (scheduler != null) scheduler.onBackground();
    }

    public void onForeground() {
        if (scheduler != null) scheduler.onForeground();
    }

    public void onMemoryPressure() {
        if (scheduler != null) scheduler.onMemoryPressure();
    }

    public void shutdownForCriticalMemory(final String reason) {
        // This class never clears the flag, so repeat calls do nothing; the destruction is posted
        // to run on the main thread.
        if (criticalMemoryShutdown) return;
        criticalMemoryShutdown = true;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                AdCore.destroyAllAds(reason);
            }
        });
    }
}
