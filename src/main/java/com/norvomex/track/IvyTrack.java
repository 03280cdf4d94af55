/*
 * Sends analytics events to Firebase Analytics, AppsFlyer and Facebook from one entry point. setup
 * reads the track config, builds the platforms it names, then flips ready under a lock and replays
 * the events and user properties queued before that; logEvent and setUserProperty queue while not
 * ready and send directly afterward. send merges common, user and event params, routes the event
 * to its platforms and feeds it to the reframe rules, whose derived events go out the same way.
 * Purchase and ad revenue events take platform-specific forms in logFirebase and logFacebook.
 */
package com.norvomex.track;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norvomex.appsflyer.AppsflyerTrack;
import com.norvomex.base.ILog;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.track.AbsTrack;
import com.norvomex.base.track.EventSrc;
import com.norvomex.base.track.EventType;
import com.norvomex.base.track.IConversationCallback;
import com.norvomex.base.track.TrackPlatform;
import com.norvomex.track.property.PropertyUtil;
import com.norvomex.track.reframe.ReframeUtil;
import com.norvomex.track.reframe.Result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The SDK's event tracking. The track config names the platforms and rules:
 * {"appsflyer":{"devkey":".."}, "facebook":{"app_id":"..","client_token":".."},
 *  "channels":{..EventChannelUtil..}, "reframe":{..ReframeUtil rules..}}.
 * Firebase Analytics is always on. Calls made before setup are kept and sent once it is done.
 */
public class IvyTrack extends AbsTrack {

    private static final String TAG = "IvyTrack";

    /**
     * volatile so the double-checked getInstance publishes a fully built instance.
     */
    private static volatile IvyTrack instance;

    /**
     * Guards both pending lists and the switch of ready, so no call can be queued after setup has
     * drained the lists.
     */
    private final Object lock = new Object();
    private final List<EventTask> pendingEvents = new ArrayList<>();
    private final List<UserProperty> pendingProperties = new ArrayList<>();
    /**
     * User properties are global: every later event carries them.
     */
    private final Map<String, Object> userProperties = new ConcurrentHashMap<>();
    private final EventChannelUtil channelUtil = new EventChannelUtil();
    /**
     * Read without the lock as a fast path; logEvent and setUserProperty check it again under the
     * lock.
     */
    private volatile boolean ready = false;

    /**
     * Null until setup, and left null when its config is missing or init fails; send skips null
     * platforms.
     */
    private AppsflyerTrack appsflyer;
    private AppEventsLogger facebook;
    private FirebaseAnalytics firebase;

    private IvyTrack() {
    }

    public static IvyTrack getInstance() {
        if (instance == null) {
            synchronized (IvyTrack.class) {
                if (instance == null) {
                    instance = new IvyTrack();
                }
            }
        }
        return instance;
    }

    /**
     * Runs once; later calls are ignored. logCallback is posted to the main thread once the
     * platforms are set up and the kept calls are sent.
     */
    @Override
    public void setup(Context ctx, String appId, String trackConfig, boolean debug, IConversationCallback cb, Runnable logCallback) {
        if (ready) {
            return;
        }
        super.setup(ctx, appId, trackConfig, debug, cb, logCallback);
        // Called for its side effect: the first setup ever stores the first start time.
        getFirstOpenTime();
        JSONObject config;
        try {
            config = new JSONObject(trackConfig);
        } catch (Exception e) {
            ILog.e(TAG, "invalid track config:" + e.getMessage());
            config = new JSONObject();
        }
        JSONObject channels = config.optJSONObject("channels");
        if (channels != null) {
            channelUtil.setup(channels);
        }
        JSONObject reframe = config.optJSONObject("reframe");
        if (reframe != null) {
            ReframeUtil.getInstance().setup(reframe);
        }
        firebase = FirebaseAnalytics.getInstance(ctx);
        JSONObject af = config.optJSONObject("appsflyer");
        // AppsFlyer is built only with a non-empty devkey, and gets no log callback of its own;
        // the caller's runs at the end of this setup.
        if (af != null && !af.optString("devkey").isEmpty()) {
            appsflyer = new AppsflyerTrack();
            appsflyer.setup(ctx, af.optString("devkey"), appId, debug, cb, null);
        }
        JSONObject fb = config.optJSONObject("facebook");
        if (fb != null && !fb.optString("app_id").isEmpty()) {
            // Facebook init failures are caught and logged, leaving facebook null so events skip
            // it.
            try {
                FacebookSdk.setApplicationId(fb.optString("app_id"));
                FacebookSdk.setClientToken(fb.optString("client_token"));
                FacebookSdk.sdkInitialize(ctx);
                facebook = AppEventsLogger.newLogger(ctx);
            } catch (Exception e) {
                ILog.e(TAG, "facebook init failed:" + e.getMessage());
                TestManager.getInstance().addEvent("Facebook", "初始化失败", EventState.ERROR, e.getMessage());
            }
        }
        TestManager.getInstance().addEvent("IVY", "打点初始化完成", EventState.NORMAL, trackConfig);

        List<UserProperty> properties;
        List<EventTask> events;
        // ready is flipped inside the lock callers queue under and the lists are copied out, so
        // the replay runs outside the lock and nothing can land in a list after it is drained.
        synchronized (lock) {
            ready = true;
            properties = new ArrayList<>(pendingProperties);
            events = new ArrayList<>(pendingEvents);
            pendingProperties.clear();
            pendingEvents.clear();
        }
        // Replayed in call order, properties before events.
        for (UserProperty property : properties) {
            firebase.setUserProperty(property.getKey(), String.valueOf(property.getValue()));
        }
        for (EventTask task : events) {
            send(task.getEventName(), task.getEventType(), task.getEventSrc(), task.getParams(), task.getPlatforms());
        }
        if (logCallback != null) {
            // Posted so logCallback runs on the main thread after the replay, whichever thread
            // setup ran on.
            new Handler(Looper.getMainLooper()).post(logCallback);
        }
    }

