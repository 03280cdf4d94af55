/*
 * Declares an A/B-test configuration source. Its typed lookups by key fall back to a
 * caller-supplied default. It also returns the test id and all configs as strings, and sets header
 * and user attributes.
 */
package com.norvomex.base.ab;

public abstract class IAbManager {

    public abstract int getAbConfigInt(String key, int defaultValue);

    public abstract float getAbConfigFloat(String key, float defaultValue);

    public abstract long getAbConfigLong(String key, long defaultValue);

    public abstract boolean getAbConfigBoolean(String key, boolean defaultValue);

    public abstract double getAbConfigDouble(String key, double defaultValue);

    public abstract String getAbConfigString(String key, String defaultValue);

    public abstract String getAbtestSSID();

    public abstract String getAllAbConfigs();

    public abstract void setHeaderInfo(String key, Object value);

    public abstract void setUserInfo(String key, Object value);
}
