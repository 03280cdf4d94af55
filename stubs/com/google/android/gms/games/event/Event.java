// Stand-in for Play Games v2 (not served): one event and its count.
package com.google.android.gms.games.event;

import android.net.Uri;

public final class Event {
    private final String id;
    private final long value;

    public Event(String id, long value) {
        this.id = id;
        this.value = value;
    }

    public String getEventId() {
        return id;
    }

    public String getName() {
        return id;
    }

    public long getValue() {
        return value;
    }

    public Uri getIconImageUri() {
        return null;
    }
}
