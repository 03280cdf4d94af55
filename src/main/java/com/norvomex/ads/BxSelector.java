/*
 * Chooses which A/B test bucket id a client gets from a JSON config. pickBx sorts the config's
 * rules by priority, builds a key-value context of client facts through getContext, and tests each
 * rule's condition groups with matchRule and matchCond, which in turn use inSetOrRange for ranges
 * or value lists. The matched experiment name and its sticky flag are kept in LocalStorage, so a
 * later call can return the stored bucket id without matching again. A rule's bx is either
 * returned as it stands or drawn from a list by weighted random pick.
 */
package com.norvomex.ads;

import app.calc.ExpressionUtils;

import android.os.Build;
import android.util.Log;

import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 负责处理a/b测试中的rules部分。
 * 保存当前命中的pid，使更改后仍然生效。
 * 为客户端抽象pid
 */
public class BxSelector {
    /**
     * Storage key read by getTestBxId so a debug build can force a bucket id.
     */
    private static final String TEST_BX_ID_KEY = "_test_bx_id_";

    /**
     * Shared by every weightedPick call.
     */
    private static final Random RANDOM = new Random();

    /**
     * The rule's ratio entries become the weights only when there is exactly one per bucket id,
     * with non-numeric entries counting as 0; otherwise each of the n ids gets 1/n, so three ids
     * and no ratio give 1/3 each.
     */
    private static double[] buildWeights(
            JSONArray ratio,
            int n) {
        double[] weights = new double[n];
        if (ratio != null && ratio.length() == n) {
            for (int i = 0; i < n; i++) {
                weights[i] = ratio.optDouble(i, 0.0);
            }
        } else {
            Arrays.fill(weights, 1.0 / n);
        }
        return weights;
    }

    /**
     * 将客户端信息转化为kv结构，用于匹配规则
     */
    private static Map<String, Object> getContext(JSONArray low_devices) {
        var context = new HashMap<String, Object>();
        // 注意：这里的key写法都是完全比对的。如果后续修改的话，必须在后端也做匹配
        context.put("country", Util.countryCode());
        // With nothing stored this yields "organic".
        var media_source = LocalStorage.Instance.decodeString("_af_media_source_", "Organic").toLowerCase();
        context.put("media_source", media_source);
        context.put("campaign_id", LocalStorage.Instance.decodeString("_af_campaign_id_", ""));
        context.put("ad_value", AdValueTagProcessor.getInstance().getAdValue());
        context.put("low_device", isLowDevice(low_devices));
        context.put("device_ram", Util.byte2GB(Util.totalMemory()));
        // Numeric form so that rules can give version ranges; see versionName2Number.
        context.put("app_version", versionName2Number());
        context.put("api_version", Build.VERSION.SDK_INT);
        context.put("install_days", installDays());

        for (var kv : context.entrySet()) {
            Log.d("hoho", kv.getKey() + " " + kv.getValue());
        }

        return context;
    }

    /**
     * 测试，当前是否通过debug指定bx id
     */
    public static String getTestBxId(boolean debug) {
        if (!debug) return "";
        var bx_id = LocalStorage.Instance.decodeString(TEST_BX_ID_KEY, "");
        // The null guard means callers never get null; an empty string means no test id is set.
        if (bx_id == null) {
            return "";
        }
        if (!bx_id.isEmpty()) {
            Log.d("hoho", "use test bx id " + bx_id);
        }
        return bx_id;
    }


    /**
     * 判断值是否在指定区间或集合中
     *
     * @param num    待判断的值
     * @param values 两个数字时表示区间 [min, max)，否则为可选值列表
     */
    private static boolean inSetOrRange(Object num, JSONArray values) {
        // 看起来是范围区间，比如18-21岁
        if (values.length() == 2 && (values.opt(0) instanceof Number) && (values.opt(1) instanceof Number)) {
            // A value that is not a number becomes NaN, and every comparison with NaN is false, so
            // neither bound rejects it.
            double x = toDouble(num);
            // A bound of -1, or a missing one, leaves that side open: [7, -1] means 7 or more, and
            // [18, 21] accepts 18 up to 20.99 but not 21.
            double min = values.optDouble(0, -1);
            double max = values.optDouble(1, -1);

            // 左闭右开
            if (min != -1 && x < min) return false;
            if (max != -1 && x >= max) return false;

            return true;
        }

        // 说明只能枚举的情况
        String x = String.valueOf(num);
        // Each entry is compared as text, ignoring case, so a context value of 30 matches the
        // entry "30" and "US" matches "us".
        for (int i = 0; i < values.length(); i++) {
            if (x.equalsIgnoreCase(String.valueOf(values.optString(i)))) return true;
        }

        return false;
    }

