/*
 * String constants passed as the src argument of logEvent, marking which side an event came from.
 */
package com.norvomex.base.track;

public final class EventSrc {
    public static final String EVENT_SRC_CLIENT = "app";
    public static final String EVENT_SRC_SDK = "sdk";
    public static final String EVENT_SRC_COMBINATION = "combination";
}
