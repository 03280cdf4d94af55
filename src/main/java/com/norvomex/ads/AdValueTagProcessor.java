/*
 * Gives the user a stored ad-value tag of high, medium or low by grading the highest eCPM seen
 * against thresholds from the "ad_value" remote config. A lazily created shared instance reads
 * storage when it is built. An existing tag stops further work, no stored eCPM turns tracking on,
 * and a stored eCPM is graded at once. While tracking, onAdLoaded keeps the maximum from the first
 * three loads of the session and regrades on each rise. setTrack reports the current tag, or
 * "unset".
 */
package com.norvomex.ads;

import android.text.TextUtils;
import android.util.Log;

import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.track.ITrack;
import com.norvomex.remote.IvyRemoteConfig;

import org.json.JSONObject;

public class AdValueTagProcessor {
    private static final String TAG = "hoho";
    private static final String KEY_FINAL_TAG = "_sdk_ad_value_";
    private static final String KEY_MAX_ECPM = "ad_max_ecpm";

    private boolean isTrackingEnabled = false;
    private boolean hasTag = false;
    private int sessionLoadCount = 0;
    private ITrack track;

    private static AdValueTagProcessor instance;
    public static AdValueTagProcessor getInstance() {
        if (instance == null) instance = new AdValueTagProcessor();
        return instance;
    }

    public AdValueTagProcessor() {
        init();
    }

    /**
     * Tracking is turned on only for users with neither a tag nor a stored eCPM. Nothing turns it
     * back on later in the same process.
     */
    private void init() {
        String savedTag = LocalStorage.Instance.decodeString(KEY_FINAL_TAG, "");
        float savedEcpm = LocalStorage.Instance.decodeFloat(KEY_MAX_ECPM, 0f);

        if (!TextUtils.isEmpty(savedTag)) {
            hasTag = true;
            isTrackingEnabled = false;
        } else if (savedEcpm == 0f) {
            isTrackingEnabled = true;
            Log.d(TAG, "纯新用户，开启追踪");
        } else {
            isTrackingEnabled = false;
            Log.d(TAG, "已有ecpm记录，不再追踪更新");
            trySegment(savedEcpm);
        }
    }

    /**
     * Example with high 30 and med 10: an eCPM of 12.5 gives "medium", and 30 gives "high".
     * Without a remote value nothing is stored and hasTag stays false, so onAdLoaded tries again
     * on later loads.
     */
    private void trySegment(float ecpm) {
        var json = IvyRemoteConfig.getInstance().getString("ad_value");

        if (TextUtils.isEmpty(json)) {
            Log.d(TAG, "not remote config value");
            return;
        }
        try {
            var thresholds = new JSONObject(json);
            var high = (float) thresholds.optDouble("high", 30.0);
            var med = (float) thresholds.optDouble("med", 10.0);

            String finalTag;
            if (ecpm >= high) {
                finalTag = "high";
            } else if (ecpm >= med) {
                finalTag = "medium";
            } else {
                finalTag = "low";
            }

            LocalStorage.Instance.encodeString(KEY_FINAL_TAG, finalTag);
            // Before setTrack there is no track yet; setTrack then sends the stored tag.
            if (track != null) {
                track.setUserProperty("ad_value", finalTag);
            }
            hasTag = true;
            Log.i(TAG, "定级成功: " + finalTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAdValue() {
        return LocalStorage.Instance.decodeString(KEY_FINAL_TAG, "unset");
    }

    public void onAdLoaded(double valueUSD) {
        Log.d(TAG, "on ad loaded " + valueUSD);
        if (isTrackingEnabled) {
            sessionLoadCount++;
            // Every load is counted, but only the first three of the session can raise the stored
            // maximum.
            if (sessionLoadCount <= 3) {
                float currentMax = LocalStorage.Instance.decodeFloat(KEY_MAX_ECPM, 0f);
                if (valueUSD > currentMax) {
                    LocalStorage.Instance.encodeFloat(KEY_MAX_ECPM, (float) valueUSD, 0);
                    Log.d(TAG, "Session内更新eCPM: " + valueUSD);
                    trySegment((float) valueUSD);
                }
            }
        } else if (!hasTag) {
            float savedEcpm = LocalStorage.Instance.decodeFloat(KEY_MAX_ECPM, 0f);
            trySegment(savedEcpm);
        }
    }

    public void setTrack(ITrack track) {
        this.track = track;
        this.track.setUserProperty("ad_value", getAdValue());
    }
}
