/*
 * Drives IvyTrack under Robolectric and reads the results from the SDK's debug hub, whose records
 * carry a tag per platform (IVY, Facebook, Firebase) plus the event's info and data. startHub
 * wires up the application, storage, an activity and the hub, then hands back a list that the
 * hub's listener refills. infos runs the main looper before filtering that list by tag, so a test
 * calls startHub first, acts, then reads through infos. The test logs before and after setup and
 * checks routing and the common properties added to events.
 */
package com.norvomex.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.Event;
import com.norvomex.base.track.TrackPlatform;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IvyTrackTest {

    /**
     * Channels map an event name to a code that picks its platforms; the assertions below show
     * fb_only reaching Facebook but not Firebase.
     */
    static final String CONFIG = "{\"facebook\":{\"app_id\":\"1234567890\",\"client_token\":\"token\"},"
            + "\"channels\":{\"fb_only\":\"00100\",\"firebase_only\":\"01000\"}}";

    /**
     * Starts the SDK's storage and the debug hub, and returns the hub's records, oldest first,
     * once work is done.
     */
    public static List<Event> startHub() {
        Application app = RuntimeEnvironment.getApplication();
        App.setInstance(app);
        LocalStorage.Instance.checkInit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.getInstance().setActivity(activity);
        TestManager.getInstance().setup(true, null);
        List<Event> events = new ArrayList<>();
        // The listener gets the hub's whole list each time; clearing and refilling keeps the same
        // list object the caller holds, and the reverse turns it oldest first.
        TestManager.getInstance().getCommonEventMonitor().setListener(list -> {
            events.clear();
            events.addAll(list);
            java.util.Collections.reverse(events);
        });
        return events;
    }

    public static List<String> infos(List<Event> events, String tag) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        List<String> infos = new ArrayList<>();
        for (Event e : events) {
            if (e.tag.equals(tag)) {
                infos.add(e.info);
            }
        }
        return infos;
    }

    @Test
    public void eventsReachTheirChannelsWithCommonPropertiesAndEarlyCallsAfterSetup() {
        List<Event> hub = startHub();
        IvyTrack track = IvyTrack.getInstance();
        Map<String, Object> early = new HashMap<>();
        early.put("level", 3);
        track.logEvent("early_event", "common", "sdk", early);
        track.setUserProperty("session_id", "s1");
        // An array lets the setup callback set the flag from inside the lambda.
        boolean[] ready = {false};

        track.setup(App.getInstance(), "app1", CONFIG, true, null, () -> ready[0] = true);
        track.logEvent("fb_only", "common", "sdk", null);
        // The caller's list names only Facebook, and it wins over the firebase_only channel entry,
        // as the assertion further down shows.
        track.logEvent("firebase_only", "common", "sdk", null, Arrays.asList(TrackPlatform.FACEBOOK));
        track.logEvent("sdk_iap_purchased", "purchase", "sdk", null);

        List<String> ivy = infos(hub, "IVY");
        List<String> facebook = infos(hub, "Facebook");
        List<String> firebase = infos(hub, "Firebase");
        assertTrue(ready[0]);
        // kept until setup, then sent to every platform as no channel names it
        assertTrue(ivy.contains("early_event"));
        assertTrue(firebase.contains("事件:early_event") && facebook.contains("事件:early_event"));
        // routed by the channel config, or by the caller's own list
        assertTrue(facebook.contains("事件:fb_only") && !firebase.contains("事件:fb_only"));
        assertTrue(facebook.contains("事件:firebase_only") && !firebase.contains("事件:firebase_only"));
        // a purchase is Facebook's purchase event
        assertTrue(facebook.contains("fb_mobile_purchase"));

        // With no break, the loop keeps the last IVY record of early_event; if none was recorded,
        // sent stays null and the checks below fail.
        Event sent = null;
        for (Event e : hub) {
            if (e.tag.equals("IVY") && e.info.equals("early_event")) {
                sent = e;
            }
        }
        Map<?, ?> params = com.alibaba.fastjson.JSON.parseObject(sent.data);
        assertEquals(3, params.get("level"));
        // session_id was set before setup, yet it appears on the early event, so user properties,
        // like events, are held and applied once setup runs.
        assertEquals("s1", params.get("session_id"));
        assertTrue(params.containsKey("android_uuid") && params.containsKey("lib_version")
                && params.containsKey("device_id") && params.containsKey("event_time"));
    }
}
