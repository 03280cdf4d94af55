/*
 * Base for the revenue-threshold tasks: subclasses store thresholds from a JSON node, check
 * revenue against them, and send each hit through one shared event logger.
 */
package com.norvomex.core.Uac;

import com.norvomex.track.IvyTrack;

import java.util.Map;

import org.json.JSONObject;

abstract class AbsUACTask {


    public abstract void formatSrcData(JSONObject data);

    public abstract void checkUacLtvConversion(float newRevenue, float ltv);

    public void doLogUacConversionEvent(String eventName, Map<String, Object> data) {
        IvyTrack.getInstance().logEvent(eventName, "common", "sdk", data);
    }

}