    @Override
    public void logEvent(String event, String type, String src, Map<String, Object> params, List<TrackPlatform> platformNames) {
        // The lock is taken only while not ready; the second check catches a setup that finished
        // in between, and then the event is sent directly.
        if (!ready) {
            synchronized (lock) {
                if (!ready) {
                    pendingEvents.add(new EventTask(event, type, src, params, platformNames));
                    return;
                }
            }
        }
        send(event, type, src, params, platformNames);
    }

    @Override
    public void setUserProperty(String key, Object val) {
        // Stored at once, even before setup, so every event sent afterward, queued ones replayed
        // by setup included, carries it in its params.
        userProperties.put(key, val);
        if (!ready) {
            synchronized (lock) {
                if (!ready) {
                    // Queued for Firebase only, the one platform that receives user properties
                    // here.
                    pendingProperties.add(new UserProperty(key, val, TrackPlatform.FIREBASE));
                    return;
                }
            }
        }
        firebase.setUserProperty(key, String.valueOf(val));
    }

    /**
     * The first start's time in epoch ms, written on the first call.
     */
    public long getFirstOpenTime() {
        // 0 means nothing is stored yet; the first call writes the current time and later calls
        // return that same value.
        long time = LocalStorage.Instance.decodeLong("_first_start_timestamp", 0L);
        if (time == 0) {
            time = System.currentTimeMillis();
            LocalStorage.Instance.encodeLong("_first_start_timestamp", time);
        }
        return time;
    }

    @Override
    public String getAppsflyerId() {
        // Before AppsFlyer is set up, the stored appsflyer_id is returned, or null.
        return appsflyer != null ? appsflyer.getAppsflyerId() : LocalStorage.Instance.decodeString("appsflyer_id", null);
    }

    @Override
    public void appsflyerInviteUser(String inviterId, String inviteeId, String inviteChannel, String inviteParams) {
        // Ignored when AppsFlyer is not configured.
        if (appsflyer != null) {
            appsflyer.appsflyerInviteUser(inviterId, inviteeId, inviteChannel, inviteParams);
        }
    }

