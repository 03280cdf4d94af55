/*
 * SubCondition decides whether one tracked event meets a rule parsed from a text spec, keeping its
 * progress in LocalStorage so the state outlives the process. parse splits the spec into three
 * parts: event names, bracketed property tests and an optional date part. isMeet checks them in
 * that order: name, then install-age window, then properties. Each full match bumps a stored
 * counter, which the date part compares against; a true result is latched until clear removes the
 * keys. Each stored key comes from formatKey, so the reEvent, index, event name and first property
 * together pick which slot a condition uses.
 */
package com.norvomex.track.reframe;

import app.calc.ExpressionUtils;

import android.text.TextUtils;

import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubCondition {
    /**
     * Milliseconds in a day, used to turn time since the stored first-start timestamp into whole
     * days.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;
    private static final Pattern PATTERN = Pattern.compile("([^|{[\\\\]]+)?(?:\\{([^}]*)\\}|\\\\[([^]]+)\\\\])?\\|(.+)$");
    private static final Pattern PROPERTY_PATTERN = Pattern.compile("\\[(\\w+)\\]([+\\-*/><=]{1,3})([^,]+)");
    /**
     * Only used as part of the storage key, so two conditions with the same spec under different
     * reEvent values keep separate state.
     */
    private String reEvent;
    private int index;
    private String eventName;
    private List<PropertyCondition> properties;
    private DateCondition date;

    private SubCondition() {
    }

    private boolean checkDate(PropertyCondition condition) {
        try {
            int target = Integer.parseInt(condition.getValue().toString());
            long firstStart = LocalStorage.Instance.decodeLong("_first_start_timestamp", System.currentTimeMillis());
            // Dividing by a float gives fractional days and floor rounds them down, so 36 hours
            // since first start gives d = 1. When no timestamp is stored, the current time is the
            // default and d is 0.
            int d = (int) Math.floor((System.currentTimeMillis() - firstStart) / (ONE_DAY / 1f));
            switch (condition.getOperation()) {
                case "=":
                    return target == d;
                case ">":
                    return d > target;
                case "<":
                    return d < target;
                case ">=":
                    return d >= target;
                case "<=":
                    return d <= target;
            }
        } catch (Exception unused) {
        }
        // A value that is not an int, or an operator outside the five listed, makes the check fail
        // instead of throwing.
        return false;
    }

    private boolean compareDate() throws Exception {
        if (date == null) return true;
        if (date.getDays() == 0) return true;
        long firstStart = LocalStorage.Instance.decodeLong("_first_start_timestamp", System.currentTimeMillis());
        // Day numbering starts at 1, so 30 hours after first start gives 30/24 + 1 = 2, and with
        // getDays() of 2 the window still passes.
        long d = (System.currentTimeMillis() - firstStart) / ONE_DAY + 1;
        return d <= date.getDays();
    }

    private boolean compareEventName(String name) {
        if (TextUtils.isEmpty(eventName)) {
            return true;
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // eventName may list several names separated by commas, and any exact, case-sensitive
        // match passes.
        String[] _names = eventName.split(",");
        for (String n : _names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private boolean compareProperty(Map<String, Object> ps) throws Exception {
        if (properties == null) return true;
        if (properties.isEmpty()) return true;
        List<Boolean> results = new ArrayList<>();
        for (PropertyCondition condition : properties) {
            // A "days" property is tested against install age, not against the event parameters,
            // so it passes even when params is null.
            if (condition.getProperty().equals("days")) {
                results.add(checkDate(condition));
                continue;
            }
            if (ps == null) {
                // Breaking leaves results shorter than properties, which the size check below
                // turns into a failure.
                break;
            }
            if (!ps.containsKey(condition.getProperty())) {
                break;
            }
            Object value = ps.get(condition.getProperty());
            boolean result;
            switch (condition.getOperation()) {
                case "=":
                    result = smartEquals(condition.getValue(), value);
                    break;
                case "++>":
                case "++<":
                    // A value that does not parse as a double throws NumberFormatException here,
                    // and the exception reaches the caller of isMeet.
                    double vv = Double.parseDouble(value.toString());
                    double cv = Double.parseDouble(condition.getValue().toString());
                    String acckey = formatKey("accumulate-value");
                    // The running total is stored whether or not the threshold is crossed. With
                    // 4.5 stored, an incoming 1.0 and a limit of 5, "++>" stores 5.5 and passes.
                    double acc = vv + LocalStorage.Instance.decodeDouble(acckey, 0.0);
                    LocalStorage.Instance.encodeDouble(acckey, acc);
                    if (condition.getOperation().equals("++>")) {
                        result = acc > cv;
                    } else {
                        result = acc < cv;
                    }
                    // Only for the af_ad_revenue event is the total that crossed the threshold
                    // also kept under acc_value, the key realValue reads.
                    if (result && "af_ad_revenue".equalsIgnoreCase(eventName)) {
                        String key = formatKey("acc_value");
                        LocalStorage.Instance.encodeDouble(key, acc);
                    }
                    break;
                default:
                    double a = Double.parseDouble(value.toString());
                    double b = Double.parseDouble(condition.getValue().toString());
                    switch (condition.getOperation()) {
                        case "<":
                            result = a < b;
                            break;
                        case "<=":
                            result = a <= b;
                            break;
                        case ">":
                            result = a > b;
                            break;
                        case ">=":
                            result = a >= b;
                            break;
                        default:
                            result = false;
                            break;
                    }
                    break;
            }
            results.add(result);
        }
        // The result is an AND of all property tests, and a break above counts as a failure.
        if (results.size() != properties.size()) {
            return false;
        }
        for (boolean r : results) {
            if (!r) {
                return false;
            }
        }
        return true;
    }

    public static SubCondition parse(String reEvent, int index, String input) throws Exception {
        SubCondition condition = new SubCondition();
        condition.reEvent = reEvent;
        condition.index = index;
        Matcher matcher = PATTERN.matcher(input);
        // matches() requires the whole input to fit the pattern, and text that does not fit is
        // rejected with an exception.
        if (!matcher.matches()) {
            throw new IllegalArgumentException(ExpressionUtils.INSTANCE.joinPair(input, "-->解析失败!!!"));
        }
        condition.eventName = matcher.group(1);
        condition.properties = parseProperties(matcher.group(2));
        String date = matcher.group(3);
        if (date != null && !date.isEmpty()) {
            try {
                // ">=" and "<=" are tested before ">" and "<", because startsWith(">") would also
                // take ">=". The rest splits on 'd', so ">=3d2" gives ">=" with the numbers 3 and
                // 2.
                if (date.startsWith(">=")) {
                    String[] parts = date.substring(2).split("d");
                    condition.date = new DateCondition(">=", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                } else if (date.startsWith("<=")) {
                    String[] parts = date.substring(2).split("d");
                    condition.date = new DateCondition("<=", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                } else if (date.startsWith(">")) {
                    String[] parts = date.substring(1).split("d");
                    condition.date = new DateCondition(">", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                } else if (date.startsWith("<")) {
                    String[] parts = date.substring(1).split("d");
                    condition.date = new DateCondition("<", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                } else if (date.startsWith("=")) {
                    String[] parts = date.substring(1).split("d");
                    condition.date = new DateCondition("=", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                }
            } catch (Exception e) {
                // A missing number after the 'd' or a part that is not an int ends up here. A date
                // part with no leading operator leaves date null.
                throw new IllegalArgumentException("Invalid date format: " + date);
            }
        }
        return condition;
    }

    private static List<PropertyCondition> parseProperties(String p) {
        if (Util.isValidString(p)) {
            List<PropertyCondition> conditions = new ArrayList<>();
            Matcher matcher = PROPERTY_PATTERN.matcher(p);
            // find() collects each "[name]op value" item and skips text that does not fit, so
            // "[price]>=10,[level]=3" yields two conditions.
            while (matcher.find()) {
                conditions.add(new PropertyCondition(matcher.group(1), matcher.group(2), matcher.group(3)));
            }
            return conditions;
        }
        // A null result makes compareProperty accept any parameters.
        return null;
    }

    private String formatKey(String key) {
        String propertyPart = "";
        if (properties != null && properties.size() > 0) {
            propertyPart = properties.get(0).getProperty() + "-" + properties.get(0).getOperation();
        }
        String _eventName = "";
        _eventName = eventName != null ? eventName : _eventName;
        _eventName = reEvent + "-" + index + "-" + _eventName + "-" + propertyPart + "-" + key;
        // Only the hash of the joined string is stored, so the suffix ("meet-times",
        // "accumulate-value", and so on) gives each value its own slot per condition.
        return Integer.toString(_eventName.hashCode());
    }

    private boolean loadRecordedState(String key) {
        return LocalStorage.Instance.decodeBoolean(key, false);
    }

    private void recordStatus(String key, boolean meeted) {
        LocalStorage.Instance.encodeBoolean(key, meeted);
    }

    /**
     * 可比较两个对象
     */
    private boolean smartEquals(Object obj1, Object obj2) {
        // Numbers compare by double value; anything else compares by toString, so a String "3"
        // equals Integer 3 but "3.0" does not.
        if (obj1 == obj2) {
            return true;
        }
        if (obj1 == null || obj2 == null) {
            return false;
        }
        if (obj1 instanceof Number && obj2 instanceof Number) {
            double d1 = ((Number) obj1).doubleValue();
            double d2 = ((Number) obj2).doubleValue();
            return Double.compare(d1, d2) == 0;
        }
        String str1 = obj1.toString();
        String str2 = obj2.toString();
        return Objects.equals(str1, str2);
    }

    public void clear() {
        try {
            // All four per-condition keys are removed, which resets the latch, the match counter
            // and both accumulators. Any exception is ignored.
            String key = formatKey("meet-times");
            LocalStorage.Instance.removeValueForKey(key);
            key = formatKey("accumulate-value");
            LocalStorage.Instance.removeValueForKey(key);
            key = formatKey("record-status");
            LocalStorage.Instance.removeValueForKey(key);
            key = formatKey("acc_value");
            LocalStorage.Instance.removeValueForKey(key);
        } catch (Exception e) {
        }
    }

    public int getIndex() {
        return index;
    }

    public String getReEvent() {
        return reEvent;
    }

    public boolean isMeet(String event, Map<String, Object> params) throws Exception {
        boolean result = false;
        String key = formatKey("record-status");
        // Once a true result has been recorded, later calls return true without re-checking or
        // counting.
        if (loadRecordedState(key)) {
            return true;
        }
        // The && short-circuits, so the stored accumulator only changes for events that already
        // pass the name and date checks.
        if (compareEventName(event) && compareDate() && compareProperty(params)) {
            String timesKey = formatKey("meet-times");
            int times = LocalStorage.Instance.decodeInt(timesKey, 0);
            times++;
            LocalStorage.Instance.encodeInt(timesKey, times);
            // Without a valid date part every full match meets.
            if (date == null) {
                result = true;
            } else switch (date.getOperation()) {
                case ">=":
                    result = times >= date.getTimes();
                    break;
                case ">":
                    result = times > date.getTimes();
                    break;
                case "<=":
                    result = times <= date.getTimes();
                    break;
                case "<":
                    result = times < date.getTimes();
                    break;
                case "=":
                    result = times == date.getTimes();
                    break;
            }
            // A false result is stored too; it only overwrites the slot and does not stop later
            // calls from being evaluated.
            recordStatus(key, result);
        }
        return result;
    }

    public double realValue() {
        String key = formatKey("acc_value");
        // Returns 0.0 until an af_ad_revenue accumulation has crossed its threshold.
        return LocalStorage.Instance.decodeDouble(key, 0.0);
    }
}
