/*
 * Fetches remote config, A/B data and user tags from a config service on a thread pool, and posts
 * most results back to the main thread through a Handler. Remote config and A/B requests share one
 * POST body built by formatPostBody from device info, stored attribution values and caller
 * overrides. The response's "data" string is decrypted, passed through the Brotli step and parsed
 * as a JSON object. loadRemoteData stores the default data's "v_api" in currentVAPI, and
 * loadAbData sends it as data_version, so A/B requests made before any remote load send an empty
 * version. A successful remote load stores cached config, country and install attribution, and
 * later request bodies read that attribution back.
 */
package com.norvomex.remote;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.util.BrotliDecompressor;
import com.norvomex.base.util.CheckConfigHelper;
import com.norvomex.base.util.Util;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// 数据管理器，用于加载远程配置和用户特征
public class DataManager {

    /**
     * Passed as the first argument to each BrotliDecompressor.decompress call here; request bodies
     * also send brotli as 0.
     */
    public static final boolean ENABLE_BROTLI = false;

    /**
     * The debug variants are chosen when a caller passes debug as true; serverUrl can swap the
     * host part of any of these.
     */
    public static final String KEY_SERVER_URL = "https://remote-config.example/api/external/v1/distribution/remote_config/edata";
    public static final String KEY_SERVER_URL_DEBUG = "http://203.0.113.10:8888/api/external/v1/distribution/remote_config/edata";

    public static final String KEY_GET_USER_INFO_URL = "https://remote-config.example/api/external/v1/distribution/user/info";


    public static final String KEY_AB_SERVER_URL = "https://remote-config.example/api/external/v1/distribution/ab_config/edata";
    public static final String KEY_AB_SERVER_URL_DEBUG = "http://203.0.113.10:8888/api/external/v1/distribution/ab_config/edata";


    // 上次远程参数更新时间
    public static final String KEY_LAST_REFRESH_TIME = "_rc_last_refresh_time_";

    // 配置服务器地址（如 http://127.0.0.1:8888），为 null 时使用上面的固定地址
    private static volatile String serverBaseUrl = null;

    /**
     * A null value restores the fixed URLs. The field is volatile so executor threads calling
     * serverUrl see the latest value.
     */
    public static void setServerBaseUrl(String baseUrl) {
        serverBaseUrl = baseUrl;
    }

    // 把固定地址的路径接到设置的服务器地址上
    private static String serverUrl(String url) {
        // The volatile field is read once, so the null check and the concatenation both use the
        // same value.
        String baseUrl = serverBaseUrl;
        if (baseUrl == null) {
            return url;
        }
        // Keeps the fixed URL's path from "/api/" onward and puts it after the base, so the fixed
        // host and port are dropped. If there were no "/api/", indexOf would give -1 and substring
        // would throw; each constant here contains it.
        return baseUrl + url.substring(url.indexOf("/api/"));
    }


    /**
     * Owns the cached default config: cacheConfig writes it, clearCachedData drops it and
     * loadLocalConfig reads it.
     */
    private final AppConfigManager appConfig;

    /**
     * A cached pool starts threads on demand, so concurrent loads do not queue behind each other.
     */
    private final ExecutorService executor;
    private final Handler mainHandler;

    // 当前操作 V_API
    private String currentVAPI;

