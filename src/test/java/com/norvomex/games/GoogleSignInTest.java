/*
 * Sets up IvyGames directly, without the SDK start, using a google block that names a web client
 * id and a verify URL on a MockWebServer. It then signs in, checks the verified user and logs out.
 * The host recorder receives setup's callbacks and the logout, while a separate recorder receives
 * the login answer; both are awaited through GamesRecorder.await. The server's single canned
 * answer supplies the user id that getUserInfo reports.
 */
package com.norvomex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;

import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** J28 Google sign-in through Credential Manager and the manifest's credential provider, as IvyGames sets it up. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    @Test
    public void signInTakesTheUserIdFromTheVerifyAnswerAndLogoutClearsIt() throws Exception {
        // Robolectric's framework credential service never answers; without it androidx.credentials asks the manifest's provider
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        // IvyGames needs the application and a current activity before setup, so both are set by
        // hand here.
        App.setInstance(RuntimeEnvironment.getApplication());
        ActivityUtil.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"data\":\"user-42\"}"));
        server.start();
        GamesRecorder host = new GamesRecorder();
        IvyGames games = new IvyGames();
        JSONObject block = new JSONObject().put("web_client_id", "web-1").put("verify-url", server.url("/verify").toString());
        // The host is passed as both the auth result and the events receiver, and setup reports
        // initialized through it.
        games.setup("app-1", new JSONObject().put("google", block).toString(), host, host, false);
        host.await("initialized");

        // the account has not signed in to this app yet: the filtered first pass finds none, the second offers it
        GamesRecorder login = new GamesRecorder();
        games.login("google", login);
        assertEquals("login google true null", login.await("login"));
        assertTrue(games.isLogin("google"));
        JSONObject user = new JSONObject(games.getUserInfo("google"));
        assertEquals("user-42", user.getString("id"));
        // The ID token sent in the verify request is the same one that the user info keeps next to
        // the server's id.
        String idToken = new JSONObject(server.takeRequest().getBody().readUtf8()).getJSONObject("data").getString("token");
        assertEquals(idToken, user.getString("token"));
        // Decodes the token's second, dot-separated segment to show the id comes from the verify
        // answer and not from the token's sub claim.
        String sub = new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8)).getString("sub");
        assertNotEquals("user-42", sub);

        games.logout("google");
        host.await("logout google");
        // After logout the user info is an empty JSON object.
        assertEquals("{}", games.getUserInfo("google"));
        server.shutdown();
    }
}
