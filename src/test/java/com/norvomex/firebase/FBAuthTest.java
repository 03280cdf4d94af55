package com.norvomex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvomex.base.games.auth.IAuthResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FBAuthTest {
    private final List<String> results = new ArrayList<>();
    private final IAuthResponse response = (platform, ok, token, extra) -> results.add(platform + " " + ok + " " + extra);

    @Test
    public void anonymousUserLinksEmailThenADeleteSignsInAgainAndSucceeds() throws Exception {
        FBAuth auth = new FBAuth();
        auth.setup("app", new JSONObject(), false, null);
        auth.login(response);
        idle(Duration.ZERO);
        String anonymous = auth.getUserId();
        assertTrue(new JSONObject(auth.getUserInfo()).getBoolean("anonymous"));

        auth.linkWithEmail("player@example.com", "secret", response);
        idle(Duration.ZERO);
        JSONObject linked = new JSONObject(auth.getUserInfo());
        assertEquals(anonymous, linked.getString("id"));
        assertEquals("player@example.com", linked.getString("email"));

        // past the service's recent-login window: the delete is refused, FBAuth signs in again and deletes
        idle(Duration.ofMinutes(6));
        auth.delete(response);
        idle(Duration.ZERO);
        assertFalse(auth.getLoginStatus());
        auth.signInWithEmail("player@example.com", "secret", response);
        idle(Duration.ZERO);
        assertEquals(Arrays.asList("firebase true null", "firebase true null", "firebase true null",
                "firebase false wrong email or password"), results);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
