/*
 * Checks the push service under Robolectric. A data message with notification keys, received while
 * the app runs, is shown as a notification, and each notification's tap intent keeps its own
 * payload. The reach event is logged only at the next start, not when the push arrives. New tokens
 * are stored, but an empty one is not. The service is built with Robolectric.setupService after a
 * first start, and notification permission is granted before any message arrives.
 */
package com.norvomex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.core.StartSupport;
import com.norvomex.remote.RemoteTestSupport;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// J21: push receive and push-reach report
@RunWith(RobolectricTestRunner.class)
public class FirebaseCloudMessageServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aForegroundPushIsShownAndReportedAtTheNextStartAndANewTokenIsStored() throws Exception {
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"first\"}"));
        StartSupport.start("first");
        List<String> events = StartSupport.loggedEvents();
        // Posting notifications needs this runtime permission from API 33 on, so it is granted
        // before the first message.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FirebaseCloudMessageService service = Robolectric.setupService(FirebaseCloudMessageService.class);

        // The gcm.n. keys give the data message a title and body to show; campaign is extra data
        // that the tap intent's payload carries.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("gcm.n.e", "1")
                .addData("gcm.n.title", "Sale").addData("gcm.n.body", "Half price today")
                .addData("campaign", "spring").build());
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", shown.extras.getString(Notification.EXTRA_TEXT));
        // a later push with other data: the first notification still opens with its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("gcm.n.e", "1")
                .addData("gcm.n.title", "News").addData("campaign", "summer").build());
        assertTrue(shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("payload").contains("spring"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four more seconds pass and still no sdk_push_reach event: receiving a push does not
        // report it in the same run.
        assertFalse(events.contains("sdk_push_reach"));

        StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"second\"}");
        // The second start, against a new marker, is what reports the push received during the
        // first run.
        StartSupport.start("second");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(events.contains("sdk_push_reach"));

        service.onNewToken("token-1");
        // an empty token leaves the stored one
        service.onNewToken("");
        // Read back from LocalStorage under fb_push_token; the empty-string default would show if
        // no token had been kept.
        assertEquals("token-1", LocalStorage.Instance.decodeString("fb_push_token", ""));
    }
}
