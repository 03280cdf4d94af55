/*
 * Gathers device, app and session properties into one map for tracking events. A single lazily
 * created instance loads the static properties once in its constructor and starts the FPS and
 * network listeners it reads later. Each loadProperties call copies those statics into a new map
 * and overlays dynamic values computed on that call. Static values such as zone_offset, carrier or
 * country are fixed at the first getInstance and do not follow later device changes. Dates, free
 * space, FPS and network type are read again on every call.
 */
package com.norvomex.track.property;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.util.AdvertisingIdManager;
import com.norvomex.base.util.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class PropertyUtil {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile PropertyUtil instance = null;

    private final FPSUtil fpsUtil;
    private final NetworkUtil networkUtil;
    /**
     * Built once in the constructor and only read afterwards; loadProperties copies it rather than
     * returning it.
     */
    private final Map<String, Object> statics;

    /**
     * Converts the zone's offset at the given instant from milliseconds to hours, so daylight
     * saving at that moment is included; for example +05:30 gives 19800000 / 3600000.0 = 5.5. A
     * null zone falls back to the device default.
     */
    private double getTimezoneOffset(long timestamp, TimeZone tz) {
        if (tz == null) tz = TimeZone.getDefault();
        int offsetMillis = tz.getOffset(timestamp);
        return offsetMillis / 3600000.0;
    }

    /**
     * Both helpers exist before statics are loaded, and their listeners are started once here, so
     * every later getFPS and getNetworkType call reads from the same running helpers.
     */
    private PropertyUtil() {
        fpsUtil = new FPSUtil();
        networkUtil = new NetworkUtil();
        statics = loadStaticProperties();
        fpsUtil.startListenFPS();
        networkUtil.startListenNetworkState(App.getInstance());
    }

    public static PropertyUtil getInstance() {
        // The unlocked first check skips locking once the instance exists; the second check inside
        // the lock stops two threads that both saw null from building two instances.
        if(instance == null){
            synchronized (PropertyUtil.class){
                if(instance == null){
                    instance = new PropertyUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Recomputed on every call. Optional IDs are left out of the map, not stored as null, when the
     * lookup returns nothing or throws.
     */
    private Map<String, Object> loadDynamicProperties() {
        Map<String, Object> dynamic = new HashMap<>();
        try{
            String adid = AdvertisingIdManager.getAdId();
            if (adid != null){
                dynamic.put("ga_id", adid);
            }
        }catch (Exception ex){}
        String appsFlyerId = LocalStorage.Instance.decodeString("appsflyer_id", null);
        if (appsFlyerId != null){
            dynamic.put("appsflyer_id", appsFlyerId);
        }

        // Fully qualified because the simple name TimeUtil in this package means the property
        // TimeUtil, not this base time class.
        dynamic.put("created_date", com.norvomex.base.time.TimeUtil.getInstance().getFormattedUTCTime("yyyy-MM-dd"));
        dynamic.put("created_date_local", com.norvomex.base.time.TimeUtil.getInstance().getFormattedLocalTime("yyyy-MM-dd"));
        dynamic.put("st", com.norvomex.base.time.TimeUtil.getInstance().getTimestamp());
        dynamic.put("event_time", com.norvomex.base.time.TimeUtil.getInstance().getFormattedUTCTime("yyyy-MM-dd HH:mm:ss.SSS"));

        dynamic.put("avl_disk", Util.byte2GB(Util.availableDiskSize()));
        dynamic.put("avl_ram", Util.byte2GB(Util.availableMemory()));

        dynamic.put("fps", fpsUtil.getFPS());
        // Holds the string "NULL" when no activity is current; see getNetworkType.
        dynamic.put("network_type", getNetworkType());

        try{
            String fb_push_token = LocalStorage.Instance.decodeString("fb_push_token", "");
            // TextUtils.isEmpty treats both null and "" as empty, so an empty token leaves the key
            // out.
            if (!TextUtils.isEmpty(fb_push_token)) {
                dynamic.put("fb_push_token", fb_push_token);
            }
        }catch (Exception ex){}

        return dynamic;
    }

    /**
     * Called once from the constructor. The entries before the try block are always set. Inside
     * it, any exception is printed and stops the filling, so the keys after the failing step are
     * missing while the earlier ones stay.
     */
    private Map<String, Object> loadStaticProperties(){
        Map<String, Object> static_properties = new HashMap<>();
        int api = Build.VERSION.SDK_INT;
        static_properties.put("android_api_version", api);
        static_properties.put("role_id", Util.roleId());
        static_properties.put("lib_version", "10.0.2-trajectory-6");
        // A stored UUID is reused. Only a missing or empty value generates a new random one, and
        // that value is written back, so later launches report the same android_uuid until local
        // storage is cleared.
        String uuid = LocalStorage.Instance.decodeString("_Android_uuid_", null);
        if (uuid == null || uuid.isEmpty()){
            uuid = UUID.randomUUID().toString();
            LocalStorage.Instance.encodeString("_Android_uuid_", uuid);
        }
        static_properties.put("android_uuid", uuid);


        // 获取鸿蒙版本号
        String harmonyVersionCode = DeviceUtil.getHarmonyOSVersion();
        // 判断手机系统
        if ( harmonyVersionCode != null && !harmonyVersionCode.isEmpty()){
            // A non-empty string from DeviceUtil.getHarmonyOSVersion sets both version keys to
            // that string and os to "harmonyos". Otherwise the Android release string and major
            // version are used.
            static_properties.put("android_version", harmonyVersionCode);
            static_properties.put("os_version", harmonyVersionCode);
            static_properties.put("os", "harmonyos");
        } else {
            static_properties.put("android_version", Build.VERSION.RELEASE);
            static_properties.put("os_version", AndroidVersionUtils.getAndroidMajorVersion());
            static_properties.put("os", "android");
        }

        try{
            PackageManager manager = App.getInstance().getPackageManager();
            PackageInfo info = manager.getPackageInfo(App.getInstance().getPackageName(), 0);
            // getLongVersionCode exists from API 28 (P); older devices use the int versionCode
            // field, so the stored value is a long on newer devices and an int on older ones.
            if (api >= Build.VERSION_CODES.P){
                static_properties.put("app_version_code", info.getLongVersionCode());
            }else{
                static_properties.put("app_version_code", info.versionCode);
            }
            static_properties.put("app_version", Util.versionName());
            static_properties.put("device", Build.DEVICE);
            static_properties.put("model", Build.MODEL);
            String carrier = DeviceUtil.getCarrier(App.getInstance());
            // A null carrier, and likewise a null Android ID below, is stored as an empty string,
            // so both keys are present once this point is reached.
            if (carrier == null) {
                carrier = "";
            }
            static_properties.put("carrier", carrier);
            static_properties.put("country", Locale.getDefault().getDisplayCountry(Locale.ENGLISH));
            static_properties.put("country_code", Util.countryCode());
            static_properties.put("sdk_country_code", Util.countryCode());
            static_properties.put("sim_country_code", Util.simCountryCode());
            String aid = DeviceUtil.getAndroidId(App.getInstance());
            if (aid == null) {
                aid = "";
            }
            static_properties.put("device_id", aid);
            static_properties.put("device_model", Build.BRAND+"::"+Build.MODEL);
            static_properties.put("sdk_device_model", Build.BRAND+"::"+Build.MODEL);
            // installed_date and updated_date are UTC strings from the property TimeUtil, while it
            // and ut keep the raw epoch milliseconds.
            static_properties.put("installed_date", new TimeUtil(info.firstInstallTime).getUtcTimeStr());
            static_properties.put("it", info.firstInstallTime);
            static_properties.put("updated_date", new TimeUtil(info.lastUpdateTime).getUtcTimeStr());
            static_properties.put("language_code", Locale.getDefault().getLanguage());
            static_properties.put("ut", info.lastUpdateTime);
            static_properties.put("disk", Util.byte2GB(Util.totalDiskSize()));
            static_properties.put("ram", Util.byte2GB(Util.totalMemory()));
            static_properties.put("package_name", info.packageName);
            EmulatorDetector ed = new EmulatorDetector();
            static_properties.put("simulator", ed.isEmulator() ? "1" : "0");
            // The offset is taken for the moment of loading, so it reflects daylight saving only
            // as of the first getInstance.
            long ts = System.currentTimeMillis();
            double ts_offset = getTimezoneOffset(ts, TimeZone.getDefault());
            static_properties.put("zone_offset", ts_offset);
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return static_properties;
    }

    /**
     * Returns "NULL" when ActivityUtil has no current activity; otherwise it returns the
     * NetworkUtil reading for that activity.
     */
    public String getNetworkType(){
        if (ActivityUtil.getInstance().getActivity() != null) {
            return networkUtil.getNetworkType(ActivityUtil.getInstance().getActivity());
        }
        return "NULL";
    }

    /**
     * Statics go in first, so a dynamic value would win if both shared a key; the map is new on
     * each call, so callers can change it without altering statics.
     */
    public Map<String, Object> loadProperties(){
        Map<String, Object> props = new HashMap<>();
        props.putAll(statics);
        props.putAll(loadDynamicProperties());
        return props;
    }
}
