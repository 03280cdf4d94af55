/*
 * Wraps one MMKV store, opened with the ID "ev", as a process-wide key-value store, and on init
 * moves data from four SharedPreferences files into it. Every read and write first checks that
 * init has run. Before that, writes and removals do nothing, reads return the caller's default
 * (false or 0 for a null default), and key listings return null. The overloads that take an expiry
 * duration apply it only when it is positive. checkInit lets callers open the store lazily once
 * the application instance exists.
 */
package com.norvomex.base.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvomex.base.App;
import com.tencent.mmkv.MMKV;

public class LocalStorage {
    /**
     * Shared instance; its store stays null until init runs, directly or through checkInit.
     */
    public static LocalStorage Instance = new LocalStorage();
    private MMKV mmkv = null;

    private LocalStorage() {

    }

    /**
     * Copies every entry of the named preferences file into MMKV, then clears that file so a later
     * init finds nothing to import again. An empty file is left untouched. It needs mmkv already
     * opened, so it is called only from init, after the store is set.
     */
    private void importFromSharedPreferences(Context context, String preferences, int mode) {
        SharedPreferences sp = context.getSharedPreferences(preferences, mode);
        if (sp.getAll() != null && !sp.getAll().isEmpty()) {
            mmkv.importFromSharedPreferences(sp);
            sp.edit().clear().apply();
        }
    }

    public String[] allKeys() {
        if (mmkv != null) {
            return mmkv.allKeys();
        }
        return null;
    }

    /**
     * Same as allKeys, but leaves out keys whose expiry duration has passed.
     */
    public String[] allKeysNotExpired() {
        if (mmkv != null) {
            return mmkv.allNonExpireKeys();
        }
        return null;
    }

    /**
     * Initialises only when the store is not open and the application instance exists, because
     * init hands that instance to MMKV. Called any earlier, it leaves every method in its
     * do-nothing state.
     */
    public void checkInit() {
        if (mmkv == null && App.getInstance() != null) {
            init();
        }
    }

    public void clearAll() {
        if (mmkv != null) {
            mmkv.clearAll();
        }
    }

    public boolean containsKey(String key) {
        if (mmkv != null) {
            return mmkv.containsKey(key);
        }
        return false;
    }

    /**
     * A null default becomes false both for the MMKV lookup and when the store is not open, so a
     * null Boolean is never unboxed.
     */
    public boolean decodeBoolean(String key, Boolean defValue) {
        if (mmkv != null) {
            return mmkv.decodeBool(key, defValue != null ? defValue : false);
        } else if (defValue != null) {
            return defValue;
        } else {
            return false;
        }
    }

    public double decodeDouble(String key, Double defValue) {
        if (mmkv != null) {
            return mmkv.decodeDouble(key, defValue != null ? defValue : 0);
        } else if (defValue != null) {
            return defValue;
        } else {
            return 0;
        }
    }

    public float decodeFloat(String key, Float defValue) {
        if (mmkv != null) {
            return mmkv.decodeFloat(key, defValue != null ? defValue : 0);
        } else if (defValue != null) {
            return defValue;
        } else {
            return 0;
        }
    }

    /**
     * Like the other numeric getters, this treats a null default as 0; for example, decodeInt("k",
     * null) returns 0 for a missing key or an unopened store.
     */
    public int decodeInt(String key, Integer defValue) {
        if (mmkv != null) {
            return mmkv.decodeInt(key, defValue != null ? defValue : 0);
        } else if (defValue != null) {
            return defValue;
        } else {
            return 0;
        }
    }

    public long decodeLong(String key, Long defValue) {
        if (mmkv != null) {
            return mmkv.decodeLong(key, defValue != null ? defValue : 0);
        } else if (defValue != null) {
            return defValue;
        } else {
            return 0;
        }
    }

    /**
     * Unlike the typed getters, this passes a null default straight through, so the result can be
     * null.
     */
    public String decodeString(String key, String defValue) {
        if (mmkv != null) {
            return mmkv.decodeString(key, defValue);
        } else {
            return defValue;
        }
    }

    public void encodeBoolean(String key, boolean value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    /**
     * A positive expireDuration is handed to MMKV unchanged. For example, 60 stores a value that
     * expires after that duration, while 0 or -1 falls through to a plain write with no expiry.
     * The other expiring overloads follow the same rule.
     */
    public void encodeBoolean(String key, boolean value, int expireDuration) {
        if (mmkv != null) {
            if (expireDuration > 0) {
                mmkv.encode(key, value, expireDuration);
            } else {
                mmkv.encode(key, value);
            }
        }
    }

    public void encodeDouble(String key, double value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public void encodeDouble(String key, double value, int expireDuration) {
        if (mmkv != null) {
            if (expireDuration > 0) {
                mmkv.encode(key, value, expireDuration);
            } else {
                mmkv.encode(key, value);
            }
        }
    }

    public void encodeFloat(String key, float value, int expireDuration) {
        if (mmkv != null) {
            if (expireDuration > 0) {
                mmkv.encode(key, value, expireDuration);
            } else {
                mmkv.encode(key, value);
            }
        }
    }

    public void encodeInt(String key, int value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public void encodeInt(String key, int value, int expireDuration) {
        if (mmkv != null) {
            if (expireDuration > 0) {
                mmkv.encode(key, value, expireDuration);
            } else {
                mmkv.encode(key, value);
            }
        }
    }

    public void encodeLong(String key, long value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public void encodeLong(String key, long value, int expireDuration) {
        if (mmkv != null) {
            if (expireDuration > 0) {
                mmkv.encode(key, value, expireDuration);
            } else {
                mmkv.encode(key, value);
            }
        }
    }

    public void encodeString(String key, String value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public void encodeString(String key, String value, int expireDuration) {
        if (mmkv != null) {
            if (expireDuration > 0) {
                mmkv.encode(key, value, expireDuration);
            } else {
                mmkv.encode(key, value);
            }
        }
    }

    /**
     * Must run before any other method has an effect. It sets up MMKV with the application
     * context, opens the "ev" store, enables per-key expiry, and then imports the legacy
     * preferences files. Running it again reopens the same store, and the imports find those files
     * already cleared.
     */
    public void init() {
        MMKV.initialize(App.getInstance());
        mmkv = MMKV.mmkvWithID("ev");
        // Keys stored with an expiry only expire once this is on; ExpireNever leaves other keys as they are.
        mmkv.enableAutoKeyExpire(MMKV.ExpireNever);
        // Imported in this order, so if two files hold the same key, the value from the later file
        // overwrites the earlier one.
        importFromSharedPreferences(App.getInstance(), "prefs", Context.MODE_PRIVATE);
        importFromSharedPreferences(App.getInstance(), "_cyj_promotion", Context.MODE_PRIVATE);
        importFromSharedPreferences(App.getInstance(), "pref", Context.MODE_PRIVATE);
        importFromSharedPreferences(App.getInstance(), "pays", Context.MODE_PRIVATE);
    }

    public void removeValueForKey(String key) {
        if (mmkv != null) {
            mmkv.removeValueForKey(key);
        }
    }

    public void removeValuesForKey(String[] keys) {
        if (mmkv != null) {
            mmkv.removeValuesForKeys(keys);
        }
    }
}
