/*
 * Kinds of AdEvent: periodic ticks, app foreground, background and memory signals, load and show
 * progress, and slot enable or disable.
 */
package com.norvomex.adstrategy.event;

public enum AdEventType {
    TICK,
    APP_FOREGROUND,
    APP_BACKGROUND,
    MEMORY_PRESSURE,
    SCENE_CHANGED,
    LOAD_STARTED,
    LOAD_SUCCESS,
    LOAD_FAILED,
    SHOW_STARTED,
    SHOW_FINISHED,
    AD_RELEASED,
    SLOT_DISABLED,
    SLOT_ENABLED
}
