/*
 * Exercises AppsflyerTrack's event outbox end to end. Events logged while offline are held, then
 * sent by priority once Robolectric's ConnectivityManager reports a validated internet network,
 * and a send with no answer is persisted for retry. The test reads what reached the debug hub
 * through IvyTrackTest.infos and reloads the outbox from storage as a restart would. It then
 * routes an invite from AndroidSdk through IvyTrack into the same outbox. Time moves only through
 * the main looper, so each idle or idleFor call is what lets queued sends and timeouts run.
 */
package com.norvomex.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.android.client.AndroidSdk;
import com.norvomex.base.App;
import com.norvomex.base.test.data.Event;
import com.norvomex.track.IvyTrack;
import com.norvomex.track.IvyTrackTest;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AppsflyerTrackTest {

    @Test
    public void outboxSendsByPriorityAndKeepsAFailedSendForRetryAcrossRestart() throws Exception {
        // startHub returns the list that collects every event shown in the debug hub; later checks
        // filter it by source.
        List<Event> hub = IvyTrackTest.startHub();
        AppsflyerTrack track = new AppsflyerTrack();
        track.setup(App.getInstance(), "devkey", "app1", false, null, null);
        // The ordinary event is logged first, so the later check that af_purchase goes out first
        // shows the order comes from priority, not arrival; the purchase shows in the hub as
        // af_purchase.
        track.logEvent("level_up", "common", "sdk", null, null);
        track.logEvent("sdk_iap_purchased", "purchase", "sdk", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // offline: the events wait in the outbox
        assertTrue(IvyTrackTest.infos(hub, "Appsflyer").stream().noneMatch(i -> i.equals("af_purchase")));

        // the network comes back
        ConnectivityManager cm = App.getInstance().getSystemService(ConnectivityManager.class);
        // Setting the capabilities alone notifies no one, so each registered NetworkCallback is
        // invoked by hand to tell the outbox the network is back.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // no answer comes here: the attempt times out and the next event goes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppsflyerTrack.SEND_TIMEOUT + 1000));

        List<String> sends = IvyTrackTest.infos(hub, "Appsflyer");
        // retainAll drops every other hub line, so only the relative order of the two sends is
        // compared.
        sends.retainAll(Arrays.asList("af_purchase", "事件:level_up"));
        assertEquals(Arrays.asList("af_purchase", "事件:level_up"), sends.subList(0, 2));

        // A fresh outbox loaded by init sees only what was persisted; next is asked with a time
        // near Long.MAX_VALUE so any retry delay has already passed.
        AppsflyerEventOutbox restarted = new AppsflyerEventOutbox();
        restarted.init();
        PendingEvent retried = restarted.next(Long.MAX_VALUE - 1);
        assertEquals("af_purchase", retried.name);
        // One failed attempt is expected to leave retryCount at 1, a nextRetryAt later than
        // createdAt, and both replay flags in the params.
        assertEquals(1, retried.retryCount);
        assertTrue(retried.nextRetryAt > retried.createdAt);
        assertEquals(true, retried.params.get("is_retry"));
        assertEquals(true, retried.params.get("is_outbox_replay"));

        // the game's invite goes through IvyTrack's AppsFlyer part into the outbox as AppsFlyer's invite event
        IvyTrack.getInstance().setup(App.getInstance(), "app1", "{\"appsflyer\":{\"devkey\":\"devkey\"}}", false, null, null);
        AndroidSdk.appsflyerInviteUser("player-1", "player-2", "whatsapp", "{\"level\":3}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppsflyerTrack.SEND_TIMEOUT + 1000));
        // The hub line's data holds the event's parameters as JSON, in which the channel and
        // invitee are expected under af_channel and invitee_id.
        JSONObject invite = new JSONObject(hub.stream().filter(e -> e.info.equals("af_invite")).findFirst().get().data);
        assertEquals("whatsapp", invite.getString("af_channel"));
        assertEquals("player-2", invite.getString("invitee_id"));
    }
}
