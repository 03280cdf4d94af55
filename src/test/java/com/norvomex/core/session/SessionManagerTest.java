/*
 * Checks that a session survives a background shorter than the session_interval set by the remote
 * config, and is renewed after a longer one. The sdk_session heartbeat runs on the main looper
 * until stop is called. Going to the background is simulated by feeding ON_STOP and ON_START to
 * the process lifecycle registry.
 */
package com.norvomex.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.norvomex.core.IvySdk;
import com.norvomex.core.StartSupport;
import com.norvomex.remote.RemoteTestSupport;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void idle(long ms) {
        // Advances the main looper's clock and runs whatever falls due, so delayed heartbeats fire
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The app going to the background and back, as the process lifecycle reports it. */
    private static void process(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
    }

    @Test
    public void sessionIsKeptOverAShortBackgroundAndRenewedAfterTheInterval() throws Exception {
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\",\"session_interval\":1000}"));
        StartSupport.start("m");
        List<String> events = StartSupport.loggedEvents();
        SessionManager sessions = IvySdk.getInstance().getSessionManager();
        String first = sessions.currentSessionId();

        // Eight seconds of looper time are enough for at least one heartbeat to be logged.
        idle(8_000);
        assertTrue(events.contains("sdk_session"));

        process(Lifecycle.Event.ON_STOP);
        idle(1_000);
        process(Lifecycle.Event.ON_START);
        assertEquals(first, sessions.currentSessionId());

        int heartbeats = Collections.frequency(events, "sdk_session");
        process(Lifecycle.Event.ON_STOP);
        idle(2_000);
        // Both the looper clock and the wall clock pass the interval, so the check holds whichever
        // one the manager measures.
        Thread.sleep(1_100);  // past the session_interval (1 s) that the remote config set
        process(Lifecycle.Event.ON_START);
        assertNotEquals(first, sessions.currentSessionId());
        idle(8_000);
        assertTrue(Collections.frequency(events, "sdk_session") > heartbeats);

        // stopped in the foreground: the heartbeat ends
        sessions.stop();
        heartbeats = Collections.frequency(events, "sdk_session");
        idle(60_000);
        // Sixty seconds of looper time add no heartbeat after stop.
        assertEquals(heartbeats, Collections.frequency(events, "sdk_session"));
    }
}
