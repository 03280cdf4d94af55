// Stand-in for com.google.firebase:firebase-analytics (FirebaseAnalytics): only the members the SDK calls.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes each event and user property to the log (tag FA) instead of sending it; user properties
 * are kept for the process.
 */
public final class FirebaseAnalytics {

    public static final class Event {
        public static final String AD_IMPRESSION = "ad_impression";
    }

    public static final class Param {
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
    }

    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FA", "Logging event: name=" + name + ", params=" + params + ", user=" + userProperties);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
        Log.i("FA", "Setting user property: " + name + "=" + value);
    }
}
