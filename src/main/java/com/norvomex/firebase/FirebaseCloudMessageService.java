/*
 * Persists each incoming push data payload and routes its notification part. onMessageReceived
 * first stores the data map as JSON in the "fcm_push_data" preferences under a fresh UUID and
 * appends that UUID to the comma-separated "push_ids" entry. Then, only when the message carries a
 * notification, it shows the notification directly if the app process is in the foreground, or
 * starts the reminder scheduler otherwise. onNewToken saves each non-empty token to LocalStorage.
 */
package com.norvomex.firebase;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.notification.NotificationReminderScheduler;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class FirebaseCloudMessageService extends FirebaseMessagingService {

    private void handleDataPayload(Map<String, String> data) {
        try {
            ILog.d("FCM", "received message payload:" + data);
        } catch (Exception e) {
        }
        // Null or empty maps are not stored, so notification-only messages leave the preferences
        // untouched.
        if (data != null && data.size() > 0) {
            try {
                // A random UUID key keeps payloads from overwriting one another, even when their
                // contents are identical.
                String messageId = UUID.randomUUID().toString();
                String jsonStr = new JSONObject(data).toString();
                SharedPreferences prefs = this.getApplication().getSharedPreferences("fcm_push_data", Context.MODE_PRIVATE);
                prefs.edit().putString(messageId, jsonStr).apply();

                // append message id to the stored id list
                String ids = prefs.getString("push_ids", "");
                // The separator is always prepended, so from an empty list the first append yields
                // ",<id>" and the second ",<id1>,<id2>".
                prefs.edit().putString("push_ids", ids + "," + messageId).apply();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        ILog.d("FCM", "received message");

        Map<String, String> data = remoteMessage.getData();
        handleDataPayload(data);

        // The data payload was stored before this check, so it is kept whether or not a
        // notification is shown.
        if (remoteMessage.getNotification() != null) {
            if (isAppInForeground()) {
                String title = remoteMessage.getNotification().getTitle();
                String text = remoteMessage.getNotification().getBody();
                NotificationHelper.show(getApplicationContext(), title, text, data);
            } else {
                NotificationReminderScheduler.startReminder(App.getInstance());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns true only when a running process named exactly like the package has foreground
     * importance; a null process list or any exception yields false, which sends the message to
     * the reminder path.
     */
    private boolean isAppInForeground() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            if (runningAppProcesses == null) {
                return false;
            }
            final String packageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            ILog.d("firebase", "fb_push_token:" + token);
            if (!TextUtils.isEmpty(token)) {
                App.setInstance(this.getApplication());
                LocalStorage.Instance.checkInit();
                if (!TextUtils.isEmpty(token)) {
                    // put the token into local storage
                    LocalStorage.Instance.encodeString("fb_push_token", token);
                }
            }
        } catch (Exception e) {
        }
    }
}
