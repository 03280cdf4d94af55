package androidx.browser.trusted;

import android.app.Notification;
import android.app.NotificationChannel;

public final class b {
    /**
     * Importance 3 is IMPORTANCE_DEFAULT: the notification makes sound but does not pop up.
     */
    public static NotificationChannel c(String id, String humanName) {
        return new NotificationChannel(id, humanName, 3);
    }

    public static void d(Notification.Builder builder, String id) {
        builder.setChannelId(id);
    }
}
