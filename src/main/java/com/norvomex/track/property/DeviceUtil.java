package com.norvomex.track.property;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Device values for the event properties.
 */
public class DeviceUtil {

    /**
     * HarmonyOS keeps its version in the system property hw_sc.build.platform.version; elsewhere
     * this gives "" (or null when the property can't be read).
     */
    public static String getHarmonyOSVersion() {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class);
            return (String) get.invoke(null, "hw_sc.build.platform.version");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The name of the current mobile network operator, "" without a SIM.
     */
    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
