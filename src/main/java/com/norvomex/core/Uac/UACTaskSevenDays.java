/*
 * Logs a one-time event when the cumulative ltv first meets a stored threshold within the first
 * seven days after first open. formatSrcData persists thresholds t10 to t90 under day7 keys.
 * checkUacLtvConversion ignores newRevenue and computes whole hours since first open, stopping
 * beyond 168. It then walks the thresholds from 90 down to 10 and logs the first one met that has
 * not fired before. The flags carry no date, so each threshold event fires at most once while
 * local storage persists.
 */
package com.norvomex.core.Uac;

import com.norvomex.base.local.LocalStorage;
import com.norvomex.track.IvyTrack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UACTaskSevenDays extends AbsUACTask {

    @Override
    public void formatSrcData(JSONObject data) {
        // Thresholds missing from the JSON keep their previously stored values.
        if (data.has("t10")) {
            double p10 = data.optDouble("t10");
            LocalStorage.Instance.encodeDouble("_uac_day7_top_10", p10);
        }
        if (data.has("t20")) {
            double p20 = data.optDouble("t20");
            LocalStorage.Instance.encodeDouble("_uac_day7_top_20", p20);
        }
        if (data.has("t30")) {
            double p30 = data.optDouble("t30");
            LocalStorage.Instance.encodeDouble("_uac_day7_top_30", p30);
        }
        if (data.has("t40")) {
            double p40 = data.optDouble("t40");
            LocalStorage.Instance.encodeDouble("_uac_day7_top_40", p40);
        }
        if (data.has("t50")) {
            double p50 = data.optDouble("t50");
            LocalStorage.Instance.encodeDouble("_uac_day7_top_50", p50);
        }
        if (data.has("t60")) {
            double p60 = data.optDouble("t60");
            LocalStorage.Instance.encodeDouble("_uac_day7_top_60", p60);
        }
        if (data.has("t70")) {
            double p70 = data.optDouble("t70");
            LocalStorage.Instance.encodeDouble("_uac_day7_top_70", p70);
        }
        if (data.has("t80")) {
            double p80 = data.optDouble("t80");
            LocalStorage.Instance.encodeDouble("_uac_day7_top_80", p80);
        }
        if (data.has("t90")) {
            double p90 = data.optDouble("t90");
            LocalStorage.Instance.encodeDouble("_uac_day7_top_90", p90);
        }
    }

    @Override
    public void checkUacLtvConversion(float newRevenue, float ltv) {
        long installTime = IvyTrack.getInstance().getFirstOpenTime();
        long currentTime = System.currentTimeMillis();
        // The elapsed milliseconds since first open. Zero or a negative value, such as a
        // first-open time not earlier than now, exits before anything is read.
        long installTimeLong = currentTime - installTime;

        if (installTimeLong <= 0) {
            return;
        }
        // Integer division floors the hours. With the > 168 check, 168h59m still gives 168 and
        // proceeds, while 169h returns.
        int installHours = (int) ((installTimeLong / 1000 / 60) / 60);
        if (installHours > 24 * 7) {
            return;
        }

        final double p90 = LocalStorage.Instance.decodeDouble("_uac_day7_top_90", 0.0d);
        final double p80 = LocalStorage.Instance.decodeDouble("_uac_day7_top_80", 0.0d);
        final double p70 = LocalStorage.Instance.decodeDouble("_uac_day7_top_70", 0.0d);
        final double p60 = LocalStorage.Instance.decodeDouble("_uac_day7_top_60", 0.0d);
        final double p50 = LocalStorage.Instance.decodeDouble("_uac_day7_top_50", 0.0d);
        final double p40 = LocalStorage.Instance.decodeDouble("_uac_day7_top_40", 0.0d);
        final double p30 = LocalStorage.Instance.decodeDouble("_uac_day7_top_30", 0.0d);
        final double p20 = LocalStorage.Instance.decodeDouble("_uac_day7_top_20", 0.0d);
        final double p10 = LocalStorage.Instance.decodeDouble("_uac_day7_top_10", 0.0d);

        final double[] p_values = {p90, p80, p70, p60, p50, p40, p30, p20, p10};
        final String[] p_Numbers = {"90", "80", "70", "60", "50", "40", "30", "20", "10"};

        for (int i = 0; i < p_values.length; i++) {
            double currentPRevenue = p_values[i];
            // Thresholds never received decode to 0 and are skipped.
            if (currentPRevenue <= 0.0d) {
                continue;
            }

            if (ltv >= currentPRevenue) {
                // The loop breaks only on a newly logged event. If key 90 has already fired, the
                // next met threshold below it is logged on this call.
                if (logUacConversionEvent(p_Numbers[i], ltv, installHours)) {
                    break;
                }
            }
        }
    }

    private boolean logUacConversionEvent(String top, float ltv, int installHours) {
        // Unlike the one-day flag, this key has no date part, so it stays set for good.
        final String key = "AdLtv_day7_top" + top + "_gen";
        boolean isGen = LocalStorage.Instance.decodeBoolean(key, false);
        if (isGen) {
            return false;
        }
        final String eventName = "AdLtv_day7_top" + top;
        Map<String, Object> map = new HashMap<>();
        // total_revenue and value both carry ltv, and hours carries the floored hour count since
        // first open.
        map.put("total_revenue", ltv);
        map.put("value", ltv);
        map.put("currency", "USD");
        map.put("hours", installHours);
        map.put("catalog", "day7");
        doLogUacConversionEvent(eventName, map);

        LocalStorage.Instance.encodeBoolean(key, true);
        return true;
    }
}
