/*
 * Gives the whole process one IRCManager instance, created lazily on first getInstance. It
 * forwards every interface call unchanged to one RCManager built in the private constructor.
 * Callers reach config loading and value reads only through this object, so any state lives in
 * that RCManager.
 */
package com.norvomex.remote;

import java.util.Map;

import org.json.JSONObject;

public class IvyRemoteConfig implements IRCManager {

    public final static String TAG = "IvyRemoteConfig";
    // 为线程安全，单例采用Volatile
    private volatile static IvyRemoteConfig instance;
    /**
     * Created once per instance and never replaced, so every call on the singleton reaches the
     * same manager.
     */
    private RCManager manager;

    private IvyRemoteConfig() {
        this.manager = new RCManager();
    }

    public static IvyRemoteConfig getInstance() {
        if (instance == null) {
            synchronized (IvyRemoteConfig.class) {
                if (instance == null) {
                    instance = new IvyRemoteConfig();
                }
            }
        }
        return instance;
    }

    @Override
    public void setDefaultData(Map<String, Object> map) {
        this.manager.setDefaultData(map);
    }

    @Override
    public void clearCachedAppConfig() {
        this.manager.clearCachedAppConfig();
    }

    @Override
    public void clearCachedRemoteConfig() {
        this.manager.clearCachedRemoteConfig();
    }

    @Override
    public void loadLocalConfig(AppConfigCallback callback) {
        this.manager.loadLocalConfig(callback);
    }

    @Override
    public void loadRemoteData(String appId, boolean debug, JSONObject defaultData, Map<String, Object> override, RemoteConfigCallback callback) {
        this.manager.loadRemoteData(appId, debug, defaultData, override, callback);
    }

    @Override
    public void loadUserInfo(String appId, UserInfoCallback callback) {
        this.manager.loadUserInfo(appId, callback);
    }

    @Override
    public void loadAbData(String appId, boolean debug, Map<String, Object> override, AbDataCallback callback) {
        this.manager.loadAbData(appId, debug, override, callback);
    }

    @Override
    public boolean has(String key) {
        return this.manager.has(key);
    }

    @Override
    public String getString(String key) {
        return this.manager.getString(key);
    }

    @Override
    public long getLong(String key) {
        return this.manager.getLong(key);
    }

    @Override
    public int getInt(String key) {
        return this.manager.getInt(key);
    }

    @Override
    public double getDouble(String key) {
        return this.manager.getDouble(key);
    }

    @Override
    public boolean getBoolean(String key) {
        return this.manager.getBoolean(key);
    }
}