    public DataManager() {
        this.appConfig = new AppConfigManager();

        this.currentVAPI = "";
        this.executor = Executors.newCachedThreadPool();
        // Bound to the main looper, so the manager can be built on any thread while callbacks
        // still reach the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }


    public void clearCachedAppConfig() {
        appConfig.clearCachedData();
    }


    /**
     * The body is built on the calling thread before submit, so it carries currentVAPI as it is at
     * call time. The callback gets null if the request returns null, "data" is missing, decryption
     * or parsing fails, or the text is not a JSON object.
     */
    public void loadAbData(String appId, boolean debug, Map<String, Object> override, IRCManager.AbDataCallback callback) {
        JSONObject params = formatPostBody(
                appId, debug, currentVAPI, override
        );

        executor.submit(() -> {
            String result = RemoteDataTask.post(serverUrl(debug ? KEY_AB_SERVER_URL_DEBUG : KEY_AB_SERVER_URL), params);
            if (result != null) {
                ILog.i(IvyRemoteConfig.TAG, "ab server data:");
                try {
                    JSONObject resultJson = new JSONObject(result);
                    String data = resultJson.getString("data");
                    String jsonData = BrotliDecompressor.decompress(
                            ENABLE_BROTLI, EncryptUtil.decrypt(data)
                    );
                    ILog.i(IvyRemoteConfig.TAG, jsonData);
                    JSONObject firstRefreshData = null;
                    if (jsonData != null) {
                        // isValidJson gives (false, null) for null or unparsable text, so abData
                        // stays null and no exception is needed.
                        Pair<Boolean, JSONObject> jsonResult = EncryptUtil.isValidJson(jsonData);
                        if (jsonResult.first && jsonResult.second != null) {
                            firstRefreshData = jsonResult.second;
                        }
                    }

                    // Copied into a final local because the posted lambda needs an effectively
                    // final value.
                    final JSONObject abData = firstRefreshData;
                    mainHandler.post(() -> callback.onResult(abData));
                } catch (Exception e) {
                    // 远程错误
                    mainHandler.post(() -> callback.onResult(null));
                }
            } else {
                // 远程错误
                mainHandler.post(() -> callback.onResult(null));
            }
        });
    }

    // 直接读取本地参数配置，不刷新远程数据
    public void loadLocalConfig(IRCManager.AppConfigCallback callback) {
        // Reads only the cached config and sends no request.
        this.appConfig.loadLocalConfig(callback);
    }

    // 加载远程配置
    public void loadRemoteData(String appId, boolean debug, JSONObject defaultData, Map<String, Object> override, IRCManager.RemoteConfigCallback callback) {
        // defaultData must be non-null. optString yields an empty string when "v_api" is absent.
        // It is stored before submit, so a loadAbData call made right after already sends this
        // version.
        this.currentVAPI = defaultData.optString("v_api");
        String vapi = this.currentVAPI;
        ILog.i(IvyRemoteConfig.TAG, "start load remote data");
        // The captured vapi keeps this load's version even if a later loadRemoteData changes
        // currentVAPI first.
        executor.submit(() -> loadRemoteDataInBackground(appId, vapi, debug, override, defaultData, callback));
    }


    // 加载用户特征
    public void loadUserTags(String appId, IRCManager.UserInfoCallback callback) {
        // Unlike the other loaders, the callback runs on the executor thread and is not posted to
        // the main thread.
        executor.submit(() -> loadUserTagsInBackground(appId, callback));
    }

    private void loadUserTagsInBackground(String appId, IRCManager.UserInfoCallback callback) {
        // On success, the whole data object is cached under "sdk_cache_user_tags". Its
        // "country_code" is reported, or an empty string if that key is absent. The callback gets
        // null on any failure.
        JSONObject result = doLoadUserTags(appId);
        if (result != null) {
            ILog.d("REMOTE", result.toString());
            LocalStorage.Instance.encodeString("sdk_cache_user_tags", result.toString());
            String countryCode = result.optString("country_code");
            callback.onResult(countryCode);
        } else {
            callback.onResult(null);
        }
    }


    /**
     * Each path posts one callback to the main thread. It posts (true, resultData) only for a
     * non-empty server object, and (false, defaultData) otherwise.
     */
    private void loadRemoteDataInBackground(
            String appId, String vapi, boolean debug, Map override,
            JSONObject defaultData, IRCManager.RemoteConfigCallback callback
    ) {
        try {
            JSONObject resultData = doLoadRemoteData(appId, vapi, debug, override);
            // The empty report is posted first. The thrown exception then reaches the catch block,
            // which posts the failure callback with this message.
            if (resultData == null) {
                mainHandler.post(DataManager::reportRemoteDataEmpty);
                throw new Exception("no remote data loaded, use local config");
            }

            // If default_json is not an object, getJSONObject throws, and the caller's defaultData
            // is cached in its place.
            if (resultData.has("default_json")) {
                //加载要缓存的默认配置
                JSONObject defaultJson;
                try {
                    defaultJson = resultData.getJSONObject("default_json");

                    ILog.i(IvyRemoteConfig.TAG, "loaded default json :" + defaultJson);
                } catch (Exception e) {
                    ILog.e(IvyRemoteConfig.TAG, "get default json err:" + e.getMessage());
                    defaultJson = defaultData;
                }

                //写入缓存
                this.appConfig.cacheConfig(defaultJson.toString());
            }

            // Failures in this block are swallowed, so they never change which callback is sent.
            if (resultData.has("_IVYSDK_CONFIG")) {
                //加载保存到本地的配置
                try {
                    JSONObject sdkConfig = resultData.getJSONObject("_IVYSDK_CONFIG");

                    ILog.i(IvyRemoteConfig.TAG, "_IVYSDK_CONFIG:" + sdkConfig);

                    //写入归因数据
                    try {
                        // A missing "country" skips only this write; the attribution fields below
                        // are still saved.
                        String country_code = sdkConfig.getString("country");
                        LocalStorage.Instance.encodeString("cache_country_code", country_code);
                    } catch (Exception e) {
                        // 不处理
                    }

                    // Only keys with a non-null value are written. The stored string is replaced
                    // on each load, so a key missing this time is dropped from later request
                    // bodies.
                    JSONObject save_json = new JSONObject();
                    String[] keys = new String[]{
                            "media_source", "campaign_id", "campaign_name", "adset_name",
                            "adset_id", "media_channel", "siteid", "ad_type", "ad_name", "ad_id",
                    };
                    for (String key : keys) {
                        String val = Util.loadStrFromJSONObject(sdkConfig, key);
                        if (val != null) {
                            save_json.put(key, val);
                        }
                    }
                    LocalStorage.Instance.encodeString("cache_install_data", save_json.toString());
                } catch (Exception e) {
                    // 不做任何处理
                }
            }


            // An empty object {} counts as no data: the refresh time is kept and the caller gets
            // defaultData with false.
            if (resultData.length() > 0) {
                //有服务器数据，更新
                LocalStorage.Instance.encodeLong(KEY_LAST_REFRESH_TIME, System.currentTimeMillis());
                try {
                    // default_json is removed after caching, so the callback's config no longer
                    // contains it.
                    resultData.remove("default_json");
                } catch (Exception e) {
                }
                mainHandler.post(() -> {
                    callback.onResult(true, resultData);
                    TestManager.getInstance().addEvent("IVY", "RemoteConfig拉取成功", EventState.NORMAL, resultData.toString());
                });
            } else {
                //无服务器数据，直接回调
                mainHandler.post(() -> {
                    callback.onResult(false, defaultData);
                    TestManager.getInstance().addEvent("IVY", "RemoteConfig拉取失败", EventState.WARNING, "返回空内容");
                });
            }
        } catch (Exception e) {
            ILog.e(IvyRemoteConfig.TAG, "load remote data failed, use local config");
            mainHandler.post(() -> {
                callback.onResult(false, defaultData);
                TestManager.getInstance().addEvent("IVY", "RemoteConfig拉取失败", EventState.WARNING, e.getMessage());
            });
        }
    }

    /**
     * Posted as a method reference when doLoadRemoteData returns null.
     */
    private static void reportRemoteDataEmpty() {
        TestManager.getInstance().addEvent("IVY", "RemoteConfig拉取失败", EventState.WARNING, "返回空内容");
    }

    /**
     * 格式化网络请求json
     */
    private JSONObject formatPostBody(String appId, boolean debug, String dataVersion, Map<String, Object> override) {
        // Any exception stops filling the body; it is logged and the fields put so far are
        // returned. Later puts replace earlier keys. For example, a cached "media_source" replaces
        // the value read from "_af_media_source_", and an override "country" replaces
        // Util.countryCode().
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", appId);
            json.put("data_version", dataVersion);
            json.put("user_id", Util.roleId());
            // cuid is sent only when a custom user id has been stored.
            String custom_user_id = LocalStorage.Instance.decodeString("_custom_user_id_", null);
            if (custom_user_id != null) {
                json.put("cuid", custom_user_id);
            }
            json.put("brotli", 0);
            json.put("brotli_debug", 0);
            json.put("app_version", Util.versionCode());
            json.put("os_version", Build.VERSION.SDK_INT);
            json.put("country", Util.countryCode());
            json.put("os_ram", Util.byte2GB(Util.totalMemory()));
            json.put("dname", Build.DEVICE);
            json.put("modelname", Build.MODEL);
            json.put("language", Locale.getDefault().getLanguage());
            json.put("network", CheckConfigHelper.getNetworkType(App.getInstance()));
            json.put("timezone", TimeZone.getDefault().getDisplayName(false, TimeZone.LONG));
            // Sent as a string of epoch milliseconds, unlike the numeric fields above.
            json.put("timestamp", String.valueOf(System.currentTimeMillis()));
            json.put("afid", LocalStorage.Instance.decodeString("appsflyer_id", ""));
            json.put("media_source", LocalStorage.Instance.decodeString("_af_media_source_", ""));
            json.put("campaign", LocalStorage.Instance.decodeString("_af_campaign_", ""));
            json.put("campaign_id", LocalStorage.Instance.decodeString("_af_campaign_id_", ""));

            // Sent as the string "1" or "0", not as a JSON boolean; it defaults to "0" when unset.
            json.put("is_new_user", LocalStorage.Instance.decodeBoolean("_app_new_user_", false) ? "1" : "0");

            //添加额外字段
            json.put("bundleId", Util.packageName());
            json.put("opt", CheckConfigHelper.developerOptionsFlag(App.getInstance()));

            //增加从缓存中加载归因参数

            //先加载上次缓存好的参数
            String install_json_str = LocalStorage.Instance.decodeString("cache_install_data", null);
            if (install_json_str != null) {
                // If the cached string is not valid JSON, this throws, and the override and
                // security_key steps below are skipped.
                JSONObject post_params = new JSONObject(install_json_str);
                // names() returns null for an empty object, hence the check.
                JSONArray jsonArray = post_params.names();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String key = jsonArray.getString(i);
                        json.put(key, post_params.opt(key));
                    }
                }
            }


