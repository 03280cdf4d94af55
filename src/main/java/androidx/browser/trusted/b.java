/*
 * Creates a default-importance notification channel and points a notification builder at a channel
 * id; the same id must go to both for the notification to use that channel.
 */
package androidx.browser.trusted;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class b {
    public static NotificationChannel c(String id, String humanName) {
        return new NotificationChannel(id, humanName, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void d(Notification.Builder builder, String id) {
        builder.setChannelId(id);
    }
}
