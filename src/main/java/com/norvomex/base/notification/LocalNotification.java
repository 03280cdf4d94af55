/*
 * Builds and posts a local notification from a NotificationTask, reading its icons and picture
 * from app assets by path. Tapping the notification opens the app's launch activity, carrying the
 * task's action as an extra. Each optional field is applied only when Util.isValidString accepts
 * it. A large icon or big picture that fails to load is logged and skipped, and the notification
 * is still posted. Any other failure is logged and nothing is shown.
 */
package com.norvomex.base.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.norvomex.base.ILog;
import com.norvomex.base.R;
import com.norvomex.base.util.Util;

import java.io.InputStream;
import java.util.Random;

public class LocalNotification {
    private static final String DEFAULT_CHANNEL_ID = "custom_notification";
    private static final String DEFAULT_CHANNEL_NAME = "Custom Notification";

    public static void show(Context context, NotificationTask task) {
        if (context == null || task == null) {
            return;
        }
        try {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O on. Creating the channel on every
            // call does not make duplicates, because re-creating a channel with an existing ID
            // keeps that channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                        DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // This can be null when the package has no launcher activity; the notification is then
            // posted with no tap action.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                // NEW_TASK is needed because the context may not be an activity. SINGLE_TOP
                // delivers the intent to a running top instance instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Util.isValidString(task.action)) {
                    intent.putExtra("notification_action", task.action);
                }
                intent.setPackage(context.getPackageName());
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                            DEFAULT_CHANNEL_ID)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(task.autoCancel)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            if (Util.isValidString(task.title)) {
                notificationBuilder.setContentTitle(task.title);
            }

            if (Util.isValidString(task.subtitle)) {
                notificationBuilder.setContentText(task.subtitle);
            }

            AssetManager assetManager = context.getAssets();
            Bitmap largeIconBitmap = null;
            if (Util.isValidString(task.largeIcon)) {
                try (InputStream in = assetManager.open(task.largeIcon)) {
                    largeIconBitmap = BitmapFactory.decodeStream(in);
                    notificationBuilder.setLargeIcon(largeIconBitmap);
                } catch (Exception e) {
                    ILog.e("notification", "read large icon err:" + e.getMessage());
                }
            }

            // The random id, from 0 to 99, is used both as the notification id and as the request
            // code. Two notifications that draw the same id replace each other; for example, two
            // draws of 42 leave one notification showing the later task.
            int id = new Random().nextInt(100);
            if (intent != null) {
                // Extras are not part of PendingIntent matching: the notification's id is the
                // request code, and FLAG_UPDATE_CURRENT puts this action into a reused one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(pendingIntent);
            }

            // When the task names no small-icon asset, the drawable bundled with the app is used
            // instead.
            if (Util.isValidString(task.smallIcon)) {
                try (InputStream in = assetManager.open(task.smallIcon)) {
                    Bitmap smallIconBitmap = BitmapFactory.decodeStream(in);
                    notificationBuilder.setSmallIcon(IconCompat.createWithBitmap(smallIconBitmap));
                } catch (Exception e) {
                    ILog.e("notification", "read small icon err:" + e.getMessage());
                }
            } else {
                notificationBuilder.setSmallIcon(R.drawable.icon_notification);
            }

            // A big picture takes precedence over big text. The large-icon bitmap, which may still
            // be null, is reused as the large icon of the expanded view.
            if (Util.isValidString(task.bigPicture)) {
                try (InputStream in = assetManager.open(task.bigPicture)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    notificationBuilder.setStyle(
                            new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(largeIconBitmap));
                } catch (Exception e) {
                    ILog.e("notification", "read big picture err:" + e.getMessage());
                }
            } else if (Util.isValidString(task.bigText)) {
                // The subtitle doubles as the summary line of the expanded view and may be null.
                notificationBuilder.setStyle(
                        new NotificationCompat.BigTextStyle().bigText(task.bigText).setSummaryText(task.subtitle));
            }

            notificationManager.notify(id, notificationBuilder.build());
        } catch (Exception e) {
            ILog.e("LocalNotificationUtil", "show notification err:" + e.getMessage());
        }
    }
}