    /**
     * An event goes to the platforms the caller names, else to those its channel config names,
     * else (an event the config does not name) to every platform. Its params are the common
     * properties, then the user properties, then its own. A derived event from a met rule is sent
     * the same way, and is not checked against the rules again.
     */
    private void send(String event, String type, String src, Map<String, Object> params, List<TrackPlatform> platformNames) {
        // Later putAll wins, so an event's own param overrides a user property, which overrides a
        // common property of the same key.
        Map<String, Object> all = new HashMap<>(PropertyUtil.getInstance().loadProperties());
        all.putAll(userProperties);
        if (params != null) {
            all.putAll(params);
        }
        TestManager.getInstance().addEvent("IVY", event, EventState.NORMAL, all);

        // A null from the channel config means the event is not named there. An empty list, from
        // the caller or the config, sends the event to no platform.
        List<TrackPlatform> platforms = platformNames != null ? platformNames : channelUtil.getTrackPlatform(event);
        if (platforms == null) {
            platforms = Arrays.asList(TrackPlatform.APPSFLYER, TrackPlatform.FIREBASE, TrackPlatform.FACEBOOK);
        }
        for (TrackPlatform platform : platforms) {
            switch (platform) {
                case APPSFLYER:
                    if (appsflyer != null) {
                        appsflyer.logEvent(event, type, src, all, null);
                    }
                    break;
                case FIREBASE:
                    logFirebase(event, type, all);
                    break;
                case FACEBOOK:
                    if (facebook != null) {
                        logFacebook(event, type, all);
                    }
                    break;
                // Any platform other than these three is logged and skipped.
                default:
                    ILog.w(TAG, "no platform " + platform.getValue() + " for event " + event);
                    break;
            }
        }

        // Derived events carry EVENT_SRC_COMBINATION, so this check keeps them from firing rules
        // and a rule cannot loop.
        if (!EventSrc.EVENT_SRC_COMBINATION.equals(src)) {
            for (Result result : ReframeUtil.getInstance().check(event, all)) {
                // A derived event's own params hold only value; the recursive send adds the common
                // and user properties.
                Map<String, Object> derived = new HashMap<>();
                derived.put("value", result.value);
                send(result.eventName, EventType.EVENT_TYPE_COMMON, EventSrc.EVENT_SRC_COMBINATION, derived, null);
            }
        }
    }

    /**
     * Ad revenue is also logged as Firebase's ad_impression, with its value and currency.
     */
    private void logFirebase(String event, String type, Map<String, Object> params) {
        Bundle bundle = toBundle(params);
        firebase.logEvent(event, bundle);
        TestManager.getInstance().addEvent("Firebase", "事件:" + event, EventState.NORMAL, params);
        if (EventType.EVENT_TYPE_AD_REVENUE.equals(type)) {
            // Copied so ad_impression adds value and currency without touching the event bundle
            // already logged.
            Bundle impression = new Bundle(bundle);
            // E.g. params {revenue: "0.02"} with no currency give value 0.02 in USD.
            impression.putDouble(FirebaseAnalytics.Param.VALUE, revenueOf(params));
            impression.putString(FirebaseAnalytics.Param.CURRENCY, currencyOf(params));
            firebase.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, impression);
            TestManager.getInstance().addEvent("Firebase", FirebaseAnalytics.Event.AD_IMPRESSION, EventState.NORMAL, params);
        }
    }

    /**
     * Purchases go to Facebook as its purchase event, ad revenue as its ad impression event.
     */
    private void logFacebook(String event, String type, Map<String, Object> params) {
        Bundle bundle = toBundle(params);
        if (EventType.EVENT_TYPE_PURCHASE.equals(type)) {
            // E.g. revenue 4.99 with currency EUR logs a purchase of 4.99 EUR; with no currency
            // param it is USD.
            facebook.logPurchase(BigDecimal.valueOf(revenueOf(params)), Currency.getInstance(currencyOf(params)), bundle);
            TestManager.getInstance().addEvent("Facebook", AppEventsConstants.EVENT_NAME_PURCHASED, EventState.NORMAL, params);
        } else if (EventType.EVENT_TYPE_AD_REVENUE.equals(type)) {
            facebook.logEvent(AppEventsConstants.EVENT_NAME_AD_IMPRESSION, revenueOf(params), bundle);
            TestManager.getInstance().addEvent("Facebook", AppEventsConstants.EVENT_NAME_AD_IMPRESSION, EventState.NORMAL, params);
        } else {
            facebook.logEvent(event, bundle);
            TestManager.getInstance().addEvent("Facebook", "事件:" + event, EventState.NORMAL, params);
        }
    }

    /**
     * An event's amount: its revenue, else its price_amount, else 0.
     */
    private static double revenueOf(Map<String, Object> params) {
        // revenue takes precedence whenever the key exists, even with a null value; {revenue:
        // "1.5"} gives 1.5, {price_amount: 2} gives 2.0, {revenue: "abc"} gives 0.
        Object value = params.containsKey("revenue") ? params.get("revenue") : params.get("price_amount");
        try {
            return value == null ? 0 : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String currencyOf(Map<String, Object> params) {
        Object currency = params.get("currency");
        // USD when the event has no currency param.
        return currency == null ? "USD" : currency.toString();
    }

    /**
     * Integer and Long become longs, other Numbers doubles, and any other value, such as a
     * Boolean, its toString; null values are left out.
     */
    private static Bundle toBundle(Map<String, Object> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer || value instanceof Long) {
                bundle.putLong(entry.getKey(), ((Number) value).longValue());
            } else if (value instanceof Number) {
                bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
            } else if (value != null) {
                bundle.putString(entry.getKey(), value.toString());
            }
        }
        return bundle;
    }
}
