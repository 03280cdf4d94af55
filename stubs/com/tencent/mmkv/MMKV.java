// Stand-in for Tencent MMKV (com.tencent:mmkv), whose native library runs only on Android devices: the members that
// LocalStorage and AppsflyerEventOutbox call, kept in SharedPreferences, with MMKV's per-key expiry.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MMKV {
    public static final int ExpireNever = 0;

    private static Context context;

    private final SharedPreferences values;
    private final SharedPreferences expiries;
    private boolean keyExpire = false;
    private int defaultExpire = ExpireNever;

    private MMKV(String id) {
        values = context.getSharedPreferences("mmkv_" + id, Context.MODE_PRIVATE);
        expiries = context.getSharedPreferences("mmkv_" + id + ".expire", Context.MODE_PRIVATE);
    }

    /**
     * Keeps only the context: values go to SharedPreferences files named mmkv_ plus the id, and
     * nothing is created under the returned folder, unlike MMKV, which keeps its files there.
     */
    public static String initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        return context.getFilesDir() + "/mmkv";
    }

    /**
     * Builds a new object on every call, and keyExpire lives on that object, so
     * enableAutoKeyExpire on one does not reach another for the same id, unlike MMKV, whose
     * instances for one id share one native store.
     */
    public static MMKV mmkvWithID(String id) {
        if (context == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return new MMKV(id);
    }

    /** Once on, a key written with an expiry, or any key when a default is given, is gone after that many seconds. */
    public boolean enableAutoKeyExpire(int expireDurationInSecond) {
        keyExpire = true;
        defaultExpire = expireDurationInSecond;
        return true;
    }

    private boolean expired(String key) {
        long at = expiries.getLong(key, 0);
        if (at > 0 && System.currentTimeMillis() >= at) {
            removeValueForKey(key);
            return true;
        }
        return false;
    }

    private Object get(String key) {
        return expired(key) ? null : values.getAll().get(key);
    }

    private boolean put(String key, Object value, int expireDurationInSecond) {
        SharedPreferences.Editor editor = values.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            editor.putString(key, "d:" + value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
        int duration = expireDurationInSecond != ExpireNever ? expireDurationInSecond : defaultExpire;
        if (keyExpire && duration > 0) {
            expiries.edit().putLong(key, System.currentTimeMillis() + duration * 1000L).apply();
        } else {
            expiries.edit().remove(key).apply();
        }
        // Always true in this stub, where MMKV answers false when a write fails.
        return true;
    }

    public boolean encode(String key, boolean value) {
        return put(key, value, ExpireNever);
    }

    public boolean encode(String key, boolean value, int expireDurationInSecond) {
        return put(key, value, expireDurationInSecond);
    }

    public boolean encode(String key, int value) {
        return put(key, value, ExpireNever);
    }

    public boolean encode(String key, int value, int expireDurationInSecond) {
        return put(key, value, expireDurationInSecond);
    }

    public boolean encode(String key, long value) {
        return put(key, value, ExpireNever);
    }

    public boolean encode(String key, long value, int expireDurationInSecond) {
        return put(key, value, expireDurationInSecond);
    }

    public boolean encode(String key, float value) {
        return put(key, value, ExpireNever);
    }

    public boolean encode(String key, float value, int expireDurationInSecond) {
        return put(key, value, expireDurationInSecond);
    }

    public boolean encode(String key, double value) {
        return put(key, value, ExpireNever);
    }

    public boolean encode(String key, double value, int expireDurationInSecond) {
        return put(key, value, expireDurationInSecond);
    }

    public boolean encode(String key, String value) {
        return put(key, value, ExpireNever);
    }

    public boolean encode(String key, String value, int expireDurationInSecond) {
        return put(key, value, expireDurationInSecond);
    }

    private static Number number(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String && ((String) value).startsWith("d:")) {
            return Double.parseDouble(((String) value).substring(2));
        }
        return null;
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public int decodeInt(String key, int defaultValue) {
        Number value = number(get(key));
        return value != null ? value.intValue() : defaultValue;
    }

    public long decodeLong(String key, long defaultValue) {
        Number value = number(get(key));
        return value != null ? value.longValue() : defaultValue;
    }

    public float decodeFloat(String key, float defaultValue) {
        Number value = number(get(key));
        return value != null ? value.floatValue() : defaultValue;
    }

    public double decodeDouble(String key, double defaultValue) {
        Number value = number(get(key));
        return value != null ? value.doubleValue() : defaultValue;
    }

    public String decodeString(String key, String defaultValue) {
        Object value = get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public boolean containsKey(String key) {
        return get(key) != null;
    }

    public String[] allKeys() {
        return values.getAll().keySet().toArray(new String[0]);
    }

    public String[] allNonExpireKeys() {
        List<String> keys = new ArrayList<>();
        for (String key : allKeys()) {
            if (!expired(key)) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    public void removeValueForKey(String key) {
        values.edit().remove(key).apply();
        expiries.edit().remove(key).apply();
    }

    public void removeValuesForKeys(String[] keys) {
        for (String key : keys) {
            removeValueForKey(key);
        }
    }

    public void clearAll() {
        values.edit().clear().apply();
        expiries.edit().clear().apply();
    }

    /**
     * Skips string sets but still counts them in the result, unlike MMKV, which imports them as
     * string sets.
     */
    public int importFromSharedPreferences(SharedPreferences preferences) {
        Map<String, ?> all = preferences.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (entry.getValue() instanceof java.util.Set) {
                continue;
            }
            put(entry.getKey(), entry.getValue(), ExpireNever);
        }
        return all.size();
    }
}
