/*
 * Runs the example game under Robolectric against a local config server: it signs the app, starts
 * the server on a free port, points DataManager at it, builds and resumes ExampleActivity, lets
 * the main looper run, makes a handful of AndroidSdk calls, runs again and stops the server.
 */
package com.norvomex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.client.AndroidSdk;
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
        // Port 0 lets the server pick one; start returns the base URL, which is set before the
        // activity exists.
        DataManager.setServerBaseUrl(server.start(0));
        ExampleActivity game = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        play(25);
        // what the game then does through AndroidSdk; the results reach its callbacks
        AndroidSdk.loginPlayGames(game);
        AndroidSdk.updateLeaderboard("high_score", 120);
        AndroidSdk.unlockAchievement("first_win");
        AndroidSdk.saveGame("slot1", "save-1", "{\"level\":3}");
        AndroidSdk.logEvent("level_start", "game", "example");
        AndroidSdk.pay(1, "order-1");
        play(25);
        server.stop();
    }

    /**
     * Each step advances the main looper's clock by 100 ms, running what falls due, then sleeps
     * 100 ms of real time so replies from other threads can arrive; 25 steps is 2.5 s of each.
     */
    private static void play(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
