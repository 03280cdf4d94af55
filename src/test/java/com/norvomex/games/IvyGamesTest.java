/*
 * Starts the SDK with a play_games block that turns on auto_login and names a verify URL on a
 * MockWebServer. It then works through Play Games sign-in, achievements, leaderboards, events,
 * saved games and an auth-code refresh. Results reach the host's callbacks, which the test reads
 * with heard. IvyGames keeps the signed-in player in its playerToken, playerName and playerId
 * fields. The mock server answers only once and is shut down after the verify request is taken.
 */
package com.norvomex.games;

import static com.norvomex.core.StartSupport.heard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norvomex.base.games.auth.IPlayGameAuth;
import com.norvomex.core.IvySdk;
import com.norvomex.core.StartSupport;
import com.norvomex.remote.RemoteTestSupport;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J27 Play Games and J32 the games facade, set up by the start from a game-services section. */
@RunWith(RobolectricTestRunner.class)
public class IvyGamesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playGamesSignInVerifiedThenAchievementsEventsAndSavedGames() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"data\":\"ok\"}"));
        server.start();
        // auto_login makes the start sign in to Play Games without a login call, which is why a
        // login line is heard right after the start.
        JSONObject block = new JSONObject().put("web_client_id", "web-1").put("auto_login", true)
                .put("verify-url", server.url("/verify").toString());
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\"}"));
        StartSupport.cacheAppConfig(new JSONObject().put("appId", "app-1")
                .put("gameServices", new JSONObject().put("play_games", block)).toString());
        Activity activity = StartSupport.start("m").get();
        IvyGames games = IvySdk.getInstance().getGames();

        assertEquals("login play_games true", heard("login"));
        assertTrue(StartSupport.host().contains("sign-in platforms initialized"));
        // The verify request wraps the app id and the server auth code under data, and that code
        // is what playerToken holds.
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
        // The lower, later score does not replace the higher one: the leaderboard screen below
        // shows 120.
        playGames.updateLeaderboard("high_score", 80);
        // The achievements screen is started for result and carries the unlocked ids as an extra;
        // the main looper must be idled before it is started.
        playGames.showAchievement();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(List.of("first_win"), shown.getStringArrayListExtra("unlocked"));
        playGames.showLeaderboard("high_score");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120L, shadowOf(activity).getNextStartedActivityForResult().intent.getLongExtra("score", 0));

        // Event increments add up: 2 and then 3 give a loaded value of 5.
        playGames.submitEvent("level_up", 2);
        playGames.submitEvent("level_up", 3);
        playGames.loadEvent("level_up");
        assertEquals("events [{\"id\":\"level_up\",\"name\":\"level_up\",\"value\":5,\"icon\":\"\"}]", heard("events"));

        // save takes a name, an id and data, and the write callback reports the name, id and
        // success.
        games.save(new JSONObject().put("name", "slot1").put("id", "save-7").put("data", "{\"level\":3}"));
        assertEquals("write slot1 save-7 true", heard("write"));
        // sync reads the slot named in the object and hands the stored data to onReadArchive.
        games.sync(new JSONObject().put("name", "slot1"));
        assertEquals("read slot1 {\"level\":3}", heard("read"));
        // two saves race; the next save resolves the conflict and writes through the snapshot the resolution opened
        games.save(new JSONObject().put("name", "slot1").put("id", "save-9").put("data", "{\"level\":4}"));
        games.save(new JSONObject().put("name", "slot1").put("id", "save-10").put("data", "{\"level\":5}"));
        // Only waits for this line without checking its flag, since this write is the one that
        // meets the conflict.
        heard("write slot1 save-10");
        games.save(new JSONObject().put("name", "slot1").put("id", "save-11").put("data", "{\"level\":6}"));
        assertEquals("write slot1 save-11 true", heard("write slot1 save-11"));

        // a new server auth code reaches the response as a play_games result's token
        GamesRecorder refreshed = new GamesRecorder();
        // The refreshed code is answered to this recorder, not to the host.
        games.refreshAuthCode(refreshed);
        String line = refreshed.await("login play_games true");
        assertNotEquals("login play_games true " + code, line);

        // a save without a name is a failed write
        games.save(new JSONObject().put("name", "").put("id", "save-8").put("data", "x"));
        // The empty name leaves two spaces between write and the id in the line.
        assertEquals("write  save-8 false", heard("write  save-8"));
    }
}
