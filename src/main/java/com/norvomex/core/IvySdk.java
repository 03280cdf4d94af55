/*
 * Starts the SDK from init on the host's Activity and wires its parts together through one
 * singleton. init prepares local state on the calling thread and then requests the local config.
 * The results come back through callback objects that call the static package methods here, and
 * those methods post the follow-up work (DeferredSdkTask, SdkDispatchTask) to the main-thread
 * handler. The fields holding the parts (pay, games, helper, adManager, firebase, uac) start null
 * and are filled only by those later steps, so each getter may return null until then. Each part
 * is given the SDK itself as its callback, so results pass through the overrides here, which
 * record local flags and forward to the Builder's callbacks.
 */
package com.norvomex.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.core.util.Consumer;

import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.ad.AdType;
import com.norvomex.base.ad.IAdManager;
import com.norvomex.base.ad.ivy.IvyAdCallbacks;
import com.norvomex.base.billing.IIPurchaseResult;
import com.norvomex.base.firebase.IFirebase;
import com.norvomex.base.games.IPlayGameEvents;
import com.norvomex.base.games.auth.AuthPlatforms;
import com.norvomex.base.games.auth.IAuthResult;
import com.norvomex.base.grid.GridManager;
import com.norvomex.base.helper.IHelperCallback;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.message.FCMMessage;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.time.TimeUtil;
import com.norvomex.base.track.TrackPlatform;
import com.norvomex.base.util.AdvertisingIdManager;
import com.norvomex.base.util.Util;
import com.norvomex.base.util.rx.RxAndroid;
import com.norvomex.base.util.rx.Schedulers;
import com.norvomex.base.util.rx.SimpleRxJust;
import com.norvomex.core.Uac.UAC;
import com.norvomex.core.ab.IvyABManager;
import com.norvomex.firebase.FBAuth;
import com.norvomex.core.ab.LocalAB;
import com.norvomex.core.helper.IvyHelper;
import com.norvomex.core.message.FCMMessager;
import com.norvomex.core.payment.IvyPay;
import com.norvomex.core.payment.IvyPayEvent;
import com.norvomex.core.session.SessionManager;
import com.norvomex.games.IvyGames;
import com.norvomex.remote.IvyRemoteConfig;
import com.norvomex.track.IvyTrack;
import com.norvomex.track.reframe.ReframeUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The start. init: storage, debug hub, first-launch keys, trusted time, advertising id, local A/B, session; then the app config goes to the grid,
 * whose sections set up each part (IvySdk$3), then the remote config, A/B and Firebase (IvySdk$9). The SDK is also
 * the callback its parts report to, and it hands each result on to the host's callbacks that the Builder carries.
 * No anonymous class here: IvySdk$3 and IvySdk$9 are the names of the grid owner and the Firebase observer.
 */
public class IvySdk implements IIPurchaseResult, IAuthResult, IPlayGameEvents, IHelperCallback, TestManager.FuncCallback {

    private static final String TAG = "IvySdk";
    /**
     * createFirebase instantiates this class name through Util.createInstance on an io thread. A
     * null result becomes a ClassNotFoundException thrown inside the map step rather than a null
     * part.
     */
    private static final String FIREBASE_IMPL = "com.norvomex.firebase.FirebaseImpl";
    /**
     * Storage key for the running total of ad revenue, which onAdRevenue grows and hands to UAC.
     */
    private static final String KEY_AD_LTV = "_ad_ltv_";

    /**
     * Created eagerly with the class, so getInstance never returns null, and neither does the
     * instance whose handler handleUserInfo posts through.
     */
    private static final IvySdk instance = new IvySdk();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Empty until handleAppConfig reads appId from the app config. optString also leaves it empty
     * when the key is missing, and loadUserInfo and loadRemoteData send whatever value it holds.
     */
    private String appId = "";
    private boolean debug;
    /**
     * A blank Builder until init replaces it, so the forwarding overrides find null callbacks and
     * skip them instead of failing.
     */
    private Builder builder = new Builder();
    private IvyPayEvent payEvent;
    private IvyHelper helper;
    private IvyGames games;
    private IvyPay pay;
    private IFirebase firebase;
    private IAdManager adManager;
    /**
     * Zero until setAdPingThreshold stores a value.
     */
    private double adPingThreshold;
    /**
     * Created in applyGridData only when the grid has a non-empty uac.url. While it is null,
     * onAdRevenue and runResumeTask skip the UAC checks.
     */
    private UAC uac;
    private SessionManager sessionManager;

