/*
 * Keeps a queue of analytics events waiting to be sent, both in memory and in an MMKV store, with
 * each event saved as a JSON record under its own key. init restores the sequence counter and any
 * saved events; enqueue stamps each new event and may evict a lower-priority one when the cap is
 * reached. next picks the event to send, markForRetry schedules a backoff after a failure, and
 * remove deletes the event after delivery. Public methods synchronize on the instance, so the map
 * and counter are shared under one lock. If init fails, store is null and events live only in
 * memory.
 */
package com.norvomex.appsflyer;

import android.text.TextUtils;

import com.norvomex.base.ILog;
import com.norvomex.base.local.LocalStorage;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppsflyerEventOutbox {

    private static final String TAG = "Appsflyer";
    private static final String STORE_ID = "af_event_outbox_v1";
    private static final String EVENT_KEY_PREFIX = "af_event:";
    private static final String EVENT_SEQUENCE_KEY = "af_event_sequence";
    private static final int MAX_PENDING_EVENTS = 10000;

    /**
     * In-memory copy keyed by event id; each change here is followed by persist or
     * removeValueForKey so the map and the store stay in step.
     */
    private final Map<String, PendingEvent> events = new LinkedHashMap<>();
    private MMKV store;
    /**
     * Last issued sequence number, saved under EVENT_SEQUENCE_KEY so numbering keeps rising across
     * restarts.
     */
    private long eventSequence;

    public synchronized void init() {
        try {
            // Any Throwable from here on is caught below and leaves the outbox memory-only.
            LocalStorage.Instance.checkInit();
            store = MMKV.mmkvWithID(STORE_ID);
            eventSequence = store.decodeLong(EVENT_SEQUENCE_KEY, 0L);
            loadEvents();
            ILog.i(TAG, "load persisted events:" + events.size());
        } catch (Throwable t) {
            ILog.e(TAG, "init event outbox failed:" + t.getMessage());
            store = null;
        }
    }

    public synchronized PendingEvent enqueue(String name, Map<String, Object> payload,
                                             String protectedEventId) {
        // Only one sdk_first_open may be pending; a duplicate returns null before any sequence
        // number is used.
        if ("sdk_first_open".equals(name) && containsEvent(name)) {
            ILog.i(TAG, "ignore duplicated pending first open event");
            return null;
        }
        PendingEvent event = new PendingEvent(name,
                payload != null ? new HashMap<>(payload) : new HashMap<>());
        // The number is taken before makeRoom, so a dropped event still uses one up and leaves a
        // gap in event_seq.
        event.params.put("event_seq", nextEventSequence());
        if (!makeRoom(event, protectedEventId)) {
            ILog.w(TAG, "event outbox is full, drop event:" + name);
            return null;
        }
        event.params.put("ivy_event_id", event.id);
        event.params.put("client_event_time", event.createdAt);
        events.put(event.id, event);
        // A failed persist is only logged; the event stays queued in memory and is still returned.
        persist(event);
        return event;
    }

    /**
     * Returns the due event (nextRetryAt <= now) with the highest priority, oldest first among
     * equals, or null if none is due; for example, a due af_purchase (100) beats an older due
     * af_ad_revenue (70).
     */
    public synchronized PendingEvent next(long now) {
        PendingEvent next = null;
        for (PendingEvent event : events.values()) {
            if (event.nextRetryAt > now) {
                continue;
            }
            if (next == null
                    || priority(event.name) > priority(next.name)
                    || (priority(event.name) == priority(next.name)
                    && event.createdAt < next.createdAt)) {
                next = event;
            }
        }
        return next;
    }

    /**
     * Gives the soonest retry time still in the future, or 0 when no event is waiting; with
     * now=1000 and retries at 500 and 4000 the result is 4000, because the event at 500 is already
     * due.
     */
    public synchronized long earliestRetryAt(long now) {
        long nextRetryAt = Long.MAX_VALUE;
        for (PendingEvent event : events.values()) {
            if (event.nextRetryAt > now) {
                nextRetryAt = Math.min(nextRetryAt, event.nextRetryAt);
            }
        }
        return nextRetryAt == Long.MAX_VALUE ? 0L : nextRetryAt;
    }

    /**
     * Unknown ids return null. retryCount is raised first, so the first failure uses
     * retryDelay(1), 30 seconds.
     */
    public synchronized PendingEvent markForRetry(String eventId) {
        PendingEvent event = events.get(eventId);
        if (event == null) {
            return null;
        }
        event.retryCount++;
        event.nextRetryAt = System.currentTimeMillis() + retryDelay(event.retryCount);
        // Stored in params and persisted, so the flag survives a restart.
        event.params.put("is_retry", true);
        persist(event);
        return event;
    }

    public synchronized PendingEvent remove(String eventId) {
        PendingEvent removed = events.remove(eventId);
        if (store != null) {
            // The stored key is deleted even when the id was not in the map.
            store.removeValueForKey(eventKey(eventId));
        }
        return removed;
    }

    private boolean containsEvent(String name) {
        for (PendingEvent event : events.values()) {
            if (name.equals(event.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * At 10000 events, picks as victim the lowest-priority, oldest event other than sdk_first_open
     * or the protected id. The incoming event is refused if there is no victim or it ranks below
     * the victim; equal priority evicts. A full queue of af_purchase events therefore refuses a
     * generic event (10 < 100).
     */
    private boolean makeRoom(PendingEvent incoming, String protectedEventId) {
        if (events.size() < MAX_PENDING_EVENTS) {
            return true;
        }
        PendingEvent victim = null;
        for (PendingEvent event : events.values()) {
            if ("sdk_first_open".equals(event.name)
                    || event.id.equals(protectedEventId)) {
                continue;
            }
            // 溢出时优先丢弃低价值/更旧的非保护事件，尽量保留首开、购买、广告收入等关键事件。
            if (victim == null
                    || priority(event.name) < priority(victim.name)
                    || (priority(event.name) == priority(victim.name)
                    && event.createdAt < victim.createdAt)) {
                victim = event;
            }
        }
        if (victim == null || priority(incoming.name) < priority(victim.name)) {
            return false;
        }
        // Goes through remove so the victim is deleted from the store as well.
        remove(victim.id);
        ILog.w(TAG, "event outbox is full, evict event:" + victim.name);
        return true;
    }

    private void loadEvents() {
        if (store == null) {
            return;
        }
        String[] keys = store.allKeys();
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            // Only keys with the event prefix are events; the sequence key and others are skipped.
            if (key == null || !key.startsWith(EVENT_KEY_PREFIX)) {
                continue;
            }
            try {
                PendingEvent event = fromJson(store.decodeString(key, ""));
                if (event == null) {
                    // Records with no id or name, and those that fail to parse below, are deleted
                    // so they are not retried on every load.
                    store.removeValueForKey(key);
                    continue;
                }
                // Marks replayed events; the flag is stored only when the event is next persisted.
                event.params.put("is_outbox_replay", true);
                events.put(event.id, event);
            } catch (Exception e) {
                ILog.e(TAG, "load persisted event failed:" + e.getMessage());
                store.removeValueForKey(key);
            }
        }
    }

    private boolean persist(PendingEvent event) {
        if (store == null) {
            ILog.e(TAG, "persist event failed: event store unavailable");
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("id", event.id);
            json.put("name", event.name);
            json.put("created_at", event.createdAt);
            json.put("retry_count", event.retryCount);
            json.put("next_retry_at", event.nextRetryAt);
            json.put("params", new JSONObject(event.params));
            // Overwrites any earlier record for the same id, so retry updates replace it.
            boolean success = store.encode(eventKey(event.id), json.toString());
            if (!success) {
                ILog.e(TAG, "persist event failed:" + event.name);
            }
            return success;
        } catch (Exception e) {
            ILog.e(TAG, "persist event failed:" + e.getMessage());
            return false;
        }
    }

    private String eventKey(String eventId) {
        return EVENT_KEY_PREFIX + eventId;
    }

    private long nextEventSequence() {
        eventSequence++;
        if (store != null) {
            // Saved on every call, before the event itself is persisted.
            store.encode(EVENT_SEQUENCE_KEY, eventSequence);
        }
        return eventSequence;
    }

    private PendingEvent fromJson(String rawJson) throws Exception {
        if (TextUtils.isEmpty(rawJson)) {
            return null;
        }
        JSONObject json = new JSONObject(rawJson);
        String id = json.optString("id");
        String name = json.optString("name");
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
            return null;
        }
        return new PendingEvent(
                id,
                name,
                jsonToMap(json.optJSONObject("params")),
                json.optLong("created_at", System.currentTimeMillis()),
                json.optInt("retry_count", 0),
                json.optLong("next_retry_at", 0L));
    }

    private Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> result = new HashMap<>();
        if (json == null) {
            return result;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // JSON nulls are dropped; nested objects and arrays become Map and List, so params
            // come back as plain Java types.
            if (value != null && value != JSONObject.NULL) {
                result.put(key, jsonToJavaValue(value));
            }
        }
        return result;
    }

    private Object jsonToJavaValue(Object value) {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item != null && item != JSONObject.NULL) {
                    result.add(jsonToJavaValue(item));
                }
            }
            return result;
        }
        return value;
    }

    private long retryDelay(int retryCount) {
        // Backoff grows 30 seconds, 2 minutes, 10 minutes, then stays at 30 minutes from the
        // fourth retry on.
        if (retryCount <= 1) {
            return 30 * 1000L;
        }
        if (retryCount == 2) {
            return 2 * 60 * 1000L;
        }
        if (retryCount == 3) {
            return 10 * 60 * 1000L;
        }
        return 30 * 60 * 1000L;
    }

    private int priority(String name) {
        // A higher value is sent sooner and evicted later; all other names share the lowest rank,
        // 10.
        if ("af_purchase".equals(name)) {
            return 100;
        }
        if ("sdk_first_open".equals(name)) {
            return 90;
        }
        if ("sdk_app_open".equals(name)) {
            return 80;
        }
        if ("af_ad_revenue".equals(name)) {
            return 70;
        }
        return 10;
    }
}
