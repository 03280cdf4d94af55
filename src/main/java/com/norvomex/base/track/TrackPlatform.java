/*
 * Names the platforms an event can be routed to through logEvent's platform list. Each constant
 * carries the string that getValue returns, and NONE has its own value, "none".
 */
package com.norvomex.base.track;

public enum TrackPlatform {
    NONE("none"),
    FACEBOOK("facebook"),
    FIREBASE("firebase"),
    APPSFLYER("appsflyer"),
    THINKING_DATA("thinkingData"),
    PANGLE("pangle"),
    AXON("axon");

    private final String value;

    TrackPlatform(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
