/*
 * Contract an ads platform implements: initialize from an activity and JSON config, reporting
 * through InitCallback, and log events.
 */
package com.norvomex.ads;

import android.app.Activity;

import java.util.Map;

import org.json.JSONObject;

public interface IPlatformInit {
    /// 初始化接口，传递相关配置
    void init(Activity activity, JSONObject config, boolean isDebug, InitCallback callback);

    // 上报事件
    void logEvent(String eventName, Map<String, Object> params);
}
