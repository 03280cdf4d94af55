/*
 * Static entry points the game calls, each routed to a part IvySdk holds (games, Play Games, cloud
 * archive, payment, customer service, ads) or to a singleton such as IvyTrack. Most void calls are
 * wrapped in a Runnable with a numeric kind and handed to post, which runs it at once on the main
 * thread or queues it on the main handler, and whose run reaches a package-private run…Task method
 * here. Those reach the part through with(), which warns and drops the call when it is null.
 * Queries and some calls run on the caller's thread; queries return false, "{}" or 0 for a missing
 * part.
 */
package com.android.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import com.alibaba.fastjson.JSON;
import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.ad.AdType;
import com.norvomex.base.ad.IAdManager;
import com.norvomex.base.games.archive.IArchiveResult;
import com.norvomex.base.games.archive.IIArchive;
import com.norvomex.base.games.auth.AuthPlatforms;
import com.norvomex.base.games.auth.IAuthResponse;
import com.norvomex.base.games.auth.IFirebaseUnlink;
import com.norvomex.base.games.auth.IPlayGameAuth;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.notification.NotificationReminderScheduler;
import com.norvomex.base.notification.NotificationTask;
import com.norvomex.base.notification.NotificationTaskManager;
import com.norvomex.base.util.IToast;
import com.norvomex.base.util.InsetsHelper;
import com.norvomex.base.util.ScreenLayoutController;
import com.norvomex.base.util.ShortcutUtil;
import com.norvomex.base.util.Util;
import com.norvomex.base.util.VibrationUtil;
import com.norvomex.core.Builder;
import com.norvomex.core.IvySdk;
import com.norvomex.core.ab.IvyABManager;
import com.norvomex.core.ab.LocalAB;
import com.norvomex.core.helper.IvyHelper;
import com.norvomex.core.payment.IvyPay;
import com.norvomex.core.trajectory.TrajectoryManager;
import com.norvomex.games.IvyGames;
import com.norvomex.remote.IvyRemoteConfig;
import com.norvomex.track.IvyTrack;

/**
 * What the game calls. A call from another thread (a game engine's) is posted to the main thread. A call whose part
 * is not set up (before the start, or a part the config does not name) is dropped with a warning.
 */
