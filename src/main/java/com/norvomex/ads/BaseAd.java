/*
 * Base for each ad format. It holds the settings read from JSON in init, the load, show and
 * revenue callbacks and the loading and showing flags, and it controls when loads may start. load
 * stores the callback and stops early when a load is running, an ad is showing, an ad is ready
 * with no refresh interval, or the no-fill block is active. Otherwise it sets isLoading and calls
 * the subclass loadAd. onLoadSuccess and onLoadFailed update the counters that decide delaySeconds
 * and isBlocked. run clears delayed and repeats load on the activity's UI thread with the stored
 * callback.
 */
package com.norvomex.ads;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.norvomex.base.ad.AdType;

import org.json.JSONObject;

public abstract class BaseAd implements Runnable {
    public interface AdRevenueCallback {
        void onAdRevenuePaid(BaseAd ad);
    }

    public interface AdLoadCallback {
        void onLoadStart(BaseAd ad);
        void onLoadSuccess(BaseAd ad);
        void onLoadFailed(BaseAd ad, int code, String error);
    }

    public interface AdShowCallback {
        void onAdDisplayed(BaseAd ad);
        void onAdClicked(BaseAd ad);
        void onAdClosed(BaseAd ad, boolean isRewarded);
        void onAdShowFailed(BaseAd ad, int code, String error);
    }

    protected Activity context;
    protected AdLoadCallback loadCallback;
    protected AdShowCallback showCallback;
    protected AdRevenueCallback revenueCallback;
    protected String adUnit;
    protected AdType adType;
    protected String platform;
    protected boolean isLoading = false;
    protected boolean isShowing = false;
    protected boolean disableAutoRetry;
    /**
     * Number of no-fill failures that starts a block; 5 when the config leaves it out.
     */
    protected int maxNofillCount;
    protected int blockDuration; // minute
    protected String amazonSlotId;
    protected boolean isSecondary = false;
    private int refreshSeconds;

    public boolean delayed = false;
    protected double price = 0;
    protected String currencyCode = "USD";
    /**
     * Stays "max" until a subclass sets the network that filled the ad.
     */
    protected String networkName = "max";
    protected int nofillCount = 0;    // sequential fill fail count
    protected long blockStartTime = 0;
    /**
     * Retry backoff: 1 after a success, and 2 raised to min(failures, 5) after a failure.
     */
    protected int delaySeconds = 0;
    protected int loadFailedCount = 0;
    private long loadStartTime;
    protected String segments = null;

    public abstract void loadAd();

    public abstract void show(AdShowCallback cb);

    public abstract boolean isNofillError(int code, String message);

    public AdType getAdType() {
        return adType;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getPlatform() {
        return platform;
    }

    public String getAmazonSlotId() {
        return amazonSlotId;
    }

    public boolean isDisableAutoRetry() {
        return disableAutoRetry;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void onLoadSuccess() {
        // A success wipes the whole failure history, which also lifts any active block.
        nofillCount = 0;
        blockStartTime = 0;
        loadFailedCount = 0;
        delaySeconds = 1;
    }

    public void onLoadFailed(int code, String message) {
        // Computed from the count before it is increased: failures one to six give 1, 2, 4, 8, 16
        // and 32 seconds, and it stays at 32 after that.
        delaySeconds = (int)Math.pow(2, Math.min(loadFailedCount, 5));
        loadFailedCount++;

        // Only no-fill errors count toward the block; other errors lengthen the backoff but leave
        // nofillCount unchanged.
        if (isNofillError(code, message)) {
            nofillCount++;
            if (nofillCount >= maxNofillCount) {
                // With the default limit of 5, the fifth no-fill starts the block clock.
                blockStartTime = System.currentTimeMillis();
            }
        }
    }

    public int getNofillCount() {
        return nofillCount;
    }

    public int getMaxNofillCount() {
        return maxNofillCount;
    }

    public int getBlockDuration() {
        return blockDuration;
    }

    public long getBlockStartTime() {
        return blockStartTime;
    }

    /**
     * Changes state as it checks: with blockDuration 3 the window is 180000 ms, and once that has
     * passed the counters reset and it returns false, so the next load goes ahead.
     */
    public boolean isBlocked() {
        if (nofillCount >= maxNofillCount) {
            long now = System.currentTimeMillis();

            if (now - blockStartTime > blockDuration * 60000L) {
                nofillCount = 0;
                blockStartTime = 0;
                loadFailedCount = 0;
                return false;
            }
            return true;
        }

        return false;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    public int getLoadFailedCount() {
        return loadFailedCount;
    }

    public long getLoadStartTime() {
        return loadStartTime;
    }

    /**
     * The default counts as ready. load relies on this to skip reloading when refreshSeconds is 0,
     * so subclasses override it.
     */
    public boolean isReady() {
        return true;
    }

    public boolean isSecondary() {
        return isSecondary;
    }

    public int getRefreshSeconds() {
        return refreshSeconds;
    }

    public void destroy() {
        close();
    }

    /**
     * final, and the finally block clears callbacks and flags even when a subclass destroy throws.
     */
    public final void destroyForShutdown() {
        try {
            destroy();
        } finally {
            loadCallback = null;
            showCallback = null;
            revenueCallback = null;
            isLoading = false;
            isShowing = false;
            delayed = false;
        }
    }

    public void close() {

    }

    public void onLoss(String winingNet, float winingPrice) {

    }

    /**
     * getString throws when adUnit or platform is missing; the exception is printed and every
     * field after that point keeps its Java default, so maxNofillCount would be 0, not 5.
     */
    public void init(AdType adType, JSONObject data, AdRevenueCallback revenueCallback, Activity context) {
        try {
            this.context = context;
            this.revenueCallback = revenueCallback;
            this.adType = adType;

            adUnit = data.getString("adUnit");
            platform = data.getString("platform");
            disableAutoRetry = data.optBoolean("disableAutoRetry", false);
            maxNofillCount = data.optInt("maxNofillCount", 5);
            blockDuration = data.optInt("blockDuration", 3);
            amazonSlotId = data.optString("amazonSlotId", null);
            refreshSeconds = data.optInt("refreshSeconds", 0);
            // The JSON key "fallback" is stored as isSecondary.
            isSecondary = data.optBoolean("fallback", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void load(AdLoadCallback cb) {
        // The callback is stored before the early returns, so a later run uses the newest callback
        // even when this call does nothing.
        loadCallback = cb;

        if (isLoading || isShowing)
            return;

        // With refreshSeconds 0 a ready ad is kept; a nonzero interval lets a load replace a ready
        // ad.
        if (refreshSeconds == 0 && isReady())
            return;

        if (isBlocked()) {
            if (cb != null) {
                // A blocked load fails at once with code -1, and loadAd is not called.
                cb.onLoadFailed(this, -1, "blocked by nofill limit");
            }
            return;
        }

        isLoading = true;
        // elapsedRealtime is a monotonic clock, unlike blockStartTime, which uses wall-clock
        // milliseconds.
        loadStartTime = SystemClock.elapsedRealtime();

        if (cb != null) {
            cb.onLoadStart(this);
        }

        loadAd();
    }

    public View getView() {
        return null;
    }

    @Override
    public void run() {
        delayed = false;
        // load always runs on the activity's UI thread, whatever thread runs this Runnable.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                load(loadCallback);
            }
        });
    }

    public String getSegments() {
        return segments;
    }
}
