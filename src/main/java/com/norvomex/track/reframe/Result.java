package com.norvomex.track.reframe;

/**
 * state says whether a rule fired. str is the firing key, or null when nothing fired, and value is
 * the last sub-condition's value.
 */
public class Result {
    public boolean state;
    public String str;
    public double value;

    public Result(boolean state, String str, double value) {
        this.state = state;
        this.str = str;
        this.value = value;
    }
}
