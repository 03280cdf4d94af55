/*
 * logEvent can be called from any thread: it renames purchase and revenue events, adds the event
 * to a locked pending list and posts persistTask. persistPendingEvents empties that list into the
 * outbox and flushes. flushPendingEvents sends a single event, records it as currentAttempt and
 * arms its timeout. onSent or onSendFailed then clears the attempt, updates the outbox and flushes
 * again, so events go out one after another. The handler and currentAttempt are shared state, and
 * the AppsFlyer callbacks are posted back to the handler so that state changes on one thread.
 */
package com.norvomex.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.norvomex.base.ILog;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.track.AbsTrack;
import com.norvomex.base.track.EventType;
import com.norvomex.base.track.IConversationCallback;
import com.norvomex.base.track.TrackPlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The AppsFlyer platform. Events go into the durable outbox first and are sent one at a time,
 * highest priority first; a send that fails or gets no answer in time is retried later with the
 * outbox's backoff. All work runs on the main looper, through AppsflyerTrackTask.
 */
public class AppsflyerTrack extends AbsTrack {

    private static final String TAG = "Appsflyer";
    /**
     * Time in milliseconds, here 30,000, after which a send with no answer is treated as failed
     * and its event is marked for retry.
     */
    static final long SEND_TIMEOUT = 30 * 1000L;

    private final AppsflyerEventOutbox outbox = new AppsflyerEventOutbox();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Events logged but not yet in the outbox; persistPendingEvents moves them there.
     */
    private final List<PendingEvent> pendingEvents = new ArrayList<>();
    private final Runnable flushTask = new AppsflyerTrackTask(this, 0);
    private final Runnable persistTask = new AppsflyerTrackTask(this, 1);
    private final Runnable retryTask = new AppsflyerTrackTask(this, 2);
    /**
     * Non-null exactly while one event is being sent; flushPendingEvents starts no other send
     * until it is cleared.
     */
    private EventAttempt currentAttempt;

    /**
     * devkey is the AppsFlyer dev key.
     */
    @Override
    public void setup(Context ctx, String devkey, String appId, boolean debug, IConversationCallback cb, Runnable logCallback) {
        super.setup(ctx, devkey, appId, debug, cb, logCallback);
        // Initialised before any flush is posted, because flushPendingEvents reads from the
        // outbox.
        outbox.init();
        AppsflyerInit.init(ctx, devkey, debug, cb);
        // Each network change posts a flush, which resumes the sending that flushPendingEvents
        // stopped while the network was down.
        NetworkMonitor.registerNetworkListener(() -> handler.post(flushTask));
        // The first flush sends events already waiting in the outbox before any new ones are
        // logged.
        handler.post(flushTask);
    }

    @Override
    public String getAppsflyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    /**
     * Purchases go out as af_purchase; ad revenue as af_ad_revenue. Both carry af_revenue and
     * af_currency from the event's revenue and currency.
     */
    @Override
    public void logEvent(String event, String type, String src, Map<String, Object> params, List<TrackPlatform> platformNames) {
        // A copy, so the keys added below never change the caller's map; a null params becomes an
        // empty map.
        Map<String, Object> payload = params != null ? new HashMap<>(params) : new HashMap<>();
        String name = event;
        if (EventType.EVENT_TYPE_PURCHASE.equals(type)) {
            name = "af_purchase";
        } else if (EventType.EVENT_TYPE_AD_REVENUE.equals(type)) {
            name = "af_ad_revenue";
        }
        // For example, a purchase with {revenue: 1.99, currency: "USD"} also gets af_revenue 1.99
        // and af_currency "USD", and the original keys stay in the map.
        if (EventType.EVENT_TYPE_PURCHASE.equals(type) || EventType.EVENT_TYPE_AD_REVENUE.equals(type)) {
            if (payload.containsKey("revenue")) {
                payload.put("af_revenue", payload.get("revenue"));
            }
            if (payload.containsKey("currency")) {
                payload.put("af_currency", payload.get("currency"));
            }
        }
        // Locked because this may run on a thread other than the main looper, where
        // persistPendingEvents drains the list.
        synchronized (pendingEvents) {
            pendingEvents.add(new PendingEvent(name, payload));
        }
        handler.post(persistTask);
    }

    @Override
    public void setUserProperty(String key, Object val) {
    }

