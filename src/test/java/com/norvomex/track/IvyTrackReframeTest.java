/*
 * Checks that reframe rules inside the track config given to IvyTrack.setup turn logged events
 * into derived events, recorded on the debug hub as IVY entries beside the source event. Three
 * level_up events are logged after setup, then each derived name is counted.
 */
package com.norvomex.track;

import static org.junit.Assert.assertEquals;

import com.norvomex.base.App;
import com.norvomex.base.test.data.Event;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IvyTrackReframeTest {

    static final String CONFIG = "{\"channels\":{}, \"reframe\":{"
            // once, when level_up has been met twice
            + "\"lvl_twice\":{\"expr\":\"1\",\"params\":[\"level_up|>=0d2\"]},"
            // on the 1st and 3rd met evaluation
            + "\"lvl_count\":{\"expr\":\"1\",\"params\":[\"level_up|>=0d1\"],\"count\":[1,3]},"
            // no valid date part: every level_up meets, and repeat fires each time
            + "\"lvl_each\":{\"expr\":\"1&&!2\",\"params\":[\"level_up|x\",\"level_up{[coins]>=100}|>=0d1\"],\"repeat\":true},"
            // an invalid expression: skipped, the other rules still work
            + "\"bad_rule\":{\"expr\":\"1&&(\",\"params\":[\"level_up|>=0d1\"]}}}";

    @Test
    public void rulesFromTheTrackConfigFireDerivedEventsThroughIvyTrack() {
        List<Event> hub = IvyTrackTest.startHub();
        IvyTrack track = IvyTrack.getInstance();
        track.setup(App.getInstance(), "app1", CONFIG, true, null, null);
        for (int i = 0; i < 3; i++) {
            track.logEvent("level_up", "common", "sdk", null);
        }

        // infos first runs the main looper for four simulated seconds, so work queued on the main
        // thread has run before the records are counted.
        List<String> ivy = IvyTrackTest.infos(hub, "IVY");
        assertEquals(3, Collections.frequency(ivy, "level_up"));
        assertEquals(1, Collections.frequency(ivy, "lvl_twice"));
        // A count rule fires under its name plus the index of the met evaluation: the 1st and 3rd
        // of the three level_up events give lvl_count_1 and lvl_count_3, the 2nd gives nothing.
        assertEquals(1, Collections.frequency(ivy, "lvl_count_1"));
        assertEquals(0, Collections.frequency(ivy, "lvl_count_2"));
        assertEquals(1, Collections.frequency(ivy, "lvl_count_3"));
        // With null values, lvl_each's second param, which needs coins of at least 100, is never
        // met, so 1&&!2 holds on all three events and repeat lets each one fire it.
        assertEquals(3, Collections.frequency(ivy, "lvl_each"));
        assertEquals(0, Collections.frequency(ivy, "bad_rule"));
    }
}
