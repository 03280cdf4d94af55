package com.norvomex.track.reframe;

/**
 * state says whether a rule fired. eventName is the firing key, or null when nothing fired, and value is
 * the last sub-condition's value.
 */
public class Result {
    public boolean state;
    public String eventName;
    public double value;

    public Result(boolean state, String eventName, double value) {
        this.state = state;
        this.eventName = eventName;
        this.value = value;
    }
}
