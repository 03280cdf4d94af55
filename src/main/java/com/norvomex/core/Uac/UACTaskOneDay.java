/*
 * Keeps a per-day revenue total keyed by the UTC date and logs a one-time event for the
 * highest-numbered threshold that the total reaches. formatSrcData persists thresholds t10 to t90
 * under shared keys. checkUacLtvConversion first adds newRevenue to the stored day total. It then
 * walks the thresholds from 90 down to 10 and logs the first one met that has not yet fired today.
 * The date key is fixed when the instance is built, so an instance created before midnight UTC
 * keeps adding to that earlier date.
 */
package com.norvomex.core.Uac;

import com.norvomex.base.local.LocalStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class UACTaskOneDay extends AbsUACTask {

    /**
     * Holds the UTC date of construction as yyyyMMdd and prefixes both the day-total key and the
     * per-threshold flag keys.
     */
    private String todayKey;

    public UACTaskOneDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        todayKey = sdf.format(new Date());
    }

    @Override
    public void formatSrcData(JSONObject data) {
        // Thresholds absent from the JSON keep whatever value was stored earlier. Present ones
        // overwrite the stored value.
        if (data.has("t10")) {
            double p10 = data.optDouble("t10");
            LocalStorage.Instance.encodeDouble("_uac_top_10", p10);
        }
        if (data.has("t20")) {
            double p20 = data.optDouble("t20");
            LocalStorage.Instance.encodeDouble("_uac_top_20", p20);
        }
        if (data.has("t30")) {
            double p30 = data.optDouble("t30");
            LocalStorage.Instance.encodeDouble("_uac_top_30", p30);
        }
        if (data.has("t40")) {
            double p40 = data.optDouble("t40");
            LocalStorage.Instance.encodeDouble("_uac_top_40", p40);
        }
        if (data.has("t50")) {
            double p50 = data.optDouble("t50");
            LocalStorage.Instance.encodeDouble("_uac_top_50", p50);
        }
        if (data.has("t60")) {
            double p60 = data.optDouble("t60");
            LocalStorage.Instance.encodeDouble("_uac_top_60", p60);
        }
        if (data.has("t70")) {
            double p70 = data.optDouble("t70");
            LocalStorage.Instance.encodeDouble("_uac_top_70", p70);
        }
        if (data.has("t80")) {
            double p80 = data.optDouble("t80");
            LocalStorage.Instance.encodeDouble("_uac_top_80", p80);
        }
        if (data.has("t90")) {
            double p90 = data.optDouble("t90");
            LocalStorage.Instance.encodeDouble("_uac_top_90", p90);
        }
    }


    @Override
    public void checkUacLtvConversion(float newRevenue, float ltv) {
        // The increment is added and saved before any comparison, so the revenue from this call
        // already counts toward the thresholds.
        double todayRevenue = LocalStorage.Instance.decodeDouble("_uac_rev_" + todayKey, 0.0d);
        todayRevenue += newRevenue;
        final double currentRevenue = todayRevenue;
        LocalStorage.Instance.encodeDouble("_uac_rev_" + todayKey, currentRevenue);

        final double p90 = LocalStorage.Instance.decodeDouble("_uac_top_90", 0.0d);
        final double p80 = LocalStorage.Instance.decodeDouble("_uac_top_80", 0.0d);
        final double p70 = LocalStorage.Instance.decodeDouble("_uac_top_70", 0.0d);
        final double p60 = LocalStorage.Instance.decodeDouble("_uac_top_60", 0.0d);
        final double p50 = LocalStorage.Instance.decodeDouble("_uac_top_50", 0.0d);
        final double p40 = LocalStorage.Instance.decodeDouble("_uac_top_40", 0.0d);
        final double p30 = LocalStorage.Instance.decodeDouble("_uac_top_30", 0.0d);
        final double p20 = LocalStorage.Instance.decodeDouble("_uac_top_20", 0.0d);
        final double p10 = LocalStorage.Instance.decodeDouble("_uac_top_10", 0.0d);

        // The values are ordered from key 90 down to 10, and p_Numbers lines up index by index to
        // name the event.
        final double[] p_values = {p90, p80, p70, p60, p50, p40, p30, p20, p10};
        final int[] p_Numbers = {90, 80, 70, 60, 50, 40, 30, 20, 10};

        for (int i = 0; i < p_values.length; i++) {
            double currentPRevenue = p_values[i];
            // Thresholds never received decode to 0 and are skipped, so they can never fire.
            if (currentPRevenue <= 0.0d) {
                continue;
            }

            if (currentRevenue >= currentPRevenue) {
                // The loop breaks only when an event is newly logged. For example, take t90=5,
                // t80=3 and t70=1. A day total of 4 fails 90 and logs 80. A later total of 4.5
                // finds 80 already flagged and logs 70 instead.
                if (logUacConversionEvent(p_Numbers[i], currentRevenue, ltv)) {
                    break;
                }
            }
        }
    }

    private boolean logUacConversionEvent(int top, double currentRevenue, double totalRevenue) {
        // The flag is scoped to the date and the threshold, so each threshold can fire once per
        // UTC day.
        final String key = "_uac_rev_" + todayKey + top + "_gen";
        boolean isGen = LocalStorage.Instance.decodeBoolean(key, false);
        if (isGen) {
            return false;
        }

        final String eventName = "AdLtv_OneDay_Top" + top;
        Map<String, Object> map = new HashMap<>();
        // total_revenue carries the ltv argument, while value and day_revenue both carry the
        // accumulated day total.
        map.put("total_revenue", totalRevenue);
        map.put("value", currentRevenue);
        map.put("currency", "USD");
        map.put("day_revenue", currentRevenue);
        map.put("label", todayKey);
        doLogUacConversionEvent(eventName, map);

        // The flag is written after logging, which makes repeat calls with the same day and
        // threshold return false.
        LocalStorage.Instance.encodeBoolean(key, true);
        return true;
    }

}
