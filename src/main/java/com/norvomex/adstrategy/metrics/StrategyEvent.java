/*
 * Named metrics event that carries an ad type and a parameter map and is delivered to
 * StrategyEventListener.
 */
package com.norvomex.adstrategy.metrics;

import com.norvomex.adstrategy.AdType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StrategyEvent {
    /**
     * Names used as the event name for device-level and scheduler-action metrics.
     */
    public static final String DEVICE_LEVEL = "ad_strategy_device_level";
    public static final String SCHEDULER_ACTION = "ad_strategy_scheduler_action";

    private final String name;
    private final AdType adType;
    private final Map<String, Object> params;

    public StrategyEvent(String name, AdType adType, Map<String, Object> params) {
        this.name = name;
        this.adType = adType;
        // Copying then wrapping means later changes to the caller's map do not show up and
        // getParams cannot be modified; a null map makes the HashMap constructor throw
        // NullPointerException.
        this.params = Collections.unmodifiableMap(new HashMap<>(params));
    }

    public AdType getAdType() {
        return adType;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
