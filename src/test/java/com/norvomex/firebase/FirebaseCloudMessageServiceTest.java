package com.norvomex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.test.data.Event;
import com.norvomex.core.message.FCMMessager;
import com.norvomex.track.IvyTrack;
import com.norvomex.track.IvyTrackTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// J21: push receive and push-reach report
@RunWith(RobolectricTestRunner.class)
public class FirebaseCloudMessageServiceTest {

    @Test
    public void aForegroundPushIsShownAndReportedAtTheNextStartAndANewTokenIsStored() {
        List<Event> hub = IvyTrackTest.startHub();
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FirebaseCloudMessageService service = Robolectric.setupService(FirebaseCloudMessageService.class);

        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("gcm.n.e", "1")
                .addData("gcm.n.title", "Sale").addData("gcm.n.body", "Half price today")
                .addData("campaign", "spring").build());

        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", shown.extras.getString(Notification.EXTRA_TEXT));

        // the next start reports the stored message
        IvyTrack.getInstance().setup(App.getInstance(), "app1", "{}", false, null, null);
        FCMMessager.reportFCMPushReachEvent();
        Event reach = null;
        IvyTrackTest.infos(hub, "IVY");
        for (Event e : hub) {
            if (e.info.equals("sdk_push_reach")) {
                reach = e;
            }
        }
        assertTrue(reach.data.contains("\"campaign\":\"spring\""));

        service.onNewToken("token-1");
        // an empty token leaves the stored one
        service.onNewToken("");
        assertEquals("token-1", LocalStorage.Instance.decodeString("fb_push_token", ""));
    }
}
