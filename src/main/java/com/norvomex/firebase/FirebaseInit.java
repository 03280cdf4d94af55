/*
 * Sets up Firebase for the process. initApp creates the default FirebaseApp if none exists, logs a
 * test event and hands the remaining work to a pool thread. That thread enables Crashlytics,
 * grants four consent types, turns on analytics, then enables messaging and requests the push
 * token, which is saved to local storage when it arrives. The shared isInitialized flag is set
 * only at the end of that background work, so isReady stays false until then and calls to initApp
 * before that point pass the guard.
 */
package com.norvomex.firebase;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;

import java.util.List;
import java.util.concurrent.Executor;

public class FirebaseInit {
    /**
     * Volatile so the write made on the pool thread is seen by isReady and initApp callers on
     * other threads.
     */
    private static volatile boolean isInitialized = false;

    public static void enableBackgroundServices(Application app) { initBackgroundServices(app); }

    public static void storePushToken(Task<String> task) { onPushTokenComplete(task); }

    public static void initApp() {
        if (isInitialized) return;
        try {
            Application app = App.getInstance();
            List<FirebaseApp> firebaseApps = FirebaseApp.getApps(app);
            // An app may already be there (Firebase's own start makes it): the set-up below
            // still runs.
            if (firebaseApps.isEmpty()) {
                FirebaseApp.initializeApp(app);
                ILog.d("firebase", "firebase called initialize");
            }

            TestManager.getInstance().addEvent("Firebase", "初始化成功", EventState.NORMAL, "");
            // The service set-up runs off the calling thread, so initApp returns before
            // Crashlytics, analytics or messaging are enabled.
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            executor.execute(() -> enableBackgroundServices(app));
        } catch(Exception e) {
            ILog.e("firebase", "firebase app call init err:" + e.getMessage());
            TestManager.getInstance().addEvent("Firebase", "初始化失败!,检查原因", EventState.ERROR, e.getMessage());
            e.printStackTrace();
        }
    }

    public static boolean isReady() { return isInitialized; }

    // --- Private Helpers ---
    private static void onPushTokenComplete(Task<String> task) {
        // A failed task or null result stores nothing and leaves any earlier token as it was.
        if (task.isSuccessful() && task.getResult() != null) {
            String token = task.getResult();
            ILog.d("firebase", "FCM 激活成功，当前有效 fb_push_token: " + token);

            LocalStorage.Instance.checkInit();
            // An empty token is skipped, so it never replaces a stored one.
            if (!TextUtils.isEmpty(token)) LocalStorage.Instance.encodeString("fb_push_token", token);
        }
    }

    private static void initBackgroundServices(Context context) {
        try {
            // Crashlytics problems are caught as Throwable, so analytics and messaging still run
            // after them.
            try {
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
                TestManager.getInstance().addEvent("Firebase", "Crashlytics初始化成功", EventState.NORMAL, "");
            } catch (Throwable e) {
                TestManager.getInstance().addEvent("Firebase", "Crashlytics初始化失败", EventState.ERROR, e.getMessage());
                ILog.e("firebase", "Crashlytics critical error (Build ID missing etc.), skipped: " + e.getMessage());
            }

            // All four consent types get the same GRANTED value; no user choice is read here.
            ConsentStatus status = ConsentStatus.GRANTED;
            java.util.Map<ConsentType, ConsentStatus> consentSettings = new java.util.EnumMap<>(ConsentType.class);
            consentSettings.put(ConsentType.ANALYTICS_STORAGE, status);
            consentSettings.put(ConsentType.AD_STORAGE, status);
            consentSettings.put(ConsentType.AD_USER_DATA, status);
            consentSettings.put(ConsentType.AD_PERSONALIZATION, status);

            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            analytics.setConsent(consentSettings);
            analytics.setAnalyticsCollectionEnabled(true);
            TestManager.getInstance().addEvent("Firebase", "analytics初始化成功", EventState.NORMAL, "");

            // Messaging problems are caught too, so isInitialized is still set when only this step
            // fails.
            try {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                // The token comes back asynchronously; its listener may run after isInitialized is
                // already true.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            FirebaseInit.storePushToken(task);
                        });
                TestManager.getInstance().addEvent("Firebase", "messaging初始化成功", EventState.NORMAL, "");
            } catch (Throwable e) {
                TestManager.getInstance().addEvent("Firebase", "messaging初始化失败", EventState.ERROR, e.getMessage());
                ILog.e("firebase", "激活 FCM 异常: " + e.getMessage());
            }

            isInitialized = true;
            ILog.d("firebase", "firebase integration completely enabled in background thread.");

        } catch (Exception e) {
            ILog.e("firebase", "firebase bg enable error: " + e.getMessage());
            TestManager.getInstance().addEvent("Firebase", "模块初始化失败", EventState.ERROR, e.getMessage());
        }
    }
}
