/*
 * Drives Facebook sign-in end to end under Robolectric. A local config server and a cached app
 * config with a facebook game-services block start the SDK, and the games facade then hands back
 * the FacebookAuth it built. The response lambda turns each login answer into a line in results,
 * so the order of answers is compared as one list. The first login has no current access token and
 * opens an activity for result, which is then cancelled; the second login finds a token and
 * succeeds. A friends answer is fed straight into a ResponseDispatcher, and the main looper is
 * idled so its result lands.
 */
package com.norvomex.facebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.norvomex.base.games.auth.IAuthResponse;
import com.norvomex.core.IvySdk;
import com.norvomex.core.StartSupport;
import com.norvomex.games.IvyGames;
import com.norvomex.remote.RemoteTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J31 Facebook login, set up by the start from a game-services section. */
@RunWith(RobolectricTestRunner.class)
public class FacebookAuthTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> results = new ArrayList<>();
    /**
     * Joins platform, success flag, token and extra with spaces, so a null token or extra shows as
     * the word null in the expected lines.
     */
    private final IAuthResponse response = (platform, ok, token, extra) -> results.add(platform + " " + ok + " " + token + " " + extra);

    @Test
    public void loginThroughFacebookThenWithATokenAndTheFriendsAnswer() throws Exception {
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\"}"));
        StartSupport.cacheAppConfig("{\"appId\":\"app\",\"gameServices\":{\"facebook\":{\"app_id\":\"1234567890\",\"client_token\":\"ct\"}}}");
        Activity activity = StartSupport.start("m").get();
        IvyGames games = IvySdk.getInstance().getGames();
        FacebookAuth auth = (FacebookAuth) games.getFacebook();

        // no token: Facebook's login screen opens; the player closes it
        games.login("facebook", response);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // Passing the started request code back with RESULT_CANCELED through
        // games.onActivityResult is what produces the first, failed line with extra cancel.
        games.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);

        // This token's app id matches the configured app_id, and its user id 42 is the id that
        // getUserInfo reports after the second login.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "1234567890", "42", Arrays.asList("user_friends"),
                null, null, null, null, null, null));
        games.login("facebook", response);
        assertEquals(Arrays.asList("facebook false null cancel", "facebook true fb-token null"), results);
        assertEquals("42", new JSONObject(auth.getUserInfo()).getString("id"));

        // Before any friends answer has been dispatched, getFriends gives an empty JSON array.
        assertEquals("[]", auth.getFriends());
        JSONObject friends = new JSONObject("{\"data\":[{\"id\":\"7\",\"name\":\"Ann\"}],\"summary\":{\"total_count\":1}}");
        // Only the answer's data array is returned by getFriends; the summary is dropped, and the
        // result can only be read after the main looper has been idled.
        new ResponseDispatcher(auth, 0).onCompleted(new GraphResponse(new GraphRequest(), null, friends.toString(), friends));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"id\":\"7\",\"name\":\"Ann\"}]", auth.getFriends());
    }
}
