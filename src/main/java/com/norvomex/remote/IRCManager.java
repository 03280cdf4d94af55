/*
 * Declares the remote configuration service: clearing caches, loading the local app config, remote
 * config, user country and AB data through one-method callbacks, and typed reads of loaded values
 * by key.
 */
package com.norvomex.remote;

import java.util.Map;

import org.json.JSONObject;

/**
 * Remote config, user info and AB data, as IvyRemoteConfig and RCManager serve them.
 */
public interface IRCManager {

    // 本地应用配置
    interface AppConfigCallback {
        void onResult(JSONObject appConfig);
    }

    // 远程配置，失败时 success 为 false
    interface RemoteConfigCallback {
        void onResult(boolean success, JSONObject data);
    }

    // 用户信息，回调国家代码
    interface UserInfoCallback {
        void onResult(String countryCode);
    }

    // AB 数据，失败时为 null
    interface AbDataCallback {
        void onResult(JSONObject abData);
    }

    void setDefaultData(Map<String, Object> defaultData);

    void clearCachedAppConfig();

    void clearCachedRemoteConfig();

    void loadLocalConfig(AppConfigCallback callback);

    void loadRemoteData(String appId, boolean debug, JSONObject defaultData, Map<String, Object> override, RemoteConfigCallback callback);

    void loadUserInfo(String appId, UserInfoCallback callback);

    void loadAbData(String appId, boolean debug, Map<String, Object> override, AbDataCallback callback);

    /**
     * Lets callers test for a key before one of the typed reads below.
     */
    boolean has(String key);

    String getString(String key);

    long getLong(String key);

    int getInt(String key);

    double getDouble(String key);

    boolean getBoolean(String key);
}