    /**
     * An invite goes out as AppsFlyer's invite event, af_invite, through the outbox like the others.
     */
    @Override
    public void appsflyerInviteUser(String inviterId, String inviteeId, String inviteChannel, String inviteParams) {
        Map<String, Object> params = new HashMap<>();
        params.put(AFInAppEventParameterName.AF_CHANNEL, inviteChannel);
        params.put("inviter_id", inviterId);
        params.put("invitee_id", inviteeId);
        params.put("invite_params", inviteParams);
        // The type "common" matches neither purchase nor revenue, so the name and params pass
        // through logEvent unchanged.
        logEvent(AFInAppEventType.INVITE, "common", "sdk", params, null);
    }

    static void persistPendingEvents(AppsflyerTrack track) {
        List<PendingEvent> events;
        synchronized (track.pendingEvents) {
            // Copies and clears the list under the lock, so the outbox writes below happen outside
            // it and miss no event added meanwhile.
            events = new ArrayList<>(track.pendingEvents);
            track.pendingEvents.clear();
        }
        for (PendingEvent event : events) {
            track.outbox.enqueue(event.name, event.params, track.currentAttempt != null ? track.currentAttempt.eventId : null);
        }
        flushPendingEvents(track);
    }

    static void retryPendingEvents(AppsflyerTrack track) {
        flushPendingEvents(track);
    }

    /**
     * Sends the next due event unless one is in flight or the network is known to be down; with
     * nothing due, wakes up again when the earliest retry is due.
     */
    static void flushPendingEvents(AppsflyerTrack track) {
        // A null context means setup has not run. With an attempt in flight, its completion calls
        // this method again.
        if (track.context == null || track.currentAttempt != null) {
            return;
        }
        // No retry is scheduled here; the flush that the network listener posts restarts sending.
        if (!NetworkMonitor.canAttemptConnection()) {
            ILog.i(TAG, "offline, wait for network");
            return;
        }
        long now = System.currentTimeMillis();
        PendingEvent event = track.outbox.next(now);
        if (event == null) {
            long retryAt = track.outbox.earliestRetryAt(now);
            // Removed first so that at most one retryTask is queued. For example, now = 1000 and
            // retryAt = 6000 waits 5000 ms, while a retryAt of 0 or less schedules nothing.
            track.handler.removeCallbacks(track.retryTask);
            if (retryAt > 0) {
                track.handler.postDelayed(track.retryTask, retryAt - now);
            }
            return;
        }
        // Read before sending, so a success marks reachability for the network the event actually
        // went out on.
        long generation = NetworkMonitor.getNetworkGeneration();
        EventAttempt attempt = new EventAttempt(UUID.randomUUID().toString(), event.id,
                () -> track.onSendFailed(event.id, "timeout"));
        track.currentAttempt = attempt;
        track.handler.postDelayed(attempt.timeout, SEND_TIMEOUT);
        // Names that start with "af_" are shown as they are; any other name is shown with a
        // prefix.
        String info = event.name.startsWith("af_") ? event.name : "事件:" + event.name;
        TestManager.getInstance().addEvent("Appsflyer", info, EventState.NORMAL, event.params);
        AppsFlyerLib.getInstance().logEvent(track.context, event.name, event.params, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                // onSent itself checks that the attempt is still current, so a success arriving
                // after the timeout is ignored, as the onError check below does for failures.
                track.handler.post(() -> track.onSent(attempt, generation));
            }

            @Override
            public void onError(int code, String msg) {
                track.handler.post(() -> {
                    if (track.currentAttempt == attempt) {
                        track.onSendFailed(event.id, code + ":" + msg);
                    }
                });
            }
        });
    }

    private void onSent(EventAttempt attempt, long generation) {
        // An attempt that already timed out has been replaced or cleared, so its late success
        // changes nothing.
        if (currentAttempt != attempt) {
            return;
        }
        handler.removeCallbacks(attempt.timeout);
        currentAttempt = null;
        // The event leaves the outbox only once AppsFlyer confirms it.
        outbox.remove(attempt.eventId);
        NetworkMonitor.markAppsFlyerReachable(generation);
        flushPendingEvents(this);
    }

    private void onSendFailed(String eventId, String reason) {
        ILog.w(TAG, "send event failed:" + reason);
        if (currentAttempt != null) {
            // Cancelled so this attempt's timeout cannot fire later and clear the next attempt.
            handler.removeCallbacks(currentAttempt.timeout);
        }
        currentAttempt = null;
        // The flush after this may send another due event, or it schedules retryTask for when the
        // earliest retry is due.
        outbox.markForRetry(eventId);
        flushPendingEvents(this);
    }
}
