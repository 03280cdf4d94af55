package com.norvomex.core.payment;

import static com.norvomex.remote.RemoteTestSupport.await;
import static com.norvomex.remote.RemoteTestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvomex.base.App;
import com.norvomex.base.test.data.Event;
import com.norvomex.track.IvyTrack;
import com.norvomex.track.IvyTrackTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

// J17: a purchase event repeated a given number of more times, across runs of the app
@RunWith(RobolectricTestRunner.class)
public class IvyPayEventTest {

    private List<Event> hub;

    /** The repeats IvyTrack has sent, once the hub has shown them. */
    private long logged() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return hub.stream().filter(e -> e.tag.equals("IVY") && e.info.equals("iap_repeat")).count();
    }

    private String saved() {
        try {
            return new String(Files.readAllBytes(new File(App.getInstance().getCacheDir(), "payment_events.dat").toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void anEventIsLoggedTheGivenTimesAcrossRunsThenStops() throws Exception {
        hub = IvyTrackTest.startHub();
        ShadowChoreographer.setPaused(true);
        IvyTrack.getInstance().setup(App.getInstance(), "app1", "{}", true, null, null);

        IvyPayEvent run = new IvyPayEvent();
        drain();
        run.update("iap_repeat", 2);
        run.start();
        await(() -> logged() == 1);
        await(() -> saved().equals("{\"iap_repeat\":1}"));
        run.destroy();

        // the next run of the app reads back the count left
        run = new IvyPayEvent();
        drain();
        run.start();
        await(() -> logged() == 2);
        await(() -> saved().equals("{}"));
        IvyPayEvent.runTask(run);
        run.destroy();
        drain();
        assertEquals(2, logged());
    }
}
