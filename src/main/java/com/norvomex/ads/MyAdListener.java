/*
 * Wraps one IAdListener for a single ad type. It forwards each ad lifecycle callback and logs an
 * analytics event whose parameters combine a flow_seq step, the shared eventParams, the
 * per-placement clientInfos and session counters. eventParams stays empty until resetEventParams
 * fills it. Tag, placement and client data come from setupPlacementInfo and are cleared by
 * onAdClosed. Session counters change only in onTryingShow, and onAdShowSuccess sets the clock
 * that click and close events measure from. Request, load and show events go out only for sampled
 * users, while clicks, closes, rewards and revenue are logged for every user.
 */
package com.norvomex.ads;

import android.os.SystemClock;
import android.util.Log;

import com.norvomex.base.ad.AdType;
import com.norvomex.base.ad.IAdListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MyAdListener {
    /**
     * Params merged into every event; empty until resetEventParams fills it.
     */
    private final Map<String, Object> eventParams = new HashMap<>();
    /**
     * Elapsed-realtime ms of the last successful show; click latency and close duration are
     * measured from it.
     */
    private long timeStartShow = 0;
    /**
     * Number of onTryingShow calls on this listener, reported as session_show_ad_count.
     */
    private int sessionCount = 0;
    /**
     * Starts at construction, so the first onTryingShow delta is the time since this listener was
     * created.
     */
    private long lastSessionShowTime = 0;
    /**
     * Milliseconds between the last two show attempts.
     */
    private int sessionDeltaTime = 0;
    private String tag = "default";
    private String placementId = "";
    /**
     * Extra per-placement fields taken from the client's JSON, with booleans stored as 1 or 0.
     */
    private final Map<String, Object> clientInfos = new HashMap<>();
    public final IAdListener adListener;

    private final AdType adType;
    /**
     * When false, the request, load, show and show-failure events are skipped, but callbacks still
     * reach adListener.
     */
    private boolean sampledUser;

    public MyAdListener(
            AdType adType,
            IAdListener adListener,
            boolean sampledUser) {
        this.adType = adType;
        this.adListener = adListener;
        this.sessionCount = 0;
        this.sampledUser = sampledUser;
        this.lastSessionShowTime = SystemClock.elapsedRealtime();
    }

    private void logEvent(String eventName, String suiteName, String fallbackProvider, Map<String, Object> params, boolean important) {
        adListener.logEvent(eventName, suiteName, fallbackProvider, params, important);
    }

    private void onUserRewarded(String unitId, String adNetwork) {
        Map<String, Object> params = new HashMap<>();
        params.put("flow_seq", "13");
        params.put("ad_unit", unitId);
        // Keys put before these putAll calls can be replaced by eventParams or client keys of the
        // same name; ad_network, ad_placement and the session counts are put afterwards and always
        // win.
        params.putAll(eventParams);
        params.putAll(clientInfos);
        params.put("ad_network", adNetwork);
        params.put("ad_placement", placementId);
        params.put("session_show_ad_count", sessionCount);
        params.put("session_show_delta_time", sessionDeltaTime);
        logEvent("sdk_ad_rewarded", "common", "sdk", params, false);
    }

    private void resetPlacementInfo() {
        tag = "default";
        placementId = "";
        clientInfos.clear();
    }

    public void onAdClicked(String unitId, String adNetwork, String mediation) {
        onAdClicked(unitId, adNetwork, mediation, null);
    }

    public void onAdClicked(String unitId, String adNetwork, String mediation, String segment) {
        adListener.onAdClicked(adType, tag, placementId);

        Map<String, Object> params = new HashMap<>();
        params.put("flow_seq", "11");
        params.put("ad_unit", unitId);
        params.putAll(eventParams);
        params.putAll(clientInfos);
        params.put("ad_network", adNetwork);
        params.put("segment", segment == null ? "null" : segment);
        params.put("mediation", mediation == null ? "" : mediation);
        params.put("ad_placement", placementId);
        // Measured from timeStartShow, so this is the time from the show to the click.
        params.put("ad_response_latency", SystemClock.elapsedRealtime() - timeStartShow);
        params.put("session_show_ad_count", sessionCount);
        params.put("session_show_delta_time", sessionDeltaTime);
        logEvent("sdk_ad_clicked", "common", "sdk", params, false);
    }

    public void onAdClosed(boolean isReward, String adNetwork, String unitId, String mediation, String segment) {
        // The reward event goes out before the close callback and the close event.
        if (isReward) {
            onUserRewarded(unitId, adNetwork);
        }

        adListener.onAdClosed(adType, isReward, tag, placementId);

        Map<String, Object> params = new HashMap<>();
        params.put("flow_seq", "12");
        params.put("ad_unit", unitId);
        // Banners report no duration.
        if (adType != AdType.BANNER) {
            // Time since the last successful show.
            params.put("ad_duration", SystemClock.elapsedRealtime() - timeStartShow);
        }
        params.putAll(eventParams);
        params.putAll(clientInfos);
        params.put("session_show_ad_count", sessionCount);
        params.put("session_show_delta_time", sessionDeltaTime);
        params.put("ad_network", adNetwork);
        params.put("segment", segment == null ? "null" : segment);
        params.put("mediation", mediation == null ? "" : mediation);
        params.put("ad_placement", placementId);
        logEvent("sdk_ad_closed", "common", "sdk", params, false);
        // Cleared last so that the close event above still carries this placement's tag and client
        // data.
        resetPlacementInfo();
    }

    public void onAdLoadFailure(String unitId, String adNetwork, int errorCode, String errorMsg, String segment, int duration) {
        adListener.onAdLoadFailure(adType, unitId);

        // The failure callback above fires for every user; only this event depends on sampling.
        if (sampledUser) {
            Map<String, Object> params = new HashMap<>();
            params.put("flow_seq", "05");
            params.put("ad_unit", unitId);
            params.putAll(eventParams);
            params.put("segment", segment == null ? "null" : segment);
            if (errorMsg != null) {
                params.put("fail_reason", errorMsg);
            }
            params.put("ad_network", adNetwork);
            // The latency is the duration passed in by the caller, not measured here.
            params.put("ad_response_latency", duration);
            params.put("session_show_ad_count", sessionCount);
            params.put("session_show_delta_time", sessionDeltaTime);
            logEvent("sdk_ad_load_failed", "common", "sdk", params, false);
        }
    }

    public void onAdLoadStart(String unitId, String adNetwork, String segment) {
        if (sampledUser) {
            Map<String, Object> params = new HashMap<>();
            params.put("flow_seq", "03");
            params.put("ad_unit", unitId);
            params.putAll(eventParams);
            params.put("ad_network", adNetwork);
            params.put("session_show_ad_count", sessionCount);
            params.put("session_show_delta_time", sessionDeltaTime);
            params.put("segment", segment == null ? "null" : segment);
            logEvent("sdk_ad_request", "common", "sdk", params, false);
        }
    }

    public void onAdLoadSuccess(String unitId, String adNetwork, String mediation, String segment, int duration) {
        adListener.onAdLoadSuccess(adType);

        if (sampledUser) {
            Map<String, Object> params = new HashMap<>();
            params.put("flow_seq", "04");
            params.put("ad_unit", unitId);
            params.putAll(eventParams);
            params.put("segment", segment == null ? "null" : segment);
            params.put("ad_network", adNetwork);
            params.put("mediation", mediation == null ? "" : mediation);
            params.put("ad_response_latency", duration);
            params.put("session_show_ad_count", sessionCount);
            params.put("session_show_delta_time", sessionDeltaTime);
            logEvent("sdk_ad_loaded", "common", "sdk", params, false);
        }
    }

    public void onAdRevenuePaid(double revenue, String unitId, String adNetwork, String currency, String mediation, String segment) {
        // Revenue outside 0 to 10, or NaN, is dropped with no callback or event: 12.5 is skipped,
        // while 0 and 10 pass.
        if (!(revenue >= 0 && revenue <= 10)) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("revenue", revenue);
        params.put("currency", currency);
        params.put("ad_unit", unitId);
        params.putAll(eventParams);
        params.putAll(clientInfos);
        params.put("segment", segment == null ? "null" : segment);
        params.put("ad_network", adNetwork);
        params.put("mediation", mediation == null ? "" : mediation);
        params.put("ad_placement", placementId);
        params.put("session_show_ad_count", sessionCount);
        params.put("session_show_delta_time", sessionDeltaTime);
        // Sent with the important flag set and its own suite name, unlike the other events.
        adListener.logEvent("af_ad_revenue", "ad_revenue", "sdk", params, true);
    }

    public void onAdShowFailed(String unitId, String adNetwork, String errorMsg, String mediation, String segment, boolean hasFallbackAds) {
        adListener.onAdShowFailed(adType, tag, placementId, errorMsg);

        if (sampledUser) {
            Map<String, Object> params = new HashMap<>();
            params.put("flow_seq", "10");
            params.put("ad_unit", unitId);
            params.putAll(eventParams);
            params.putAll(clientInfos);
            params.put("segment", segment != null ? segment : "null");
            params.put("ad_network", adNetwork);
            params.put("ad_placement", placementId);
            params.put("session_show_ad_count", sessionCount);
            params.put("session_show_delta_time", sessionDeltaTime);
            // Here ad_duration is the time since the last onTryingShow, not since a successful
            // show.
            params.put("ad_duration", SystemClock.elapsedRealtime() - lastSessionShowTime);
            params.put("has_fallback_ad", hasFallbackAds);
            params.put("mediation", mediation == null ? "" : mediation);
            if (errorMsg != null) {
                params.put("fail_reason", errorMsg);
            }
            logEvent("sdk_ad_show_failed", "common", "sdk", params, false);
        }
    }

    /**
     * The given placement is reported as ad_placement. eventParams is added last, so its ad_format
     * (from this listener's own type) overrides the one put just above.
     */
    public void onAdShowFailedNotReady(AdType adType, String placement) {
        // Forwards the passed type, which shadows the field, together with the current tag.
        adListener.onAdShowFailed(adType, tag, placement, "not ready");

        if (sampledUser) {
            Map<String, Object> params = new HashMap<>();
            params.put("ad_format", adType.value);
            params.put("ad_placement", placement);
            params.put("fail_reason", "not_ready");
            params.put("session_show_ad_count", sessionCount);
            params.put("session_show_delta_time", sessionDeltaTime);
            params.putAll(eventParams);
            logEvent("sdk_ad_show_not_ready", "common", "sdk", params, false);
        }
    }

    public void onAdShowSuccess(String unitId, String adNetwork, String mediation, String segment) {
        adListener.onAdShowSuccess(adType, tag, placementId);
        // Click latency and close duration, logged for every user, measure from the last show.
        timeStartShow = SystemClock.elapsedRealtime();

        // Banner shows still set the clock but log no shown event.
        if (sampledUser && adType != AdType.BANNER) {
            Map<String, Object> params = new HashMap<>();
            params.put("flow_seq", "09");
            params.put("ad_unit", unitId);
            params.putAll(eventParams);
            params.putAll(clientInfos);
            params.put("segment", segment == null ? "null" : segment);
            params.put("ad_network", adNetwork);
            params.put("mediation", mediation == null ? "" : mediation);
            params.put("ad_placement", placementId);
            params.put("session_show_ad_count", sessionCount);
            params.put("session_show_delta_time", sessionDeltaTime);
            // Time from the show attempt to the show: an attempt at 10,000 ms and a show at 11,500
            // ms give 1,500.
            params.put("ad_duration", timeStartShow - lastSessionShowTime);
            logEvent("sdk_ad_shown", "common", "sdk", params, false);
        }
    }

    public void onTryingShow() {
        // If the previous attempt was at 10,000 ms and this one is at 25,000 ms, sessionDeltaTime
        // becomes 15,000 and later events report the incremented count.
        sessionCount++;
        long now = SystemClock.elapsedRealtime();
        sessionDeltaTime = (int) (now - lastSessionShowTime);
        lastSessionShowTime = now;
    }

    /**
     * Replaces all shared params with ad_format from this listener's type and the default locale's
     * country code, which can be empty; returns this for chaining.
     */
    public MyAdListener resetEventParams(String platformType) {
        eventParams.clear();
        eventParams.put("ad_format", adType.value);
        eventParams.put("country", Locale.getDefault().getCountry());
        return this;
    }

    public MyAdListener setupPlacementInfo(String tag, String placementId, String clientInfo) {
        this.tag = tag;
        this.placementId = placementId;
        // Null or empty client info clears the earlier client fields.
        if (clientInfo == null || clientInfo.isEmpty()) {
            clientInfos.clear();
            return this;
        }
        try {
            // Non-empty input merges into the existing map without clearing it first, so keys from
            // an earlier placement remain unless onAdClosed has reset them; a parse error is
            // logged and keeps whatever entries were already in the map, along with any added
            // before the error.
            JSONObject object = new JSONObject(clientInfo);
            final var names = object.names();
            for (int i = 0; i < names.length(); i++) {
                String key = names.getString(i);
                var value = object.get(key);
                if (value instanceof Boolean) {
                    // Booleans become 1 or 0 in the event params.
                    clientInfos.put(key, ((Boolean) value) ? 1 : 0);
                } else {
                    clientInfos.put(key, value);
                }
            }
        } catch (Exception e) {
            Log.e("error", "format client info failed:" + e.getMessage());
        }
        return this;
    }

}