    private static long installDays() {
        try {
            var first_time = LocalStorage.Instance.decodeLong("_sdk_first_time_", 0L);
            var deltaTime = System.currentTimeMillis() - first_time;
            if (deltaTime <= 0) return 0;

            // Whole days since the stored first-run time, by integer division: 36 hours gives 1,
            // and a clock set earlier than that time gives 0.
            return deltaTime / 86400000;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 是否是精简设备
     */
    private static String isLowDevice(JSONArray devices) {
        // Without a device list the answer is "no" and nothing is cached.
        if (devices == null) return "no";

        // 已有缓存结果则直接返回
        if (LocalStorage.Instance.containsKey("low_device")) {
            // Because the answer is cached, a later config with a different list does not change
            // it.
            return LocalStorage.Instance.decodeString("low_device", "no");
        }

        String device = Build.DEVICE;
        String model = Build.MODEL;
        for (int i = devices.length() - 1; i >= 0; i--) {
            String dev = devices.optString(i);
            // Exact, case-sensitive match against either the device codename or the model name.
            if (device.equals(dev) || model.equals(dev)) {
                LocalStorage.Instance.encodeString("low_device", "yes");
                return "yes";
            }
        }

        LocalStorage.Instance.encodeString("low_device", "no");
        return "no";
    }

    /**
     * 匹配条件
     *
     * @param cond    当前条件判定
     * @param context 上下文，储存的是很多判断数据
     * @return 判断结果
     */
    private static boolean matchCond(JSONObject cond, Map<String, Object> context) {
        String key = cond.optString("key", "");
        // An unknown key, or one whose context value is null, fails the condition even when the
        // condition has only an exclude list.
        Object val = context.get(key);
        // 没有key，返回false
        if (val == null) return false;

        // With neither list present, the condition passes as long as the key is in the context.
        JSONArray include = cond.optJSONArray("include");
        // 没找见，返回
        if (include != null && !inSetOrRange(val, include)) return false;

        JSONArray exclude = cond.optJSONArray("exclude");
        // 命中了反选条件，返回
        return exclude == null || !inSetOrRange(val, exclude);
    }

    /**
     * 匹配规则
     */
    private static boolean matchRule(JSONArray rule, Map<String, Object> context) {
        // For example, [[country in US, low_device in yes], [install_days in [7, -1]]] matches a
        // low-end device in the US, or any device installed seven or more days ago.
        if (rule == null) return false;

        // 条件是二维数组：外层各组之间是or关系，组内各条件之间是and关系
        orConditions:
        for (int i = 0; i < rule.length(); i++) {
            // A null group is skipped; an empty group has no failing condition and so makes the
            // whole rule match.
            JSONArray condition = rule.optJSONArray(i);

            if (condition != null) {
                // 遍历and条件，只要有一个没命中就跳过去匹配下一组条件
                for (int j = 0; j < condition.length(); j++) {
                    JSONObject cond = condition.optJSONObject(j);
                    // An entry that is not an object counts as a failed condition.
                    if (cond == null || !matchCond(cond, context)) {
                        continue orConditions;
                    }
                }

                // and条件全命中了，那就表示命中条件了
                return true;
            }
        }

        return false;
    }

    /**
     * 根据客户端的情况匹配到A/B测试
     */
    public static String pickBx(JSONObject config) throws Exception {
        JSONArray rules = config.optJSONArray("rules");
        // With no rules, or when no rule matches, the result is "default".
        if (rules == null) return "default";

        Map<String, Object> context = getContext(config.optJSONArray("low_devices"));

        var sortedRules = new ArrayList<JSONObject>();
        for (int i = 0; i < rules.length(); i++) {
            // getJSONObject throws on an entry that is not an object, and pickBx passes that
            // exception to its caller.
            sortedRules.add(rules.getJSONObject(i));
        }
        // Sorts by ascending priority, a missing priority counting as 0; the sort is stable, so
        // rules with equal priority keep config order and the first of them wins.
        Collections.sort(sortedRules, new Comparator<>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // 0 > 1 > 2
                return Integer.compare(o1.optInt("priority", 0), o2.optInt("priority", 0));
            }
        });

        // 这里需要检查一下上次拿过来的值，只要上次已经命中了，就没必要再拿了
        var last_id = LocalStorage.Instance.decodeString("_last_exp_", "");
        // This stored bucket id is returned on both the sticky path and the unchanged-hit path;
        // this method does not write it.
        var bx_id = LocalStorage.Instance.decodeString("_bx_id_", "");
        {
            // 判定上一次命中的bx是否支持粘性，如果支持的话
            var last_sticky = LocalStorage.Instance.decodeBoolean("_last_sticky_", false);
            if (last_sticky) {
                for (var rule : sortedRules) {
                    // A sticky last hit is kept as long as a rule with that expName still exists,
                    // without testing that rule's conditions.
                    if (rule.optString("expName").equals(last_id)) {
                        Log.d("hoho", "sticky " + last_id + " " + bx_id);
                        return bx_id;
                    }
                }
            }
        }

        for (var rule : sortedRules) {
            // 只要命中了规则，就处理一下后续的数据
            if (matchRule(rule.optJSONArray("condition"), context)) {
                var exp_name = rule.optString("expName");
                // 命中的依旧是上次的，没有变化，所以不处理
                if (exp_name.equals(last_id)) {
                    return bx_id;
                }
                // 对新命中的规则，要先保存一下，后续判定是否能够继续之用
                LocalStorage.Instance.encodeString("_last_exp_", exp_name);
                LocalStorage.Instance.encodeBoolean("_last_sticky_", rule.optBoolean("sticky", false));

                // 开始处理id
                var bxPid = rule.opt("bx");
                var ratio = rule.optJSONArray("ratio");

                // 是字符串的情况，直接返回就好了
                if (bxPid instanceof String) {
                    return (String) bxPid;
                } else if (bxPid instanceof JSONArray) {
                    JSONArray bxIds = (JSONArray) bxPid;
                    var bxIdArray = new ArrayList<String>();
                    for (int i = 0; i < bxIds.length(); i++) {
                        bxIdArray.add(bxIds.getString(i));
                    }
                    // The weights come from this same rule's ratio.
                    return weightedPick(bxIdArray,
                            buildWeights(
                                    ratio
                                    ,
                                    bxIdArray.size()
                            )

                    );
                }
            }
        }

        return "default";
    }


