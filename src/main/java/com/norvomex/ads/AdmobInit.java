/*
 * Starts the Google Mobile Ads SDK once per instance. After the consent step in CMPUtil finishes,
 * an optional mediation class may configure itself through reflection, then MobileAds.initialize
 * runs on a background thread. Completion is posted back to the main thread and reported through
 * the InitCallback. Calls after the first only reapply the request configuration.
 */
package com.norvomex.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.norvomex.ads.cmp.CMPUtil;
import com.norvomex.base.IUnProguard;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

public class AdmobInit implements IPlatformInit, IUnProguard {

    private static final String TAG = "AdmobInit";

    /**
     * Set before consent finishes, so a repeat call while consent is still pending also returns
     * early.
     */
    private boolean inited = false;

    @Override
    public void init(Activity activity, JSONObject platformParams, boolean isDebug, InitCallback listener) {
        // Sits before the inited check, so it runs on every call; an empty builder applies the
        // default request configuration.
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        if (inited) return;
        inited = true;

        // Setup consent
        CMPUtil.getInstance().init(activity, isDebug, result -> {
            // Runs before the initialization thread is started, so the optional configuration is
            // applied first.
            configureXiaomiIfPresent(activity, platformParams, isDebug);

            Thread thread = new Thread(() -> initMobileAds(activity, listener));
            thread.start();
        });
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> params) {
    }

    private void configureXiaomiIfPresent(Activity activity, JSONObject platformParams, boolean isDebug) {
        try {
            // Loaded by name so the code runs without that class; a missing class is skipped
            // quietly, while any other failure, including an exception thrown inside
            // configureForMediation, is logged and initialization goes on.
            Class<?> xiaomiAds = Class.forName("com.norvomex.ads.XiaomiAds");
            Method configureForMediation = xiaomiAds.getMethod(
                    "configureForMediation",
                    Activity.class,
                    JSONObject.class,
                    boolean.class
            );
            // The null receiver means the method is invoked as a static method.
            configureForMediation.invoke(null, activity, platformParams, isDebug);
        } catch (ClassNotFoundException ignored) {
            // Xiaomi Ads is optional and may be absent.
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to configure Xiaomi Ads before AdMob initialization", throwable);
        }
    }

    private void initMobileAds(Activity activity, InitCallback listener) {
        try {
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // Posting to the main looper makes listener.onInitialized run on the main
                    // thread whichever thread delivered completion.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                // A null listener is allowed; if initialize itself throws, the
                                // error is dropped and no callback is made.
                                listener.onInitialized("", "admob");
                            }
                        }
                    });
                }
            });
        } catch (Throwable err) {
            // ignore if error
        }
    }
}