    public static IvySdk getInstance() {
        return instance;
    }

    /**
     * Within init, the Application, the Activity and LocalStorage are set up before any storage
     * read, and debug is set before TestManager.setup receives it. Everything after the
     * local-config request finishes later through callbacks, so the parts are not ready when init
     * returns.
     */
    public void init(Activity activity, Builder builder) {
        Application app = activity.getApplication();
        App.setInstance(app);
        ActivityUtil.getInstance().setActivity(activity);
        LocalStorage.Instance.init();
        this.builder = builder;
        debug = builder.debug;
        ILog.isDebug = debug;
        TestManager.getInstance().setup(debug, this);

        // First launch means _sdk_first_time_ is absent. Its time is written once, but
        // _app_new_user_ is rewritten on every init, so it reads true only during the run that
        // wrote the first time and false from the next init on.
        boolean firstLaunch = !LocalStorage.Instance.containsKey("_sdk_first_time_");
        if (firstLaunch) {
            LocalStorage.Instance.encodeLong("_sdk_first_time_", System.currentTimeMillis());
        }
        LocalStorage.Instance.encodeBoolean("_app_new_user_", firstLaunch);

        TimeUtil.getInstance().initTime();
        AdvertisingIdManager.get(app, null);
        FCMMessage.setMessager(new FCMMessager());
        LocalAB.initWithContext(app);
        // Created and started only once, so a second init keeps the running session.
        // applyRemoteData relies on this field being non-null.
        if (sessionManager == null) {
            sessionManager = new SessionManager();
            sessionManager.start();
        }
        // The local config's result arrives through RemoteConfigResultCallback, the same callback
        // type that receives loadRemoteData's result in runConfigTask.
        IvyRemoteConfig.getInstance().loadLocalConfig(new RemoteConfigResultCallback(this, activity, builder));
    }

