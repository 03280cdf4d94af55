/*
 * Walks one Firebase Auth account through its life. An anonymous sign-in comes from games.login,
 * then a Google token and an email are linked and Google is unlinked. A delete follows after the
 * clock has passed the service's recent-login window, and a later email sign-in fails. Every
 * IAuthResponse answer is kept in results without its token. The main looper is idled after each
 * batch so that answers posted from Firebase arrive. The last check goes through AndroidSdk and
 * reads the host's log with heard.
 */
package com.norvomex.firebase;

import static com.norvomex.core.StartSupport.heard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.client.AndroidSdk;
import com.norvomex.base.games.auth.IAuthResponse;
import com.norvomex.core.IvySdk;
import com.norvomex.core.StartSupport;
import com.norvomex.games.IvyGames;
import com.norvomex.remote.RemoteTestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29 Firebase Auth, set up by the start from the example's game-services section. */
@RunWith(RobolectricTestRunner.class)
public class FBAuthTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> results = new ArrayList<>();
    /**
     * Leaves the token out of each line, so only platform, success and extra are compared.
     */
    private final IAuthResponse response = (platform, ok, token, extra) -> results.add(platform + " " + ok + " " + extra);

    @Test
    public void anonymousUserLinksAndUnlinksThenADeleteSignsInAgainAndSucceeds() throws Exception {
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\"}"));
        StartSupport.start("m");
        IvyGames games = IvySdk.getInstance().getGames();
        games.login("firebase", response);
        idle(Duration.ZERO);
        FBAuth auth = games.getFirebase();
        // Kept to show that linking and unlinking keep the anonymous account's id instead of
        // making a new account.
        String anonymous = auth.getUserId();

        auth.link("google", "google-id-token", response);
        auth.linkWithEmail("player@example.com", "secret", response);
        List<String> unlinked = new ArrayList<>();
        // The unlink callback gets the user as JSON, a success flag and the provider id; splitting
        // on the first space only isolates the JSON while it holds no spaces.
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
        // The account is gone after the delete, so the status reads signed out and the email
        // sign-in that follows gives the fifth, failed line.
        assertFalse(auth.getLoginStatus());
        auth.signInWithEmail("player@example.com", "secret", response);
        idle(Duration.ZERO);
        // The four successes are the anonymous login, the two links and the delete; the unlink
        // answers through its own callback instead.
        assertEquals(Arrays.asList("firebase true null", "firebase true null", "firebase true null", "firebase true null",
                "firebase false wrong email or password"), results);

        // a platform that holds no token: the sign-in is refused
        AndroidSdk.signInFirebaseWithToken("steam");
        heard("login firebase false");
    }

    /**
     * idleFor advances the shadow clock as well as running due tasks, which is how six minutes
     * pass at once.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