    private static double toDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        // Text such as "3.5" is parsed; anything that cannot be parsed gives NaN.
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (Exception ignore) {
            return Double.NaN;
        }
    }

    /**
     * Turns a dotted version into a number that orders like the version: each of the first five
     * segments is zero-padded to three digits, so "1.2.3" becomes 001002003000000, i.e.
     * 1002003000000, and 1.10 sorts above 1.9.
     */
    private static long versionName2Number() {
        String name = Util.versionName();
        if (name == null) name = "";
        String[] parts = name.split("\\.");

        // 最多取 5 段，每段 3 位，多余的段忽略
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            int v = 0;
            if (i < parts.length) {
                try {
                    v = Integer.parseInt(parts[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 非法段按 0 处理
                    v = 0;
                }
            }
            sb.append(String.format(Locale.ENGLISH, "%03d", v));
        }
        return Long.parseLong(sb.toString());
    }


    /**
     * Draws r in [0, 1) and returns the first item whose running weight total reaches r: with
     * weights [0.2, 0.8] and r = 0.5 the first item is skipped (0.2) and the second is picked
     * (1.0).
     */
    private static String weightedPick(List<String> items, double[] weights) {
        double r = RANDOM.nextDouble();
        double acc = 0.0;

        for (int i = 0; i < items.size(); i++) {
            acc += weights[i];
            if (r <= acc) return items.get(i);
        }
        // Reached when the weights add up to less than r, which includes an empty item list.
        return ExpressionUtils.INSTANCE.lastAt(items, 1);
    }
}
