package com.norvomex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvomex.base.games.auth.IAuthResponse;
import com.norvomex.games.IvyGames;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29 Firebase Auth, set up from a game-services config as IvySdk$3 does. */
@RunWith(RobolectricTestRunner.class)
public class FBAuthTest {
    private final List<String> results = new ArrayList<>();
    private final IAuthResponse response = (platform, ok, token, extra) -> results.add(platform + " " + ok + " " + extra);

    @Test
    public void anonymousUserLinksAndUnlinksThenADeleteSignsInAgainAndSucceeds() throws Exception {
        IvyGames games = new IvyGames();
        games.setup("app", "{\"firebase\":{}}", null, null, false);
        idle(Duration.ZERO);
        games.login("firebase", response);
        idle(Duration.ZERO);
        FBAuth auth = games.getFirebase();
        String anonymous = auth.getUserId();

        auth.link("google", "google-id-token", response);
        auth.linkWithEmail("player@example.com", "secret", response);
        List<String> unlinked = new ArrayList<>();
        auth.unlink("google", (info, ok, provider) -> unlinked.add(info + " " + ok + " " + provider));
        idle(Duration.ZERO);
        JSONObject user = new JSONObject(unlinked.get(0).split(" ")[0]);
        assertEquals(anonymous, user.getString("id"));
        assertEquals("player@example.com", user.getString("email"));
        assertEquals(" true google.com", unlinked.get(0).substring(unlinked.get(0).indexOf(' ')));

        // past the service's recent-login window: the delete is refused, FBAuth signs in again and deletes
        idle(Duration.ofMinutes(6));
        auth.delete(response);
        idle(Duration.ZERO);
        assertFalse(auth.getLoginStatus());
        auth.signInWithEmail("player@example.com", "secret", response);
        idle(Duration.ZERO);
        assertEquals(Arrays.asList("firebase true null", "firebase true null", "firebase true null", "firebase true null",
                "firebase false wrong email or password"), results);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