public class AndroidSdk {
    private static final String TAG = "AndroidSdk";
    /**
     * Built once on the main looper at class load; post queues onto it, so tasks from other
     * threads run on the main thread in the order they were posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * IvySdk.init runs only on the main thread: from any other thread the call becomes
     * SdkPairRunnable kind 15, whose run calls initWithBuilder again on the UI thread, where this
     * check passes.
     */
    public static void initWithBuilder(Activity activity, Builder builder) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new SdkPairRunnable(activity, builder, 15));
            return;
        }
        IvySdk.getInstance().init(activity, builder);
    }

    /** Unlinks a platform (or a provider id, "password" for email) from the Firebase user; the outcome reaches the callback. */
    public static void unlinkFirebase(String providerId, IFirebaseUnlink callback) {
        // Same re-entry as initWithBuilder: kind 14 makes SdkPairRunnable call unlinkFirebase
        // again on the main thread, with the string first and the callback second.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new SdkPairRunnable(providerId, callback, 14));
            return;
        }
        // Two null checks: no games part warns "games is not set up", a games part without
        // Firebase warns "firebase is not set up"; in both cases the callback gets no reply here.
        games(games -> with(games.getFirebase(), "firebase", firebase -> firebase.unlink(providerId, callback)));
    }

    /**
     * On the main thread the task runs before post returns; elsewhere it is queued and post
     * returns at once. Example: logEvent from an engine thread returns before the event reaches
     * IvyTrack.
     */
    private static void post(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            // Posting from a thread that has no looper works too, since mainHandler is bound to
            // the main looper rather than to the caller's.
            mainHandler.post(task);
        }
    }

    /**
     * Shared null guard for every part. Example: with IvySdk.getPay() null, shippingGoods logs
     * "payment is not set up" under TAG and the token is dropped, with no retry.
     */
    private static <T> void with(T part, String name, Consumer<T> call) {
        if (part == null) {
            ILog.w(TAG, name + " is not set up");
        } else {
            call.accept(part);
        }
    }

    private static void games(Consumer<IvyGames> call) {
        // Every games-level call funnels through here, so its warning reads "games is not set up".
        with(IvySdk.getInstance().getGames(), "games", call);
    }

    private static void playGames(Consumer<IPlayGameAuth> call) {
        // games is checked first so that a missing games part does not throw; the warning then
        // names "play games" even though it is games that is absent.
        IvyGames games = IvySdk.getInstance().getGames();
        with(games != null ? games.getPlayGames() : null, "play games", call);
    }

    private static void archive(Consumer<IIArchive> call) {
        // The cloud archive hangs off the games part, so the same two-level check applies, with
        // the warning naming "cloud archive".
        IvyGames games = IvySdk.getInstance().getGames();
        with(games != null ? games.getArchive() : null, "cloud archive", call);
    }

    /**
     * Overloads the public pay methods by arity; inside the lambdas the parameter named pay is the
     * IvyPay part, so pay.pay(…) is IvyPay's method.
     */
    private static void pay(Consumer<IvyPay> call) {
        with(IvySdk.getInstance().getPay(), "payment", call);
    }

    private static void helper(Consumer<IvyHelper> call) {
        with(IvySdk.getInstance().getHelper(), "customer service", call);
    }

    private static void ads(Consumer<IAdManager> call) {
        with(IvySdk.getInstance().getAdManager(), "ads", call);
    }

    // ---- lifecycle the host forwards ----

    public static void onResume(Activity activity) {
        // Not posted and not guarded: the activity goes straight to IvySdk. onPause and onDestroy
        // below reach only the ad manager.
        IvySdk.getInstance().onResume(activity);
    }

    public static void onPause() {
        // Only the ad manager's pause; games, payment and helper parts get no pause call from
        // here.
        ads(IAdManager::onPause);
    }

    public static void onDestroy() {
        ads(IAdManager::onDestroy);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of activities the sign-in parts start return through here; the host forwards
        // them from its own onActivityResult.
        games(games -> games.onActivityResult(requestCode, resultCode, data));
    }

    // ---- sign-in (AuthPlatforms order) ----

    public static void loginFirebase(IAuthResponse response) {
        // The four logins differ only in the number, 0 to 3, which matches the suffixes of
        // runAuthTask0 to runAuthTask3 below: Firebase, Facebook, Google, Play Games.
        post(new AuthResponseRunnable(response, 0));
    }

    public static void loginFacebook(IAuthResponse response) {
        post(new AuthResponseRunnable(response, 1));
    }

    public static void loginGoogle(IAuthResponse response) {
        post(new AuthResponseRunnable(response, 2));
    }

    public static void loginPlayGames(IAuthResponse response) {
        post(new AuthResponseRunnable(response, 3));
    }

    static void runAuthTask0(IAuthResponse response) {
        // Each runAuthTask goes through games(), so a login before the start, or with no games
        // part, warns and the response is never called here.
        games(games -> games.login(AuthPlatforms.LOGIN_PLATFORM_FIREBASE, response));
    }

    static void runAuthTask1(IAuthResponse response) {
        games(games -> games.login(AuthPlatforms.LOGIN_PLATFORM_FACEBOOK, response));
    }

    static void runAuthTask2(IAuthResponse response) {
        games(games -> games.login(AuthPlatforms.LOGIN_PLATFORM_GOOGLE, response));
    }

    static void runAuthTask3(IAuthResponse response) {
        games(games -> games.login(AuthPlatforms.LOGIN_PLATFORM_PLAY_GAMES, response));
    }

    public static void logout(String platform) {
        // Every SdkActionRunnable in this class gets its own kind, 0 to 18, and the string is its
        // one argument.
        post(new SdkActionRunnable(platform, 16));
    }

    static void runStringTask16(String platform) {
        // logout is posted while isLogin reads state at once, so a check right after an off-thread
        // logout can still see the old state.
        games(games -> games.logout(platform));
    }

    /** Signs in on Firebase with the token of the provider's sign-in. */
    public static void signInFirebaseWithToken(String provider) {
        post(new SdkActionRunnable(provider, 17));
    }

    static void runStringTask17(String provider) {
        games(games -> games.signInWithToken(provider));
    }

    /**
     * Read on the caller's thread, not posted; false both when not logged in and when there is no
     * games part.
     */
    public static boolean isLogin(String platform) {
        IvyGames games = IvySdk.getInstance().getGames();
        return games != null && games.isLogin(platform);
    }

    public static String getUserInfo(String platform) {
        IvyGames games = IvySdk.getInstance().getGames();
        // "{}" is returned when there is no games part, the same default that getGoodsInfo uses.
        return games != null ? games.getUserInfo(platform) : "{}";
    }

    // ---- Play Games: achievements, leaderboards, events, saved games ----

    public static void unlockAchievement(String achievementId) {
        post(new SdkActionRunnable(achievementId, 0));
    }

    static void runStringTask0(String achievementId) {
        playGames(playGames -> playGames.unlockAchievement(achievementId));
    }

    public static void increaseAchievement(String achievementId, int steps) {
        // runIntStringTask1 below takes steps before the id, the reverse of this signature.
        post(new SdkStringIntRunnable(achievementId, steps, 1));
    }

    static void runIntStringTask1(int steps, String achievementId) {
        playGames(playGames -> playGames.increaseAchievement(achievementId, steps));
    }

    public static void showLeaderboard(String leaderboardId) {
        post(new SdkActionRunnable(leaderboardId, 1));
    }

    static void runStringTask1(String leaderboardId) {
        playGames(playGames -> playGames.showLeaderboard(leaderboardId));
    }

    public static void updateLeaderboard(String leaderboardId, long score) {
        // The score is a long, so it travels in its own SdkScoreRunnable rather than in the
        // int-carrying SdkStringIntRunnable.
        post(new SdkScoreRunnable(leaderboardId, score));
    }

    static void runScoreTask(long score, String leaderboardId) {
        playGames(playGames -> playGames.updateLeaderboard(leaderboardId, score));
    }

    public static void submitEvent(String eventId, int steps) {
        post(new SdkStringIntRunnable(eventId, steps, 0));
    }

    static void runIntStringTask0(int steps, String eventId) {
        playGames(playGames -> playGames.submitEvent(eventId, steps));
    }

    /** The event's count reaches the host's IPlayGameEvents.onLoadEvents. */
    public static void loadEvent(String eventId) {
        post(new SdkActionRunnable(eventId, 2));
    }

    static void runStringTask2(String eventId) {
        playGames(playGames -> playGames.loadEvent(eventId));
    }

    /** The saved game's content reaches the host's IPlayGameEvents.onReadArchive. */
    public static void readSavedGame(String name) {
        post(new SdkActionRunnable(name, 3));
    }

    static void runStringTask3(String name) {
        playGames(playGames -> playGames.read(name));
    }

    /** The outcome reaches the host's IPlayGameEvents.onWriteArchive with the id. */
    public static void saveGame(String name, String id, String data) {
        // Kinds 0 to 3 of SdkTripleCallRunnable are used by showInterstitial, showRewarded,
        // saveGame and logEvent.
        post(new SdkTripleCallRunnable(name, id, data, 2));
    }

    static void runTripleStringTask2(String name, String id, String data) {
        playGames(playGames -> playGames.save(name, id, data));
    }

    // ---- cloud archive (IArchive's order); results reach the callback ----

    public static void queryArchive(String configJson, String paramName, IArchiveResult callback) {
        // ArchiveResultRunnable takes the kind and callback before the two strings, while
        // runArchiveTask0 to 3 receive the callback last. Kinds 0 to 3 are query, snapshot, read
        // and delete.
        post(new ArchiveResultRunnable(0, callback, configJson, paramName));
    }

    static void runArchiveTask0(String configJson, String paramName, IArchiveResult callback) {
        archive(archive -> archive.query(configJson, paramName, callback));
    }

    public static void snapshotArchive(String configJson, String paramName, IArchiveResult callback) {
        post(new ArchiveResultRunnable(1, callback, configJson, paramName));
    }

    static void runArchiveTask1(String configJson, String paramName, IArchiveResult callback) {
        archive(archive -> archive.snapshot(configJson, paramName, callback));
    }

    public static void readArchive(String configJson, String paramName, IArchiveResult callback) {
        post(new ArchiveResultRunnable(2, callback, configJson, paramName));
    }

    static void runArchiveTask2(String configJson, String paramName, IArchiveResult callback) {
        archive(archive -> archive.read(configJson, paramName, callback));
    }

    public static void deleteArchive(String configJson, String paramName, IArchiveResult callback) {
        post(new ArchiveResultRunnable(3, callback, configJson, paramName));
    }

    static void runArchiveTask3(String configJson, String paramName, IArchiveResult callback) {
        archive(archive -> archive.delete(configJson, paramName, callback));
    }

    public static void updateArchive(String configJson, String data, String metadata, IArchiveResult callback) {
        // Update, set and merge also carry data and metadata, so they use SdkArchiveRunnable with
        // kinds 0 to 2.
        post(new SdkArchiveRunnable(0, callback, configJson, data, metadata));
    }

    static void runArchiveQuadTask0(String configJson, String data, String metadata, IArchiveResult callback) {
        archive(archive -> archive.update(configJson, data, metadata, callback));
    }

    public static void setArchive(String configJson, String data, String metadata, IArchiveResult callback) {
        post(new SdkArchiveRunnable(1, callback, configJson, data, metadata));
    }

    static void runArchiveQuadTask1(String configJson, String data, String metadata, IArchiveResult callback) {
        archive(archive -> archive.set(configJson, data, metadata, callback));
    }

    public static void mergeArchive(String configJson, String data, String metadata, IArchiveResult callback) {
        post(new SdkArchiveRunnable(2, callback, configJson, data, metadata));
    }

    static void runArchiveQuadTask2(String configJson, String data, String metadata, IArchiveResult callback) {
        archive(archive -> archive.merge(configJson, data, metadata, callback));
    }

    // ---- payment ----

    /** The result reaches the host's IPurchaseResult.payResult; the bill id names the product in the payment config. */
    public static void pay(int billId, String payload) {
        post(new SdkCallRunnable(null, payload, billId));
    }

    static void runCountTask0(int billId, String productId, String payload) {
        // Both pay overloads end in runCountTask2's IvyPay.pay call; runCountTask0 only forwards
        // its three arguments there.
        runCountTask2(billId, productId, payload);
    }

    public static void pay(int billId, String productId, String payload) {
        // Kind 2 of SdkCallRunnable; uploadTrajectory uses kind 1 of the same class.
        post(new SdkCallRunnable(billId, 2, productId, payload));
    }

    static void runCountTask2(int billId, String productId, String payload) {
        pay(pay -> pay.pay(billId, productId, payload));
    }

    public static void shippingGoods(String purchaseToken) {
        post(new SdkActionRunnable(purchaseToken, 4));
    }

    static void runStringTask4(String purchaseToken) {
        pay(pay -> pay.shippingGoods(purchaseToken));
    }

    public static String getGoodsInfo(int billId) {
        IvyPay pay = IvySdk.getInstance().getPay();
        // Runs on the caller's thread; "{}" when there is no payment part.
        return pay != null ? pay.getGoodsInfo(billId) : "{}";
    }

    /** Adds count repeats of a payment event to those the start's IvyPayEvent logs. */
    public static void updatePayEvent(String eventName, int count) {
        // Not posted: runs on the caller's thread, and the payment-event part is looked up and
        // guarded with with() directly.
        with(IvySdk.getInstance().getPayEvent(), "payment events", payEvent -> payEvent.update(eventName, count));
    }

    // ---- customer service ----

    public static void showHelper(String params, String userId, String email, String name) {
        // showHelper and appsflyerInviteUser share SdkQuadStringRunnable as kinds 0 and 1.
        post(new SdkQuadStringRunnable(0, params, userId, email, name));
    }

    static void runQuadStringTask0(String params, String userId, String email, String name) {
        helper(helper -> helper.showHelper(params, userId, email, name));
    }

    public static void showHelperSingleFAQ(String faqId, int mode) {
        // Kind 2 of SdkStringIntRunnable; submitEvent and increaseAchievement use kinds 0 and 1.
        post(new SdkStringIntRunnable(faqId, mode, 2));
    }

    static void runIntStringTask2(int mode, String faqId) {
        helper(helper -> helper.showHelperSingleFAQ(faqId, mode));
    }

    public static void updateHelperLanguage(String language) {
        post(new SdkActionRunnable(language, 5));
    }

    static void runStringTask5(String language) {
        helper(helper -> helper.updateHelperLanguage(language));
    }

    /** While listening, each unread count reaches the Builder's IHelperCallback. */
    public static void listenHelperUnreadMessageCount(boolean listenToNotify) {
        // Not posted, unlike showHelper and the other helper commands; runs on the caller's
        // thread.
        helper(helper -> helper.listenHelperUnreadMessageCount(listenToNotify));
    }

    public static boolean hasNewHelperMessage() {
        IvyHelper helper = IvySdk.getInstance().getHelper();
        // false when there is no helper part, the same as no new message.
        return helper != null && helper.hasNewHelperMessage();
    }

    // ---- ads ----

    public static void showInterstitial(String place, String placeType, String placeExt) {
        post(new SdkTripleCallRunnable(place, placeType, placeExt, 0));
    }

    static void runTripleStringTask0(String place, String placeType, String placeExt) {
        // Interstitial and rewarded share showAd and differ only in AdType.
        ads(ads -> ads.showAd(AdType.INTERSTITIAL, place, placeType, placeExt));
    }

    public static void showRewarded(String place, String placeType, String placeExt) {
        post(new SdkTripleCallRunnable(place, placeType, placeExt, 1));
    }

    static void runTripleStringTask1(String place, String placeType, String placeExt) {
        ads(ads -> ads.showAd(AdType.REWARDED, place, placeType, placeExt));
    }

    /** Position 3 is the top of the screen, any other the bottom. */
    public static void showBanner(int position, String place, String placeType, String placeExt) {
        post(new SdkIntTripleStringRunnable(position, place, placeType, placeExt));
    }

    static void runCodeTask(int position, String place, String placeType, String placeExt) {
        // The position is passed unchanged to showBannerAd.
        ads(ads -> ads.showBannerAd(position, place, placeType, placeExt));
    }

    public static void closeBanner(String place) {
        post(new SdkActionRunnable(place, 6));
    }

    static void runStringTask6(String place) {
        ads(ads -> ads.closeBannerAd(place));
    }

    public static boolean isAdReady(AdType type) {
        IAdManager ads = IvySdk.getInstance().getAdManager();
        // Runs on the caller's thread; false when there is no ad manager.
        return ads != null && ads.isAvailable(type);
    }

    public static float getAdPrice(AdType type) {
        IAdManager ads = IvySdk.getInstance().getAdManager();
        // 0f when there is no ad manager, which can't be told apart from a zero price.
        return ads != null ? ads.getPrice(type) : 0f;
    }

    // ---- tracking, user id, A/B, remote config ----

    public static void logEvent(String event, String type, String src) {
        post(new SdkTripleCallRunnable(event, type, src, 3));
    }

    static void runTripleStringTask3(String event, String type, String src) {
        // Straight to the IvyTrack singleton, without with(), so no "not set up" warning applies
        // to tracking.
        IvyTrack.getInstance().logEvent(event, type, src);
    }

    public static void appsflyerInviteUser(String inviterId, String inviteeId, String inviteChannel, String inviteParams) {
        post(new SdkQuadStringRunnable(1, inviterId, inviteeId, inviteChannel, inviteParams));
    }

    static void runQuadStringTask1(String inviterId, String inviteeId, String inviteChannel, String inviteParams) {
        IvyTrack.getInstance().appsflyerInviteUser(inviterId, inviteeId, inviteChannel, inviteParams);
    }

    /** The user id the SDK reports (Util.userId), in place of the AppsFlyer or role id. */
    public static void setCustomUserId(String userId) {
        post(new SdkActionRunnable(userId, 7));
    }

    static void runStringTask7(String userId) {
        // Stored under the key "_custom_user_id_" in LocalStorage; nothing else in this class
        // reads it back.
        LocalStorage.Instance.encodeString("_custom_user_id_", userId);
    }

    /** Forces the local A/B variants with these codes. */
    public static void enterAbVariants(String codes) {
        post(new SdkActionRunnable(codes, 8));
    }

    static void runStringTask8(String codes) {
        // The application from App.getInstance is the context, not the host activity.
        LocalAB.activateVariant(App.getInstance(), codes);
    }

    public static void loadUserInfo(Consumer<String> consumer) {
        // Not posted; the consumer is handed to IvySdk as is.
        IvySdk.getInstance().loadUserInfo(consumer);
    }

    public static String getRemoteConfigString(String key) {
        // The remote-config and A/B getters run on the caller's thread and go straight to their
        // singletons, with no null guard.
        return IvyRemoteConfig.getInstance().getString(key);
    }

    public static int getRemoteConfigInt(String key) {
        return IvyRemoteConfig.getInstance().getInt(key);
    }

    public static long getRemoteConfigLong(String key) {
        return IvyRemoteConfig.getInstance().getLong(key);
    }

    public static double getRemoteConfigDouble(String key) {
        return IvyRemoteConfig.getInstance().getDouble(key);
    }

    public static boolean getRemoteConfigBoolean(String key) {
        return IvyRemoteConfig.getInstance().getBoolean(key);
    }

    public static String getAbConfigString(String key, String defaultValue) {
        // The default is passed through; IvyABManager decides when it is used.
        return IvyABManager.getInstance().getAbConfigString(key, defaultValue);
    }

    public static int getAbConfigInt(String key, int defaultValue) {
        return IvyABManager.getInstance().getAbConfigInt(key, defaultValue);
    }

    public static long getAbConfigLong(String key, long defaultValue) {
        return IvyABManager.getInstance().getAbConfigLong(key, defaultValue);
    }

    public static double getAbConfigDouble(String key, double defaultValue) {
        return IvyABManager.getInstance().getAbConfigDouble(key, defaultValue);
    }

    public static boolean getAbConfigBoolean(String key, boolean defaultValue) {
        return IvyABManager.getInstance().getAbConfigBoolean(key, defaultValue);
    }

    // ---- trajectory ----

    public static void uploadTrajectory(int level, String categoryId, String data) {
        // Kind 1 of SdkCallRunnable, with the level in the int slot.
        post(new SdkCallRunnable(level, 1, categoryId, data));
    }

    static void runCountTask1(int level, String categoryId, String data) {
        TrajectoryManager.getInstance().uploadTrajectory(level, categoryId, data);
    }

    /** Comma-separated levels whose trajectories are not uploaded. */
    public static void updateBlockTrajectoryLevels(String levels) {
        post(new SdkActionRunnable(levels, 9));
    }

    static void runStringTask9(String levels) {
        TrajectoryManager.getInstance().updateBlockTrajectoryLevels(levels);
    }

    // ---- local notifications ----

    /** A NotificationTask as JSON: {"tag","title","subtitle","bigText","pushTime","interval","repeat","action",…}. */
    public static void addLocalNotification(String taskJson) {
        post(new SdkActionRunnable(taskJson, 10));
    }

    /** The reminders (alarm, periodic work, job) check the tasks from then on. */
    static void runStringTask10(String taskJson) {
        // fastjson fills a NotificationTask from the JSON fields; the task is added before
        // startReminder runs, and startReminder runs on every add.
        NotificationTask task = JSON.parseObject(taskJson, NotificationTask.class);
        task.nextTime = task.pushTime;  // the task starts at its pushTime, as the full constructor sets it
        NotificationTaskManager.getInstance().addTask(App.getInstance(), task, false);
        NotificationReminderScheduler.startReminder(App.getInstance());
    }

    public static void removeLocalNotification(String tag) {
        post(new SdkActionRunnable(tag, 11));
    }

    static void runStringTask11(String tag) {
        // Removal only drops the task by tag; the reminder started by addLocalNotification is not
        // stopped here.
        NotificationTaskManager.getInstance().removeTask(App.getInstance(), tag, false);
    }

    // ---- screen, shortcuts, vibration, small helpers ----

    public static void configureScreen(boolean hideStatusBar, boolean hideNavigationBar, boolean autoReduceBottomInset) {
        // Not posted: uses whatever activity ActivityUtil holds at the time of the call, on the
        // caller's thread.
        ScreenLayoutController.configureScreen(ActivityUtil.getInstance().getActivity(), hideStatusBar, hideNavigationBar, autoReduceBottomInset);
    }

    public static void observeInsets(InsetsHelper.OnInsetsCallback callback) {
        InsetsHelper.observeInsets(ActivityUtil.getInstance().getActivity(), callback);
    }

    public static void addShortcut(String id, String shortLabel, String longLabel, String iconAsset) {
        // addShortcut runs on the caller's thread, while deleteShortcut is posted.
        ShortcutUtil.addShortcut(id, shortLabel, longLabel, iconAsset);
    }

    public static void deleteShortcut(String id) {
        post(new SdkActionRunnable(id, 12));
    }

    static void runStringTask12(String id) {
        ShortcutUtil.deleteShortcut(id);
    }

    /** The host passes the "shortcut_id" extra of a launch from a shortcut; getShortcutAction reads it once. */
    public static void setShortcutAction(String action) {
        // Set is posted but getShortcutAction is not: from an engine thread, a get right after a
        // set can run before the queued set and see the old value.
        post(new SdkActionRunnable(action, 18));
    }

    static void runStringTask18(String action) {
        ShortcutUtil.setShortcutAction(action);
    }

    public static String getShortcutAction() {
        return ShortcutUtil.getShortcutAction();
    }

    public static void vibrate(long duration, int amplitude) {
        // The vibration calls run on the caller's thread with the application context.
        VibrationUtil.getInstance().vibrateOnce(App.getInstance(), duration, amplitude);
    }

    public static void vibrateWaveform(long[] pattern, int[] amplitude, int repeat) {
        // pattern, amplitude and repeat go to VibrationUtil unchanged.
        VibrationUtil.getInstance().vibrateWaveform(App.getInstance(), pattern, amplitude, repeat);
    }

    public static void cancelVibrate() {
        VibrationUtil.getInstance().cancel();
    }

    public static void copyText(String text) {
        post(new SdkActionRunnable(text, 13));
    }

    static void runStringTask13(String text) {
        Util.copyTxt(text);
    }

    public static void toast(String message) {
        // toast uses kind 14 of SdkActionRunnable; kind 14 of SdkPairRunnable is unlinkFirebase, a
        // different class.
        post(new SdkActionRunnable(message, 14));
    }

    static void runStringTask14(String message) {
        IToast.toastAnyway(message);
    }

    public static void openFacebookPage(String pageId) {
        post(new SdkActionRunnable(pageId, 15));
    }

    static void runStringTask15(String pageId) {
        Util.openFacebookPage(pageId);
    }
}
