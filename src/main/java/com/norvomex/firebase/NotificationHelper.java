/*
 * Builds and posts local notifications from a push payload. show makes sure the channel exists on
 * API 26+, then checks POST_NOTIFICATIONS on API 33+. It then picks a style: an "image" key leads
 * to a download on a background thread and a big-picture notification, a non-empty "bigText" gives
 * expanded text, and otherwise a plain one is shown. Every path builds through baseBuilder, whose
 * tap intent reopens the app with the data as a JSON extra. Every path posts through notify with
 * an id taken from the clock.
 */
package com.norvomex.firebase;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.norvomex.base.util.SystemHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class NotificationHelper {

    private static final String CHANNEL_ID = "push_default";
    private static final String CHANNEL_NAME = "General Notifications";
    /**
     * Applies separately to connecting and to reading, so one slow image host can hold the
     * executor thread for several seconds before the notification goes out.
     */
    private static final int IMAGE_TIMEOUT_MS = 3000;
    private static final String TAG = "FCM";
    /**
     * A single thread runs the image path, so image notifications are built one at a time in
     * arrival order and off the caller's thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private NotificationHelper() {
        /* Do Nothing */
    }

    /**
     * Runs showBigPicture on the caller's thread and skips show's channel and permission steps. On
     * the main thread the network call throws, the exception is caught in downloadImage, and the
     * notification has no picture.
     */
    public static void showImageNotification(
            Context context,
            String title,
            String body,
            Map<String, String> data,
            String imageUrl
    ) {
        showBigPicture(context, title, body, data, imageUrl);
    }

    private static NotificationCompat.Builder baseBuilder(
            Context context,
            String title,
            String body,
            Map<String, String> data
    ) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launcher activity this falls back to a bare ACTION_MAIN, and setPackage below
        // keeps it inside this app.
        if (launchIntent == null) {
            launchIntent = new Intent(Intent.ACTION_MAIN);
        }
        if (data != null) {
            // The whole map travels as one JSON string under "payload"; for example {k=v} becomes
            // the extra {"k":"v"}.
            launchIntent.putExtra("payload", new JSONObject(data).toString());
        }
        launchIntent.setPackage(context.getPackageName());
        // SINGLE_TOP reuses a running top activity instead of stacking a new copy, delivering the
        // intent to it.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Extras don't count when PendingIntents are matched, so the request code comes from the
        // data: notifications with other data keep their own intent, and FLAG_UPDATE_CURRENT only
        // rewrites one with the same data. FLAG_IMMUTABLE is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                data != null ? data.hashCode() : 0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // CHANNEL_ID must already exist on API 26+, which is why ensureChannel runs first.
        // PRIORITY_HIGH only affects devices below API 26, where there are no channels.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.fcm_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * Returns null for a non-200 status, for any exception, or when the stream does not decode,
     * and callers treat null as "no picture".
     */
    private static Bitmap downloadImage(String urlString) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(IMAGE_TIMEOUT_MS);
            connection.setReadTimeout(IMAGE_TIMEOUT_MS);
            connection.setDoInput(true);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return BitmapFactory.decodeStream(connection.getInputStream());
            }
        } catch (Exception exception) {
            Log.w(TAG, "Image download failed", exception);
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including after decodeStream has read the body.
                connection.disconnect();
            }
        }
        return null;
    }

    private static void ensureChannel(Context context) {
        // Channels only exist from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel is built, configured and registered only when the lookup yields null.
            if (SystemHelper.getPushDefaultChannel(manager) == null) {
                NotificationChannel channel = SystemHelper.createGeneralChannel();
                SystemHelper.configureChannel(channel);
                manager.createNotificationChannel(channel);
            }
        }
    }

    private static void notify(Context context, Notification notification) {
        // From API 33, drops the notification silently when the permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The cast keeps the low 32 bits, so ids can be negative, as with 1,700,000,000,123 ms
        // giving -807,049,093. Two posts in the same millisecond share an id, and the later one
        // replaces the earlier.
        NotificationManagerCompat.from(context).notify((int) System.currentTimeMillis(), notification);
    }

    public static void show(
            Context context,
            String title,
            String body,
            Map<String, String> data
    ) {
        // The channel is created before the permission check, so it exists even when posting is
        // skipped.
        ensureChannel(context);

        // This repeats notify's check but returns before any download is queued, and logs the
        // refusal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Notification permission not granted");
            return;
        }

        // "image" wins when both keys are present.
        String imageUrl = data.get("image");
        String bigText = data.get("bigText");

        // Any non-null value takes the download path, even an empty one. An empty URL throws
        // inside downloadImage, and a plain notification is posted.
        if (imageUrl != null) {
            // The lambda captures context and data, so the notification is built and posted later
            // on the executor thread.
            EXECUTOR.execute(() -> showBigPicture(context, title, body, data, imageUrl));
        } else if (!TextUtils.isEmpty(bigText)) {
            showBigText(context, title, body, bigText, data);
        } else {
            showNormal(context, title, body, data);
        }
    }

    private static void showBigPicture(Context context, String title, String body, Map<String, String> data, String imageUrl) {
        Bitmap bitmap = downloadImage(imageUrl);
        NotificationCompat.Builder builder = baseBuilder(context, title, body, data);
        // A failed download still posts the notification, just without the picture style.
        if (bitmap != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }
        notify(context, builder.build());
    }

    private static void showBigText(Context context, String title, String body, String bigText, Map<String, String> data) {
        NotificationCompat.Builder builder = baseBuilder(context, title, body, data)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        notify(context, builder.build());
    }

    /**
     * Title and body only, with no expanded style.
     */
    private static void showNormal(Context context, String title, String body, Map<String, String> data) {
        NotificationCompat.Builder builder = baseBuilder(context, title, body, data);
        notify(context, builder.build());
    }
}
