/*
 * Holds A/B experiment values for the app and answers typed lookups from them. On creation it
 * loads a cached copy of the last server result, and loadAbTestConfigs then fetches fresh data
 * through IvyRemoteConfig, sending the header map that install data and setHeaderInfo fill. Each
 * non-null server result is cached to disk. The server result and any experiment overrides from
 * setDefaultExperimentAbData are merged into one object that the typed getters read, with
 * defaultExperimentAbData as the fallback. While install data is not yet stored, a background wait
 * polls for it and then triggers a second load on the main thread.
 */
package com.norvomex.core.ab;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.ab.IAbManager;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.util.Util;
import com.norvomex.remote.IRCManager;
import com.norvomex.remote.IvyRemoteConfig;
import com.norvomex.track.IvyTrack;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class IvyABManager extends IAbManager {
    public final static String TAG = "IvyAB";
    public final static String CACHED_AB_DATA_FILE = "ab.dt";

    public interface LoadAbCallback {
        void onLoaded(boolean succeed);
    }

    public interface AdDataCallback {
        void onAdData(JSONObject data);
    }

    private static IvyABManager instance;

    /**
     * Only 0 is handled; any other channel makes loads report false and getAllAbConfigs return
     * "{}".
     */
    private int abChannel = 0;

    /**
     * Raw server result and the only object written to the cache file; merges copy it rather than
     * change it.
     */
    private JSONObject originIvyAbData = null;
    /**
     * Merged view the getters read, rebuilt by mergeAbData from originIvyAbData with
     * experimentAbData keys laid over it.
     */
    private JSONObject ivyAbData = null;
    private JSONObject experimentAbData = null;
    /**
     * Flat key-to-value fallback, read when a key has no usable {val, vid} entry in ivyAbData.
     */
    private JSONObject defaultExperimentAbData = null;
    /**
     * Sent with every server request; written from the executor thread through updateInstallData
     * and from callers of setHeaderInfo, and the concurrent map keeps those writes consistent.
     */
    private Map<String, Object> abHeaderInfo = new ConcurrentHashMap<>();
    private AtomicBoolean hasInstallDataSet = new AtomicBoolean(false);
    /**
     * Set once the install-data wait is queued; nothing in this class clears it, so later calls
     * find it set and skip queueing another wait.
     */
    private AtomicBoolean installDataWaitQueued = new AtomicBoolean(false);
    private AdDataCallback adDataCallback = null;
    /**
     * Elapsed-realtime stamp of the last non-null server result in this process; 0 means none yet,
     * so data from the cache alone never skips a request.
     */
    private long lastRefreshSuccessTime = 0;
    /**
     * Runs the sleeping install-data wait off the main thread; its result is posted back through
     * mainHandler.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized IvyABManager getInstance() {
        if (instance == null) {
            instance = new IvyABManager();
        }
        return instance;
    }

    private IvyABManager() {
        loadCachedAbData();
    }

    /**
     * Called with the cache file's text; parses it into originIvyAbData and rebuilds the merged
     * view, while unparsable text is logged and leaves both fields as they were.
     */
    private void onCachedAbDataLoaded(String cachedData) {
        try {
            if (cachedData != null) {
                originIvyAbData = new JSONObject(cachedData);

                mergeAbData();
            } else {
                ILog.i(TAG, "cached ab data does not exist");
            }
        } catch (Exception e) {
            ILog.i(TAG, "load cached ab data failed:" + e);
        }
    }
        /**
         * Writes the raw server result, not the merged view, so experiment overrides are never
         * persisted.
         */
        private void cacheAbData() {
        try {
            if (originIvyAbData != null) {
                Util.cacheDataToFile(CACHED_AB_DATA_FILE, originIvyAbData.toString());
            } else {
                ILog.i(TAG, "cache ab data failed");
            }
        } catch (Exception e) {
            ILog.i(TAG, "cache ab data failed:" + e);
        }
    }

    private void checkAdConfig() {
    }

    // 曝光事件参数：命中的变体 id
    private static Map<String, Object> exposureParams(String vid) {
        Map<String, Object> params = new HashMap<>();
        params.put("variant_code", vid);
        return params;
    }

    /**
     * Fetches server data unless fresh data is held; needToLoadAds decides whether checkAdConfig
     * runs after the callback, on the early return, the normal result and the unsupported-channel
     * path alike.
     */
    private void loadABData(String appId, boolean debug, boolean needToLoadAds, LoadAbCallback callback) {
        if (abChannel == 0) {
            // Skips the request when data is held and the last successful refresh in this process
            // is under 10 * 60 * 1000 = 600000 ms old, measured on the elapsed-realtime clock, which
            // keeps counting through deep sleep.
            if (originIvyAbData != null && lastRefreshSuccessTime > 0 &&
                    (SystemClock.elapsedRealtime() - lastRefreshSuccessTime) < (10 * 60 * 1000)) {
                if (callback != null) {
                    callback.onLoaded(true);
                }
                if (needToLoadAds) {
                    checkAdConfig();
                }
                return;
            }

            // New data is cached and merged before onLoaded, so getters called from inside the
            // callback read it.
            IvyRemoteConfig.getInstance().loadAbData(appId, debug, abHeaderInfo, new IRCManager.AbDataCallback() {
                @Override
                public void onResult(JSONObject object) {
                    ILog.i(TAG, "ivy ab data loaded:" + object);
                    // A null result keeps the held data, and the callback then reports false.
                    if (object != null) {
                        originIvyAbData = object;
                        lastRefreshSuccessTime = SystemClock.elapsedRealtime();
                        cacheAbData();
                    }

                    // Runs on a null result too, rebuilding the view from the held data.
                    mergeAbData();
                    if (callback != null) {
                        callback.onLoaded(object != null);
                    }
                    if (needToLoadAds) {
                        ILog.i(TAG, "load ad data from ivy ab");
                        checkAdConfig();
                    }
                }
            });
        } else {
            ILog.e(TAG, "unsupported ab channel:" + abChannel);

            if (callback != null) {
                callback.onLoaded(false);
            }
            if (needToLoadAds) {
                checkAdConfig();
            }
        }
    }

    /**
     * Sleeps 5000, 10000 and then 15000 ms, checking install data after each, so the load is
     * posted at most about 30 s after queueing: as soon as data appears, or after the third check
     * regardless.
     */
    private void loadAbDataAfterInstallData(String appId, boolean debug) {
        if (installDataWaitQueued.get()) return;
        installDataWaitQueued.set(true);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // wait up to three times for install data, then load the ab data anyway
                for (int i = 1; i < 4; ++i) {
                    try {
                        Thread.sleep(i * 5000L);
                    } catch (InterruptedException e) {
                    }
                    boolean result = updateInstallData();
                    ILog.i(TAG, "loop for waiting install data:" + result + "; " + i);
                    if (result || i == 3) {
                        // Posted so loadABData and the fields it writes run on the main thread
                        // rather than the executor; this load passes true for needToLoadAds and no
                        // callback.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadABData(appId, debug, true, null);
                            }
                        });
                        // Makes the loop condition i < 4 false so the loop stops after posting.
                        i = 4;
                    }
                }
            }
        });
    }

    /**
     * Reads the cache file from the app cache directory and hands its text to
     * onCachedAbDataLoaded.
     */
    private void loadCachedAbData() {
        try {
            Util.loadCachedFileData(App.getInstance().getCacheDir().getAbsolutePath() + File.separator + CACHED_AB_DATA_FILE,
                    this::onCachedAbDataLoaded);
        } catch (Exception e) {
            ILog.i(TAG, "load cached ab data failed:" + e);
        }
    }

    /**
     * Copies originIvyAbData through its string form so the puts below leave the cached object
     * untouched, then each experiment key replaces the server one: origin {"a":1,"b":2} with
     * experiment {"b":3} yields {"a":1,"b":3}. On a JSON error ivyAbData keeps its previous value.
     */
    private void mergeAbData() {
        try {
            JSONObject jsonObject = null;
            if (originIvyAbData != null) {
                jsonObject = new JSONObject(originIvyAbData.toString());
            } else {
                jsonObject = new JSONObject();
            }
            if (experimentAbData != null) {
                Iterator<String> keys = experimentAbData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = experimentAbData.opt(key);
                    if (value != null) {
                        jsonObject.put(key, value);
                    }
                }
            }
            ivyAbData = jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each non-null install-data entry into the request headers, overwriting same-named
     * keys. The flag is set even for other channels or a failed copy, which stops
     * loadAbTestConfigs from queueing the wait again.
     */
    private void setInstallData(JSONObject object) {
        try {
            if (abChannel == 0) {
                Iterator<String> keys = object.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = object.opt(key);
                    if (value != null) {
                        abHeaderInfo.put(key, value);
                    }
                }
            }
        } catch (Exception e) {

        }

        hasInstallDataSet.set(true);
    }

    /**
     * Only sets the channel; it affects loads and getAllAbConfigs calls made after it.
     */
    public void enableAbTest(int channel, boolean debug) {
        abChannel = channel;
        ILog.i(TAG, "ab channel:" + channel);
    }

    public int getAbChannel() {
        return abChannel;
    }

    @Override
    public boolean getAbConfigBoolean(String key, boolean defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        if (ivyAbData != null) {
            try {
                // Each entry must be an object holding "val" and "vid". A missing key gives a null
                // json whose dereference throws, and a wrong type or absent field throws too; all
                // of these land in the catch and fall through to the defaults.
                JSONObject json = ivyAbData.optJSONObject(key);
                boolean value = json.getBoolean("val");
                String vid = json.getString("vid");
                // Every successful read logs one exposure event carrying the variant id, so
                // repeated reads of one key each count.
                IvyTrack.getInstance().logEvent("sdk_ab_exposure", "common", "sdk", exposureParams(vid));
                ILog.i("IvySdk", "getAbConfigBoolean:key:" + key + "->" + value);
                return value;
            } catch (Exception e) {
            }
        }
        if (defaultExperimentAbData != null) {
            // Reads a plain value under the same key, returning defaultValue when it is absent or
            // not a boolean.
            return defaultExperimentAbData.optBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public double getAbConfigDouble(String key, double defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        if (ivyAbData != null) {
            try {
                JSONObject json = ivyAbData.optJSONObject(key);
                double value = json.getDouble("val");
                String vid = json.getString("vid");
                IvyTrack.getInstance().logEvent("sdk_ab_exposure", "common", "sdk", exposureParams(vid));
                ILog.i("IvySdk", "getAbConfigDouble:key:" + key + "->" + value);
                return value;
            } catch (Exception e) {
            }
        }
        if (defaultExperimentAbData != null) {
            return defaultExperimentAbData.optDouble(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public float getAbConfigFloat(String key, float defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        // Widens the default to double and narrows the result, so the read and its exposure event
        // go through the double path.
        return (float) getAbConfigDouble(key, defaultValue);
    }

    @Override
    public int getAbConfigInt(String key, int defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        if (ivyAbData != null) {
            try {
                JSONObject json = ivyAbData.optJSONObject(key);
                // getInt truncates a fractional number, so a val of 2.9 reads as 2.
                int value = json.getInt("val");
                String vid = json.getString("vid");
                IvyTrack.getInstance().logEvent("sdk_ab_exposure", "common", "sdk", exposureParams(vid));
                ILog.i("IvySdk", "getAbConfigInt:key:" + key + "->" + value);
                return value;
            } catch (Exception e) {
            }
        }
        if (defaultExperimentAbData != null) {
            return defaultExperimentAbData.optInt(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public long getAbConfigLong(String key, long defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        if (ivyAbData != null) {
            try {
                JSONObject json = ivyAbData.optJSONObject(key);
                long value = json.getLong("val");
                String vid = json.getString("vid");
                IvyTrack.getInstance().logEvent("sdk_ab_exposure", "common", "sdk", exposureParams(vid));
                ILog.i("IvySdk", "getAbConfigLong:key:" + key + "->" + value);
                return value;
            } catch (Exception e) {
            }
        }
        if (defaultExperimentAbData != null) {
            return defaultExperimentAbData.optLong(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public String getAbConfigString(String key, String defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }

        if (ivyAbData != null) {
            try {
                JSONObject json = ivyAbData.optJSONObject(key);
                String value = json.getString("val");
                String vid = json.getString("vid");
                IvyTrack.getInstance().logEvent("sdk_ab_exposure", "common", "sdk", exposureParams(vid));
                ILog.i("IvySdk", "getAbConfigString:key:" + key + "->" + value);
                return value;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (defaultExperimentAbData != null) {
            return defaultExperimentAbData.optString(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Stored as given by setDefaultExperimentAbData; starts empty.
     */
    private String abHitResults = "";

    public String getAbHitResults() {
        return abHitResults;
    }

    @Override
    public String getAbtestSSID() {
        // Prefers a stored id and falls back to Util.roleId() when it is missing or empty.
        String result = LocalStorage.Instance.decodeString("appsflyer_id", "");
        if (result.isEmpty()) {
            result = Util.roleId();
        }
        return result;
    }

    @Override
    public String getAllAbConfigs() {
        if (abChannel == 0) {
            if (ivyAbData != null) {
                return ivyAbData.toString();
            }
        }

        return "{}";
    }

    public Map<String, Object> getHeaderInfo() {
        return abHeaderInfo;
    }

    public void loadAbTestConfigs(String appId, boolean debug, LoadAbCallback callback) {
        // Before install data is stored, this queues the background wait and loads at once with
        // needToLoadAds false, and the delayed load later passes true. With install data present,
        // a single load runs with true.
        boolean hasInstallData = hasInstallDataSet.get();

        if (!hasInstallData) {
            loadAbDataAfterInstallData(appId, debug);
        }

        loadABData(appId, debug, hasInstallData, callback);
    }

    public void setAdDataListener(AdDataCallback listener) {
        adDataCallback = listener;
    }

    /**
     * Takes effect at once: the merged view is rebuilt, so later getters see the new overrides and
     * fallback.
     */
    public void setDefaultExperimentAbData(JSONObject ivyABData, JSONObject experimentABData, String abHitResults) {
        defaultExperimentAbData = ivyABData;
        experimentAbData = experimentABData;
        this.abHitResults = abHitResults;
        mergeAbData();
    }

    @Override
    public void setHeaderInfo(String key, Object value) {
        // ConcurrentHashMap rejects a null key or value with a NullPointerException.
        abHeaderInfo.put(key, value);
    }

    @Override
    public void setUserInfo(String key, Object value) {

    }

    /**
     * Returns true only for a non-empty stored JSON object, after setting the country header and
     * copying its entries. An empty object is deleted from storage, while unparsable text is kept
     * and reported as false. During the wait this runs on the executor thread.
     */
    public boolean updateInstallData() {
        String data = LocalStorage.Instance.decodeString("cache_install_data", null);
        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.length() > 0) {
                    IvyABManager.getInstance().setHeaderInfo("country", Util.countryCode());
                    IvyABManager.getInstance().setInstallData(jsonObject);
                    return true;
                } else {
                    ILog.i("IvySdk", "cached install data is empty");
                    LocalStorage.Instance.removeValueForKey("cache_install_data");
                }
            } catch (Exception e) {
                ILog.i("IvySdk", "format cached install data failed:" + data);
            }
        }
        return false;
    }

}
