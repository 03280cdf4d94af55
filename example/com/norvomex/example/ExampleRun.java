package com.norvomex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvomex.remote.DataManager;
import com.norvomex.remote.RemoteTestSupport;

import configserver.ConfigServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: the example game under Robolectric, against the stub config server, printing the
 * SDK's log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        RemoteTestSupport.signApp(RuntimeEnvironment.getApplication());
        ConfigServer server = new ConfigServer(RuntimeEnvironment.getApplication(), new File("stubs/configserver/data"));
        DataManager.setServerBaseUrl(server.start(0));
        Robolectric.buildActivity(ExampleActivity.class).setup();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        server.stop();
    }
}
