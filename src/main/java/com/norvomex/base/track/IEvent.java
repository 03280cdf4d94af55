package com.norvomex.base.track;

import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IEvent {
    /**
     * @param event      event name
     * @param params     event params
     * @param platformNames can use TrackPlatform
     */
    void logEvent(String event,
                  String type,
                  String src,
                  Map<String, Object> params,
                  List<TrackPlatform> platformNames);

    /**
     * Forwards with platformNames set to null.
     */
    default void logEvent(String event,
                          String type,
                          String src,
                          Map<String, Object> params) {
        logEvent(event, type, src, params, null);
    }

    default void logEvent(String event,
                          String type,
                          String src) {
        // Forwards with both params and platformNames null.
        logEvent(event, type, src, null, null);
    }

    /**
     * Copies every entry, event_type and event_src included. On an exception it keeps what was
     * copied so far, so it never returns null.
     */
    private Map<String, Object> bundle2Map(Bundle bundle) {
        Map<String, Object> params = new HashMap<>();
        try {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {

                params.put(key, bundle.get(key));
            }
        } catch (Exception e) {
        }

        return params;
    }

    /**
     * Logs an event whose type and source are read from the bundle.
     *
     * @param key    event name
     * @param bundle event params include event_type event_src etc.
     */
    default void logEvent(String key,
                          Bundle bundle) {
        // A null bundle throws here. A missing event_type or event_src key gives a null type or
        // src.
        logEvent(key, bundle.getString("event_type"), bundle.getString("event_src"),
                bundle2Map(bundle));
    }
}
