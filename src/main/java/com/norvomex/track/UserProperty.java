/*
 * Holds one user property as a key, an arbitrary value and the tracking platform it targets. All
 * fields are mutable through setters, and the constructor performs no checks, so any of them may
 * be null.
 */
package com.norvomex.track;

import com.norvomex.base.track.TrackPlatform;

public class UserProperty {

    private String key;

    private Object value;

    private TrackPlatform platform;

    public UserProperty(String key, Object value, TrackPlatform platform) {
        this.key = key;
        this.value = value;
        this.platform = platform;
    }

    public String getKey() {
        return key;
    }

    public TrackPlatform getPlatform() {
        return platform;
    }

    public Object getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPlatform(TrackPlatform platform) {
        this.platform = platform;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
