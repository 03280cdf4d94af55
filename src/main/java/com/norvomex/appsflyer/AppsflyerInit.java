package com.norvomex.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.norvomex.base.ILog;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.track.IConversationCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Starts the AppsFlyer SDK and turns what it reports (conversion data, app-open attribution, deep
 * links) into stored attribution keys and calls of the IConversationCallback.
 */
public final class AppsflyerInit implements AppsFlyerConversionListener {

    private static final String TAG = "Appsflyer";

    /**
     * Conversion-data field → key of the "cache_install_data" object that DataManager merges into
     * its requests.
     */
    private static final String[][] INSTALL_KEYS = {
            {"media_source", "media_source"}, {"campaign_id", "campaign_id"}, {"campaign", "campaign_name"},
            {"adset", "adset_name"}, {"adset_id", "adset_id"}, {"af_channel", "media_channel"},
            {"af_siteid", "siteid"}, {"af_ad_type", "ad_type"}, {"af_ad", "ad_name"}, {"af_ad_id", "ad_id"},
    };

    private static IConversationCallback callback;

    private final Context context;

    private AppsflyerInit(Context context) {
        this.context = context;
    }

    static void init(Context context, String devKey, boolean debug, IConversationCallback cb) {
        callback = cb;
        AppsFlyerLib lib = AppsFlyerLib.getInstance();
        lib.setDebugLog(debug);
        lib.init(devKey, new AppsflyerInit(context), context);
        lib.subscribeForDeepLink(new AppsflyerDeepLinkListener());
        LocalStorage.Instance.encodeString("appsflyer_id", lib.getAppsFlyerUID(context));
        lib.start(context, devKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                ILog.i(TAG, "start success");
                TestManager.getInstance().addEvent("Appsflyer", "初始化成功", EventState.NORMAL, "");
            }

            @Override
            public void onError(int code, String msg) {
                ILog.e(TAG, "start failed:" + code + " " + msg);
                TestManager.getInstance().addEvent("Appsflyer", "初始化失败", EventState.ERROR, code + ":" + msg);
            }
        });
    }

    /**
     * Writes the attribution keys the rest of the SDK reads, then hands the data on.
     */
    @Override
    public void onConversionDataSuccess(Map<String, Object> data) {
        ILog.i(TAG, "conversion data:" + data);
        TestManager.getInstance().addEvent("Appsflyer", "归因数据", EventState.NORMAL, data);
        try {
            LocalStorage storage = LocalStorage.Instance;
            storage.encodeString("appsflyer_id", AppsFlyerLib.getInstance().getAppsFlyerUID(context));
            storage.encodeString("_af_media_source_", valueOf(data, "media_source", "Organic"));
            storage.encodeString("_af_campaign_", valueOf(data, "campaign", ""));
            storage.encodeString("_af_campaign_id_", valueOf(data, "campaign_id", ""));
            if (!storage.containsKey("_first_start_timestamp")) {
                storage.encodeLong("_first_start_timestamp", System.currentTimeMillis());
            }
            JSONObject install = new JSONObject();
            for (String[] key : INSTALL_KEYS) {
                if (data.get(key[0]) != null) {
                    install.put(key[1], String.valueOf(data.get(key[0])));
                }
            }
            storage.encodeString("cache_install_data", install.toString());
        } catch (Exception e) {
            ILog.e(TAG, "save conversion data failed:" + e.getMessage());
        }
        if (callback != null) {
            callback.onConversionDataSuccess(data);
        }
    }

    @Override
    public void onConversionDataFail(String error) {
        ILog.e(TAG, "conversion data failed:" + error);
        TestManager.getInstance().addEvent("Appsflyer", "归因数据获取失败", EventState.ERROR, error);
        if (callback != null) {
            callback.onConversionDataFail(error);
        }
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> data) {
        if (callback != null) {
            callback.onAppOpenAttribution(data);
        }
    }

    @Override
    public void onAttributionFailure(String error) {
        if (callback != null) {
            callback.onAttributionFailure(error);
        }
    }

    /**
     * A found deep link reaches the callback as app-open attribution (its click-event fields); an
     * error as an attribution failure.
     */
    static void handleDeepLink(DeepLinkResult result) {
        ILog.i(TAG, "deep link:" + result);
        if (result.getStatus() == DeepLinkResult.Status.FOUND) {
            DeepLink deepLink = result.getDeepLink();
            Map<String, String> values = new HashMap<>();
            JSONObject click = deepLink.getClickEvent();
            Iterator<String> keys = click.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, click.optString(key));
            }
            TestManager.getInstance().addEvent("Appsflyer", "深度链接", EventState.NORMAL, click.toString());
            if (callback != null) {
                callback.onAppOpenAttribution(values);
            }
        } else if (result.getStatus() == DeepLinkResult.Status.ERROR) {
            TestManager.getInstance().addEvent("Appsflyer", "深度链接失败", EventState.ERROR, String.valueOf(result.getError()));
            if (callback != null) {
                callback.onAttributionFailure(String.valueOf(result.getError()));
            }
        }
    }

    private static String valueOf(Map<String, Object> data, String key, String def) {
        Object v = data.get(key);
        return v == null ? def : String.valueOf(v);
    }
}