            if (override != null) {
                // Values are put as given, so an override wins over every field above. With
                // org.json, a null value removes the key.
                for (Map.Entry<String, Object> entry : override.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }

            // security_key is sent only in debug requests, and only when the hash is non-null.
            if (debug) {
                // 正式环境不上传该参数
                String security_key = Util.getKeyStoreHash(App.getInstance());
                if (security_key != null) {
                    json.put("security_key", security_key);
                }
            }
        } catch (Exception e) {
            ILog.e(IvyRemoteConfig.TAG, "formatPostBody error:" + e.getMessage());
        }

        return json;
    }

    /**
     * 加载用户信息中的国家代码
     */
    private String doLoadUserInfo(String appId) {
        // GET request keyed by roleId, whereas doLoadUserTags uses userId. It returns
        // data.country_code only when "code" is 0.
        String result = RemoteDataTask.loadData(serverUrl(KEY_GET_USER_INFO_URL) +
                "?app_id=" +
                appId +
                "&user_id=" +
                Util.roleId() +
                "&user_property=country_code");
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                // A missing "code" reads as -1, so the method returns null.
                if (json.optInt("code", -1) == 0) {
                    return json.getJSONObject("data").getString("country_code");
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return null;
    }

    /**
     * 加载用户特征
     */
    private JSONObject doLoadUserTags(String appId) {

        // Returns the "data" object only when "code" is 0. A null response, a parse error or a
        // missing "data" all give null.
        String url = serverUrl(KEY_GET_USER_INFO_URL) +
                "?app_id=" +
                appId +
                "&user_id=" +
                Util.userId();
        JSONObject params = null;
        try {
            String result = RemoteDataTask.loadData(url);
            if (result != null) {
                JSONObject json = new JSONObject(result);
                if (json.optInt("code", -1) == 0) {
                    //成功
                    params = json.getJSONObject("data");
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return params;
    }

    /**
     * 加载远程参数
     */
    private JSONObject doLoadRemoteData(String appId, String dataVersion, boolean debug, Map<String, Object> override) {
        // Uses the same body builder as loadAbData, but with the version passed in rather than
        // currentVAPI.
        JSONObject params = formatPostBody(appId, debug, dataVersion, override);

        JSONObject jsonData = null;
        String data = RemoteDataTask.post(serverUrl(debug ? KEY_SERVER_URL_DEBUG : KEY_SERVER_URL), params);
        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);

                String result = BrotliDecompressor.decompress(
                        ENABLE_BROTLI, EncryptUtil.decrypt(json.getString("data"))
                );
                //判断result是否json格式
                Pair<Boolean, JSONObject> pair = EncryptUtil.isValidJson(result);
                // A non-object result leaves jsonData null, which the caller treats like a failed
                // request.
                if (pair.first && pair.second != null) {
                    jsonData = pair.second;
                }
            } catch (Exception e) {
                // 对于所有的错误都进行捕捉，一律按照远程数据拉取失败来处理
                ILog.e(IvyRemoteConfig.TAG, "doLoadRemoteData error:" + e.getMessage());
            }
        }


        return jsonData;
    }

}
