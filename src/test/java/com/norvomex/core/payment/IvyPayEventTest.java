package com.norvomex.core.payment;

import static com.norvomex.remote.RemoteTestSupport.await;
import static com.norvomex.remote.RemoteTestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.client.AndroidSdk;
import com.norvomex.base.App;
import com.norvomex.core.IvySdk;
import com.norvomex.core.StartSupport;
import com.norvomex.remote.RemoteTestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// J17: a purchase event the game gives repeated a given number of more times, across runs of the app
@RunWith(RobolectricTestRunner.class)
public class IvyPayEventTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<String> events;

    /** The repeats IvyTrack has sent, once the hub has shown them. */
    private long logged() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return events.stream().filter(e -> e.equals("iap_repeat")).count();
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
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\"}"));
        StartSupport.start("m");
        events = StartSupport.loggedEvents();

        IvyPayEvent run = IvySdk.getInstance().getPayEvent();
        AndroidSdk.updatePayEvent("iap_repeat", 3);
        run.start();  // its timer's next run, now
        await(() -> logged() == 1);
        await(() -> saved().equals("{\"iap_repeat\":2}"));
        run.destroy();
        // started again with no update in between, it goes on
        run.start();
        await(() -> logged() == 2);
        await(() -> saved().equals("{\"iap_repeat\":1}"));
        run.destroy();

        // the next run of the app reads back the count left
        run = new IvyPayEvent();
        drain();
        run.start();
        await(() -> logged() == 3);
        await(() -> saved().equals("{}"));
        IvyPayEvent.runTask(run);
        run.destroy();
        drain();
        assertEquals(3, logged());
    }
}
