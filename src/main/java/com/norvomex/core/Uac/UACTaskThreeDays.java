/*
 * Logs a one-time event when the cumulative ltv first meets one of three stored thresholds within
 * 72 hours of first open. It follows the seven-day task's flow, but uses only keys t10 to t30 and
 * a shorter window.
 */
package com.norvomex.core.Uac;

import com.norvomex.base.local.LocalStorage;
import com.norvomex.track.IvyTrack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UACTaskThreeDays extends AbsUACTask {

    @Override
    public void formatSrcData(JSONObject data) {
        // Only t30, t20 and t10 are read; other threshold keys in the node are ignored.
        if (data.has("t30")) {
            double p30 = data.optDouble("t30");
            LocalStorage.Instance.encodeDouble("_uac_day3_top_30", p30);
        }
        if (data.has("t20")) {
            double p20 = data.optDouble("t20");
            LocalStorage.Instance.encodeDouble("_uac_day3_top_20", p20);
        }
        if (data.has("t10")) {
            double p10 = data.optDouble("t10");
            LocalStorage.Instance.encodeDouble("_uac_day3_top_10", p10);
        }
    }


    @Override
    public void checkUacLtvConversion(float newRevenue, float ltv) {
        long installTime = IvyTrack.getInstance().getFirstOpenTime();
        long currentTime = System.currentTimeMillis();
        long installTimeLong = currentTime - installTime;

        // A first-open time not earlier than now exits before any threshold is read.
        if (installTimeLong <= 0) {
            return;
        }
        int installHours = (int) ((installTimeLong / 1000 / 60) / 60);
        // Hours are floored, so 72h59m still counts as 72 and passes, while 73h returns.
        if (installHours > 72) {
            return;
        }

        final double p30 = LocalStorage.Instance.decodeDouble("_uac_day3_top_30", 0.0d);
        final double p20 = LocalStorage.Instance.decodeDouble("_uac_day3_top_20", 0.0d);
        final double p10 = LocalStorage.Instance.decodeDouble("_uac_day3_top_10", 0.0d);

        final double[] p_values = {p30, p20, p10};
        final String[] p_Numbers = {"30", "20", "10"};

        // The thresholds are walked from 30 down to 10, skipping zero values. The loop breaks only
        // once an event is newly logged, so an already-fired 30 lets 20 or 10 fire on the same
        // call.
        for (int i = 0; i < p_values.length; i++) {
            double currentPRevenue = p_values[i];
            if (currentPRevenue <= 0.0d) {
                continue;
            }

            if (ltv >= currentPRevenue) {
                if (logUacConversionEvent(p_Numbers[i], ltv, installHours)) {
                    break;
                }
            }
        }
    }

    private boolean logUacConversionEvent(String top, float ltv, int installHours) {
        // This flag has no date part, so each threshold fires at most once per stored install.
        final String key = "AdLtv_day3_top" + top + "_gen";
        boolean isGen = LocalStorage.Instance.decodeBoolean(key, false);
        if (isGen) {
            return false;
        }
        final String eventName = "AdLtv_day3_top" + top;
        Map<String, Object> map = new HashMap<>();
        // total_revenue and value both carry ltv, alongside the floored hours since first open.
        map.put("total_revenue", ltv);
        map.put("value", ltv);
        map.put("currency", "USD");
        map.put("hours", installHours);
        map.put("catalog", "day3");
        doLogUacConversionEvent(eventName, map);

        LocalStorage.Instance.encodeBoolean(key, true);
        return true;
    }
}
