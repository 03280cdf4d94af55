/*
 * Immutable event about app state or an ad slot's lifecycle, optionally tagged with a slot id, an
 * ad unit and a reason. Each shorter constructor delegates to the four-argument one, leaving the
 * omitted fields null, and the timestamp is taken once at construction.
 */
package com.norvomex.adstrategy.event;

import android.os.SystemClock;

public class AdEvent {
    private final AdEventType type;
    private final String slotId;
    private final String adUnit;
    private final String reason;
    private final long timestampMs;

    public AdEvent(AdEventType type) {
        this(type, null, null);
    }

    public AdEvent(AdEventType type, String slotId) {
        this(type, slotId, null);
    }

    public AdEvent(AdEventType type, String slotId, String reason) {
        this(type, slotId, null, reason);
    }

    public AdEvent(AdEventType type, String slotId, String adUnit, String reason) {
        this.type = type;
        this.slotId = slotId;
        this.adUnit = adUnit;
        this.reason = reason;
        // elapsedRealtime is monotonic and keeps counting during deep sleep, so event times stay
        // comparable even if the wall clock changes; they are not wall-clock times.
        this.timestampMs = SystemClock.elapsedRealtime();
    }

    public String getAdUnit() { return adUnit; }
    public String getReason() { return reason; }
    public String getSlotId() { return slotId; }
    public long getTimestampMs() { return timestampMs; }
    public AdEventType getType() { return type; }
}
