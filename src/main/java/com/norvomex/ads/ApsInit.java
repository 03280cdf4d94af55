package com.norvomex.ads;

import android.app.Activity;

import com.amazon.aps.ads.Aps;
import com.amazon.aps.ads.model.ApsInitConfig;
import com.norvomex.base.IUnProguard;

import java.util.Map;

import org.json.JSONObject;

/**
 * Starts Amazon APS, the bidder for ad entries that carry an amazonSlotId, with the app key of
 * platforms.aps ({"appKey": ".."}; the entry may be absent). Its completion is reported as the
 * "aps" platform.
 */
public class ApsInit implements IPlatformInit, IUnProguard {

    @Override
    public void init(Activity activity, JSONObject config, boolean isDebug, InitCallback callback) {
        String appKey = config == null ? "" : config.optString("appKey");
        Aps.initialize(activity, new ApsInitConfig(appKey), status -> callback.onInitialized("", "aps"));
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> params) {
    }
}
