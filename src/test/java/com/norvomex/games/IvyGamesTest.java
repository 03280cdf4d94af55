package com.norvomex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.games.auth.IPlayGameAuth;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J27 Play Games and J32 the games facade, set up from a game-services config the way IvySdk$3 does. */
@RunWith(RobolectricTestRunner.class)
public class IvyGamesTest {
    private final GamesRecorder host = new GamesRecorder();
    private final IvyGames games = new IvyGames();
    private Activity activity;

    @Before
    public void start() {
        App.setInstance(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.getInstance().setActivity(activity);
    }

    @Test
    public void playGamesSignInVerifiedThenAchievementsEventsAndSavedGames() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"data\":\"ok\"}"));
        server.start();
        JSONObject block = new JSONObject().put("web_client_id", "web-1").put("auto_login", true)
                .put("verify-url", server.url("/verify").toString());
        games.setup("app-1", new JSONObject().put("play_games", block).toString(), host, host, false);

        assertEquals("login play_games true null", host.await("login"));
        assertTrue(host.log.contains("initialized"));
        JSONObject verified = new JSONObject(server.takeRequest().getBody().readUtf8()).getJSONObject("data");
        assertEquals("app-1", verified.getString("app_id"));
        String code = verified.getString("token");
        assertEquals(code, games.playerToken.get());
        assertEquals("Player", games.playerName.get());
        assertEquals(new JSONObject(games.getUserInfo("play_games")).getString("id"), games.playerId.get());
        server.shutdown();

        IPlayGameAuth playGames = games.getPlayGames();
        playGames.unlockAchievement("first_win");
        playGames.updateLeaderboard("high_score", 120);
        playGames.updateLeaderboard("high_score", 80);
        playGames.showAchievement();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(List.of("first_win"), shown.getStringArrayListExtra("unlocked"));
        playGames.showLeaderboard("high_score");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120L, shadowOf(activity).getNextStartedActivityForResult().intent.getLongExtra("score", 0));

        playGames.submitEvent("level_up", 2);
        playGames.submitEvent("level_up", 3);
        playGames.loadEvent("level_up");
        assertEquals("events [{\"id\":\"level_up\",\"name\":\"level_up\",\"value\":5,\"icon\":\"\"}]", host.await("events"));

        games.save(new JSONObject().put("name", "slot1").put("id", "save-7").put("data", "{\"level\":3}"));
        assertEquals("write slot1 save-7 true", host.await("write"));
        games.sync(new JSONObject().put("name", "slot1"));
        assertEquals("read slot1 {\"level\":3}", host.await("read"));

        // a new server auth code reaches the response as a play_games result's token
        GamesRecorder refreshed = new GamesRecorder();
        games.refreshAuthCode(refreshed);
        String line = refreshed.await("login play_games true");
        assertNotEquals("login play_games true " + code, line);
    }

    @Test
    public void aSaveWithoutANameIsAFailedWrite() throws Exception {
        games.setup("app-1", "{\"play_games\":{\"web_client_id\":\"web-1\"}}", host, host, false);
        host.await("initialized");
        games.save(new JSONObject().put("name", "").put("id", "save-8").put("data", "x"));
        assertEquals("write  save-8 false", host.await("write"));
    }
}
