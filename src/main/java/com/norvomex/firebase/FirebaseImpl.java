package com.norvomex.firebase;

import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.norvomex.base.ILog;
import com.norvomex.base.firebase.IFirebase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Firebase part: the start loads it by class name (public no-arg constructor) and hands it
 * to IvySdk$9.
 */
public class FirebaseImpl implements IFirebase {

    @Override
    public void initFirebaseApp() {
        FirebaseInit.initApp();
    }

    /**
     * A debug build fetches on every start; otherwise at most once an hour. The callback gets
     * whether the fetch and activation succeeded.
     */
    @Override
    public void initRemoteConfig(boolean debug, RemoteConfigCallback callback) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(debug ? 0 : 3600)
                .build());
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> callback.onResult(task.isSuccessful()));
    }

    /**
     * Each top-level key of the grid's remote-config object becomes a default. No config (null) is
     * skipped; malformed JSON is logged. Either leaves the defaults as they were.
     */
    @Override
    public void setupDefaultRemoteData(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject config = new JSONObject(json);
            Map<String, Object> defaults = new HashMap<>();
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                defaults.put(key, config.opt(key));
            }
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults);
        } catch (Exception e) {
            ILog.e("firebase", "set remote config defaults failed:" + e.getMessage());
        }
    }
}
