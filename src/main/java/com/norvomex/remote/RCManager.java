/*
 * Serves typed config values by reading a remote config JSON first and falling back to
 * caller-supplied defaults, then to zero, empty string or false. The remote JSON can come from
 * three sources: a cache file read at construction, the "remoteConfig" object inside the local app
 * config, or a successful remote fetch through DataManager. A remote fetch always replaces it and
 * rewrites the cache. The local app config only fills it while it is still null. Clearing the
 * cached remote config empties it again until one of these sources runs.
 */
package com.norvomex.remote;

import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.util.Util;
import com.norvomex.base.util.rx.Action;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RCManager implements IRCManager {

    /**
     * File name, under the app cache directory, where the last fetched remote config is kept
     * between runs.
     */
    public static final String KEY_FILE_CACHE_REMOTE_CONFIG = "rc.dat";
    public static final String KEY_LAST_REFRESH_TIME = "_rc_last_refresh_time_";
    private DataManager dataManager = new DataManager();
    /**
     * Fallback values for has and the getters when the remote JSON lacks a key; setDefaultData
     * merges into it, so a later call overwrites the same keys.
     */
    private Map<String, Object> defaultData = new HashMap<>();
    /**
     * Stays null until a cache file, the local app config or a remote fetch provides an object;
     * while null, every getter returns its default.
     */
    private JSONObject remoteConfigData = null;

    /**
     * Reading the cache here lets values from an earlier run be served before any network load
     * finishes.
     */
    public RCManager() {
        loadCacheRemoteData();
    }

    private void loadCacheRemoteData() {
        try{
            // An exception while resolving the cache directory or reading the file is caught by
            // the outer handler, leaving the remote data null.
            Util.loadCachedFileData(App.getInstance().getCacheDir().getAbsolutePath() + File.separator + KEY_FILE_CACHE_REMOTE_CONFIG, new Action<String>() {
                @Override
                public void call(String data) {
                    // Null data means nothing was cached; unparsable data is logged and the field
                    // keeps its current value.
                    if (data != null) {
                        try {
                            remoteConfigData = new JSONObject(data);
                            ILog.i("IvyRemoteConfig", "load local cached remote data success:" + data);
                        } catch (Exception e) {
                            ILog.i("IvyRemoteConfig", "load local cached remote data failed:"+e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            ILog.i("IvyRemoteConfig", "load local cached remote data failed");
        }
    }

    @Override
    public void setDefaultData(Map<String, Object> defaults) {
        // HashMap.putAll throws on a null map, so callers must pass a map, even an empty one.
        defaultData.putAll(defaults);
    }

    @Override
    public void loadLocalConfig(AppConfigCallback appConfigCallback) {
        dataManager.loadLocalConfig(new IRCManager.AppConfigCallback() {
            @Override
            public void onResult(JSONObject data) {
                if (appConfigCallback != null) {
                    appConfigCallback.onResult(data);
                }
                // The local copy only fills a gap, so it never overrides config already loaded
                // from the cache or the network; optJSONObject yields null when the key is missing
                // or not an object.
                if (remoteConfigData == null) {
                    remoteConfigData = data.optJSONObject("remoteConfig");
                }
            }
        });
    }

    @Override
    public void loadUserInfo(String appId, UserInfoCallback callback) {
        dataManager.loadUserTags(appId, new UserInfoCallback() {
            @Override
            public void onResult(String countryCode) {
                if (callback != null) {
                    callback.onResult(countryCode);
                }
            }
        });
    }

    @Override
    public void loadRemoteData(String appId, boolean debug, JSONObject defaultData, Map<String, Object> override, RemoteConfigCallback remoteConfigCallback) {
        dataManager.loadRemoteData(appId, debug, defaultData, override, new RemoteConfigCallback() {
            @Override
            public void onResult(boolean success, JSONObject remoteConfig) {
                // A failed or empty fetch keeps the previous config and cache file, but the caller
                // is still called with the success flag.
                if (success && remoteConfig != null) {
                    remoteConfigData = remoteConfig;
                    ILog.i("IvyRemoteConfig","loaded remote data:" + remoteConfigData);
                    //本地缓存远端配置
                    Util.cacheDataToFile(RCManager.KEY_FILE_CACHE_REMOTE_CONFIG, remoteConfig.toString());
                }
                // The caller is told after remoteConfigData changes, so getters called inside
                // this callback return the new values.
                if (remoteConfigCallback != null) {
                    remoteConfigCallback.onResult(success, remoteConfig);
                }
            }
        });
    }

    @Override
    public void loadAbData(String appId, boolean debug, Map<String, Object> override, AbDataCallback callback) {
        dataManager.loadAbData(appId, debug, override, new AbDataCallback() {
            @Override
            public void onResult(JSONObject abData) {
                if (callback != null) {
                    callback.onResult(abData);
                }
            }
        });
    }

    @Override
    public void clearCachedRemoteConfig() {
        // After clearing, getters return defaults until the next load succeeds.
        remoteConfigData = null;
        Util.deleteCachedFile(App.getInstance().getCacheDir().getAbsolutePath() + File.separator + KEY_FILE_CACHE_REMOTE_CONFIG);
    }

    @Override
    public void clearCachedAppConfig() {
        dataManager.clearCachedAppConfig();
    }

    @Override
    public boolean has(String key) {
        // Null or empty keys are reported absent without touching either source.
        if (key == null || key.isEmpty()) {
            return false;
        }
        // A default counts as present whatever its type, even if the matching getter would ignore
        // it.
        if (remoteConfigData != null && remoteConfigData.has(key)) {
            return true;
        } else {
            return defaultData.containsKey(key);
        }
    }

    @Override
    public String getString(String key) {
        // A default counts only if its type matches; getLong and getDouble take any Number default.
        String defaultValue = defaultData.get(key) instanceof  String ? (String) defaultData.get(key) : "";
        if (remoteConfigData != null) {
            // optString turns non-string values into text, so a remote number 5 is returned as
            // "5".
            return remoteConfigData.optString(key, defaultValue);
        } else {
            return defaultValue;
        }

    }

    @Override
    public int getInt(String key) {
        ILog.i("IvyRemoteConfig", "getInt :"+key);
        ILog.i("IvyRemoteConfig", "defaultData :"+ defaultData);
        ILog.i("IvyRemoteConfig", "remoteConfigData :"+ remoteConfigData);
        // Only an Integer default is used here; a default of 5L falls through to 0.
        int defaultValue = defaultData.get(key) instanceof Integer ? (int)defaultData.get(key) : 0;
        if (remoteConfigData != null) {
            // optInt coerces numbers and numeric strings, so remote 3.7 gives 3 and "12" gives 12;
            // a non-numeric value returns the default.
            return remoteConfigData.optInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    @Override
    public double getDouble(String key) {
        // Any Number default is widened, so an Integer default 3 becomes 3.0.
        double defaultValue = defaultData.get(key) instanceof  Number ? ((Number) defaultData.get(key)).doubleValue() : 0;
        if (remoteConfigData != null) {
            return remoteConfigData.optDouble(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    @Override
    public long getLong(String key) {
        // A Double default of 2.9 becomes 2 through longValue.
        long defaultValue = defaultData.get(key) instanceof  Number ? ((Number) defaultData.get(key)).longValue() : 0;
        if (remoteConfigData != null) {
            return remoteConfigData.optLong(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    @Override
    public boolean getBoolean(String key) {
        // Only a Boolean default is used; any other type gives false.
        boolean defaultValue = defaultData.get(key) instanceof  Boolean ? (boolean) defaultData.get(key) : false;
        if (remoteConfigData != null) {
            return remoteConfigData.optBoolean(key, defaultValue);
        } else {
            return defaultValue;
        }
    }
}