    public void onResume(Activity activity) {
        ActivityUtil.getInstance().setActivity(activity);
        // Posts dispatch kind 1 to the main thread (onGridDataApplied posts kind 0). The ad
        // manager hears of the resume only once setAdManager has stored one.
        mainHandler.post(new SdkDispatchTask(this, 1));
        if (adManager != null) {
            adManager.onResume();
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getGridConfig(String key, String def) {
        return GridManager.getInstance().getGridConfig(key, def);
    }

    public void setUserProperty(String key, String value, TrackPlatform platform) {
        IvyTrack.getInstance().setUserProperty(key, value);
    }

    /** Grid remote-config defaults for Firebase Remote Config, once the Firebase part is there. */
    public void setupDefaultRemoteData(String json) {
        if (firebase != null && !TextUtils.isEmpty(json)) {
            firebase.setupDefaultRemoteData(json);
        }
    }

    /** The user info (country code) from the config server, handed to the consumer on the main thread. */
    public void loadUserInfo(Consumer<String> consumer) {
        IvyRemoteConfig.getInstance().loadUserInfo(appId, new UserInfoLoadCallback(consumer));
    }

    /** Ad revenue: added to the ad LTV, which UAC checks against its tiers. */
    public void onAdRevenue(float revenue) {
        // Adds to the stored total before checking UAC. For example, with 0.5 stored and revenue
        // 0.25, 0.75 is written and UAC gets (0.25, 0.75). The total is kept even while uac is
        // null.
        float ltv = LocalStorage.Instance.decodeFloat(KEY_AD_LTV, 0f) + revenue;
        LocalStorage.Instance.encodeFloat(KEY_AD_LTV, ltv, 0);
        if (uac != null) {
            uac.checkUacLtvConversion(revenue, ltv);
        }
    }

    public double getAdPingThreshold() {
        return adPingThreshold;
    }

    public IvyPay getPay() {
        return pay;
    }

    public IvyGames getGames() {
        return games;
    }

    public IvyHelper getHelper() {
        return helper;
    }

    public IvyPayEvent getPayEvent() {
        return payEvent;
    }

    public IAdManager getAdManager() {
        return adManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    // ---- the app config, remote config and the grid ----

    static void handleAppConfig(Activity activity, Builder builder, IvySdk sdk, JSONObject appConfig) {
        // DeferredSdkTask gets kind 0 for a config with at least one key and kind 1 for an empty
        // object such as {}, in which case appId also stays empty.
        sdk.appId = appConfig.optString("appId");
        // An app config without sections starts the parts without their config.
        sdk.mainHandler.post(new DeferredSdkTask(sdk, appConfig, activity, builder, appConfig.length() > 0 ? 0 : 1));
    }

    static void runConfigTask(Activity activity, Builder builder, IvySdk sdk, JSONObject json) {
        // The grid is set, with IvySdk$3 as its owner, before the remote data is requested. The
        // request carries appId, debug, the app config and the A/B header info as they stand at
        // this call.
        GridManager.getInstance().setGrid(json, new IvySdk$3(sdk, json, activity));
        IvyRemoteConfig.getInstance().loadRemoteData(sdk.appId, sdk.debug, json, IvyABManager.getInstance().getHeaderInfo(),
                new RemoteConfigResultCallback(sdk, activity, builder));
    }

    static void runFallbackConfigTask(Activity activity, Builder builder, IvySdk sdk, JSONObject json) {
        ILog.w(TAG, "no app config, parts start without their config");
        // The fallback differs only by the warning and hands the same object on to runConfigTask.
        runConfigTask(activity, builder, sdk, json);
    }

    static void handleRemoteConfig(IvySdk sdk, Activity activity, Builder builder, boolean success, JSONObject data) {
        ILog.i(TAG, "remote config loaded:" + success);
        // The success flag is only logged. applyRemoteData runs for both outcomes and reads
        // whatever the remote config holds.
        applyRemoteData(sdk, activity);
    }

    /** Called from within a remote-config result, which the remote config already holds; read on the main thread. */
    static void applyRemoteData(IvySdk sdk, Activity activity) {
        // The read is posted to the main thread. sessionManager is already set here because init
        // creates it before requesting any config.
        sdk.mainHandler.post(() -> {
            IvyRemoteConfig remoteConfig = IvyRemoteConfig.getInstance();
            // The session interval changes only when the remote config has session_interval;
            // otherwise the SessionManager keeps its current value.
            if (remoteConfig.has("session_interval")) {
                sdk.sessionManager.updateSessionInterval(remoteConfig.getLong("session_interval"));
            }
        });
    }

    static void applyGridData(IvySdk sdk) {
        // abChannel defaults to 0 when the grid lacks it.
        IvyABManager.getInstance().enableAbTest(GridManager.getInstance().getGridConfig("abChannel", 0), sdk.debug);
        String uacUrl = GridManager.getInstance().getGridConfig("uac.url", null);
        // An empty or missing uac.url leaves uac as it was.
        if (!TextUtils.isEmpty(uacUrl)) {
            sdk.uac = new UAC(sdk.appId, uacUrl);
        }
    }

    static void setAdPingThreshold(IvySdk sdk, double threshold) {
        sdk.adPingThreshold = threshold;
    }

    static void onGridDataApplied(IvySdk sdk) {
        sdk.mainHandler.post(new SdkDispatchTask(sdk, 0));
    }

    /** After the grid: A/B load, the Firebase part, UAC thresholds. */
    static void runStartupTask(IvySdk sdk) {
        // Three things start here without waiting on each other. The A/B configs load with
        // AbLoadedCallback kind 0, the Firebase part is built on an io thread and delivered to
        // IvySdk$9 on the main thread, and runResumeTask runs at once, before either result
        // arrives.
        IvyABManager.getInstance().loadAbTestConfigs(sdk.appId, sdk.debug, new AbLoadedCallback(sdk, 0));
        new SimpleRxJust<>(FIREBASE_IMPL)
                .map(IvySdk::createFirebase)
                .subscribeOn(Schedulers.io())
                .observeOn(RxAndroid.main())
                .subscribe(new IvySdk$9(sdk));
        runResumeTask(sdk);
    }

    static void runResumeTask(IvySdk sdk) {
        // Does nothing while uac is null, that is, until the grid has supplied a uac.url.
        if (sdk.uac != null) {
            sdk.uac.checkAndUpdateUacTop();
        }
    }

    private static IFirebase createFirebase(String className) throws ClassNotFoundException {
        IFirebase impl = Util.createInstance(className);
        if (impl == null) {
            throw new ClassNotFoundException(className);
        }
        return impl;
    }

    static void onAbConfigLoaded(IvySdk sdk, boolean loaded) {
        ILog.i(TAG, "ab config loaded:" + loaded);
        // Posts an AB event to the debug hub, NORMAL when loaded and WARNING otherwise, with the
        // flag as text.
        TestManager.getInstance().addEvent("IVY", "AB", loaded ? EventState.NORMAL : EventState.WARNING, String.valueOf(loaded));
    }

    static void onAbConfigRefreshed(IvySdk sdk, boolean loaded) {
        ILog.i(TAG, "ab config refreshed:" + loaded);
    }

    static void handleUserInfo(Consumer consumer, String info) {
        // The consumer always runs on the main thread, whatever thread delivered the info.
        instance.mainHandler.post(() -> consumer.accept(info));
    }

    // ---- what IvySdk$3, IvySdk$3$1 and IvySdk$9 read and set ----

    static String getAppId(IvySdk sdk) {
        return sdk.appId;
    }

    static boolean isDebug(IvySdk sdk) {
        return sdk.debug;
    }

    static IvyPayEvent getPayEvent(IvySdk sdk) {
        return sdk.payEvent;
    }

    static void setPayEvent(IvySdk sdk, IvyPayEvent payEvent) {
        sdk.payEvent = payEvent;
    }

    static IvyHelper getHelper(IvySdk sdk) {
        return sdk.helper;
    }

    static void setHelper(IvySdk sdk, IvyHelper helper) {
        sdk.helper = helper;
    }

    /**
     * Each callback getter returns the SDK itself, so a part's results come back to the overrides
     * below before reaching the host's Builder callbacks.
     */
    static IHelperCallback getHelperCallback(IvySdk sdk) {
        return sdk;
    }

    static IvyGames getGames(IvySdk sdk) {
        return sdk.games;
    }

    static void setGames(IvySdk sdk, IvyGames games) {
        sdk.games = games;
    }

    static IAuthResult getAuthCallback(IvySdk sdk) {
        return sdk;
    }

    static IPlayGameEvents getGameEventsCallback(IvySdk sdk) {
        return sdk;
    }

    static IvyPay getPay(IvySdk sdk) {
        return sdk.pay;
    }

    static void setPay(IvySdk sdk, IvyPay pay) {
        sdk.pay = pay;
    }

    static IIPurchaseResult getPayCallback(IvySdk sdk) {
        return sdk;
    }

    static IAdManager getAdManager(IvySdk sdk) {
        return sdk.adManager;
    }

    static void setAdManager(IvySdk sdk, IAdManager adManager) {
        sdk.adManager = adManager;
    }

    static IvyAdCallbacks getAdCallbacks(IvySdk sdk) {
        // Taken straight from the Builder, so it is null when the host set none.
        return sdk.builder.adCallbacks;
    }

    static IFirebase getFirebase(IvySdk sdk) {
        return sdk.firebase;
    }

    static void setFirebase(IvySdk sdk, IFirebase firebase) {
        sdk.firebase = firebase;
    }

    // ---- results of the parts, handed on to the host ----

    @Override
    public void logEvent(String event, String type, String src, Map<String, Object> params, List<TrackPlatform> platformNames) {
        IvyTrack.getInstance().logEvent(event, type, src, params, platformNames);
    }

    @Override
    public void onStoreInitialized(boolean succeed) {
        if (builder.paymentCallback != null) {
            builder.paymentCallback.onStoreInitialized(succeed);
        }
    }

    @Override
    public void payResult(int result, int billId, String payload, String receipt, String token) {
        // endPay runs first for every result. A success marks the user as paying in storage, and
        // nothing here clears that mark.
        pay.endPay();
        if (result == PAY_SUCCEED) {
            LocalStorage.Instance.encodeString("_paying_user_", "1");
        }
        if (builder.paymentCallback != null) {
            builder.paymentCallback.payResult(result, billId, payload, receipt, token);
        }
    }

    @Override
    public void onShippingResult(String rpTranceId, boolean result) {
        if (builder.paymentCallback != null) {
            builder.paymentCallback.onShippingResult(rpTranceId, result);
        }
    }

    @Override
    public void onLoginResult(String platform, boolean isSuccessful, String token, String extra) {
        // The platform is stored only on success, so a failed login keeps the platform of the last
        // successful one.
        if (isSuccessful) {
            LocalStorage.Instance.encodeString("_sdk_login_platform_", platform);
        }
        if (builder.authCallback != null) {
            builder.authCallback.onLoginResult(platform, isSuccessful, token, extra);
        }
    }

    @Override
    public void onPlatformsInitialized() {
        if (builder.authCallback != null) {
            builder.authCallback.onPlatformsInitialized();
        }
    }

    @Override
    public void onLogout(String platform) {
        if (builder.authCallback != null) {
            builder.authCallback.onLogout(platform);
        }
    }

    @Override
    public void onLoadEvents(String eventsJson) {
        if (builder.gameEvents != null) {
            builder.gameEvents.onLoadEvents(eventsJson);
        }
    }

    @Override
    public void onReadArchive(String id, String archive) {
        if (builder.gameEvents != null) {
            builder.gameEvents.onReadArchive(id, archive);
        }
    }

    @Override
    public void onWriteArchive(String id, String archive, Boolean isSuccess) {
        if (builder.gameEvents != null) {
            builder.gameEvents.onWriteArchive(id, archive, isSuccess);
        }
    }

    @Override
    public void onUnreadHelperMessageCount(int unreadHelperMessageCount) {
        if (builder.helperCallback != null) {
            builder.helperCallback.onUnreadHelperMessageCount(unreadHelperMessageCount);
        }
    }

    // ---- the debug hub's buttons ----

    /** The debug hub's sign-in buttons: type 1 logs in, 2 logs out. */
    @Override
    public void auth(String id, int type) {
        if (games == null) {
            return;
        }
        // Only playgames is mapped to the Play Games constant; other ids pass as given. Any type
        // other than 1, not only 2, logs out.
        String platform = "playgames".equals(id) ? AuthPlatforms.LOGIN_PLATFORM_PLAY_GAMES : id;
        if (type == 1) {
            games.login(platform, this);
        } else {
            games.logout(platform);
        }
    }

    /** The debug hub's Firebase buttons: 1 signs in with the channel picked, 2 signs out, 3 unlinks the channel. */
    @Override
    public void firebaseAuth(String id, int type) {
        // Returns quietly when the games part or its Firebase auth is missing.
        FBAuth firebase = games == null ? null : games.getFirebase();
        if (firebase == null) {
            return;
        }
        // PlayGames maps to the Play Games constant. Any other id is lower-cased with the root
        // locale, so Google becomes google.
        String platform = "PlayGames".equals(id) ? AuthPlatforms.LOGIN_PLATFORM_PLAY_GAMES : id.toLowerCase(Locale.ROOT);
        // Types 2 and 3 act on the current Firebase user, and the unlink outcome is only logged.
        // Any other type signs in: one fixed id goes to firebase.login, which keeps a signed-in
        // user or signs in anonymously, and every other id goes to games.signInWithToken.
        if (type == 2) {
            firebase.logout();
        } else if (type == 3) {
            firebase.unlink(platform, (setupJson, ok, providerId) -> ILog.i(TAG, "unlink " + providerId + ":" + ok));
        } else if ("匿名".equals(id)) {
            firebase.login(this);
        } else {
            games.signInWithToken(platform);
        }
    }

    @Override
    public void clearReframeRecord() {
        ReframeUtil.getInstance().clear();
    }

    @Override
    public void pay() {
        if (pay != null) {
            // A debug payment with a random bill id from IvyPay and null for the other two
            // arguments.
            pay.pay(pay.randomBillId(), null, null);
        }
    }

    @Override
    public boolean enterAbVariants(String abInfo) {
        return LocalAB.activateVariant(App.getInstance(), abInfo);
    }

    @Override
    public String getAllAbConfig() {
        return IvyABManager.getInstance().getAllAbConfigs();
    }

    @Override
    public String getActivedAbInfo() {
        return IvyABManager.getInstance().getAbHitResults();
    }

    @Override
    public void onEvent(String name, Bundle bundle) {
        IvyTrack.getInstance().logEvent(name, bundle);
    }

    /**
     * 1 shows an interstitial, 2 a rewarded ad, 3 the banner at the bottom, 4 closes the banner.
     */
    @Override
    public void adTask(int type) {
        // Nothing happens before an ad manager exists. Type 4, and any number other than 1 to 3,
        // closes the banner.
        if (adManager == null) {
            return;
        }
        switch (type) {
            case 1:
                adManager.showAd(AdType.INTERSTITIAL, "debug", "debug", null);
                break;
            case 2:
                adManager.showAd(AdType.REWARDED, "debug", "debug", null);
                break;
            case 3:
                adManager.showBannerAd(Gravity.BOTTOM, "debug", "debug", null);
                break;
            default:
                adManager.closeBannerAd("debug");
                break;
        }
    }
}
