/*
 * Tests IvyRemoteConfig against a local ConfigServer that serves files from a temporary folder. It
 * covers remote config loading, defaults, caching and clearing, keeping the previous config on an
 * empty answer, and the user-info call. setUp starts the server and points DataManager at it, and
 * tearDown stops the server and resets the base URL. load runs the main looper until the callback
 * has set loaded, and localConfig reads the app config after drain has run queued file work. rc is
 * the shared singleton, so state set in one step carries into the next.
 */
package com.norvomex.remote;

import static com.norvomex.remote.RemoteTestSupport.await;
import static com.norvomex.remote.RemoteTestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.android.client.AndroidSdk;
import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.util.Util;

import configserver.ConfigServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IvyRemoteConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConfigServer server;
    /**
     * The singleton; new RCManager instances made later show what was cached.
     */
    private final IvyRemoteConfig rc = IvyRemoteConfig.getInstance();
    /**
     * Boxed so that null means no answer yet, and load resets it before each call.
     */
    private Boolean loaded;
    private JSONObject loadedData;
    /**
     * Read inside the callback to show the new values can already be read when it runs.
     */
    private String titleInCallback;

    @Before
    public void setUp() throws Exception {
        server = RemoteTestSupport.startServer(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
        // Resets the static base URL so that later tests do not reach this stopped server.
        DataManager.setServerBaseUrl(null);
    }

    /**
     * Writes the file the server answers with under that name, replacing any earlier one.
     */
    private void serve(String file, String json) throws Exception {
        Files.write(new File(folder.getRoot(), file).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void load(JSONObject startup) throws Exception {
        loaded = null;
        rc.loadRemoteData("app1", false, startup, null, (success, data) -> {
            titleInCallback = rc.getString("title");
            loaded = success;
            loadedData = data;
        });
        await(() -> loaded != null);
    }

    private JSONObject localConfig() throws Exception {
        JSONObject[] config = new JSONObject[1];
        // drain runs both the io executor and the main looper before the captured value is read.
        rc.loadLocalConfig(data -> config[0] = data);
        drain();
        return config[0];
    }

    // J11: values from the server, a default for a missing key, the cache read back by a new RCManager, clear
    @Test
    public void remoteConfigLoadsCachesAndClears() throws Exception {
        // default_json holds an app config and _IVYSDK_CONFIG holds country and install data;
        // default_json is removed from the data handed to the callback.
        serve("remote_config.json", "{\"coins\":7,\"title\":\"hi\",\"default_json\":{\"remoteConfig\":{\"coins\":1}},"
                + "\"_IVYSDK_CONFIG\":{\"country\":\"BR\",\"media_source\":\"fb\"}}");
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("coins", 1);
        defaults.put("bonus", 3);
        // Defaults answer for keys the server lacks: bonus 3 is read back, while the server's
        // coins 7 overrides the default 1.
        rc.setDefaultData(defaults);
        assertTrue(localConfig().has("remoteConfig"));  // the app config shipped as an asset

        load(new JSONObject("{\"v_api\":\"2\"}"));
        assertTrue(loaded);
        assertFalse(loadedData.has("default_json"));
        assertEquals("hi", titleInCallback);
        assertEquals(7, rc.getInt("coins"));
        assertEquals("hi", rc.getString("title"));
        assertEquals(3, rc.getInt("bonus"));
        // a whole-number default is the game's long and double too
        assertEquals(3L, AndroidSdk.getRemoteConfigLong("bonus"));
        assertEquals(3.0, AndroidSdk.getRemoteConfigDouble("bonus"), 0);
        assertEquals("", rc.getString("none"));
        // The country from _IVYSDK_CONFIG becomes Util.countryCode, and the rest of that block is
        // cached as install data.
        assertEquals("BR", Util.countryCode());
        assertEquals("{\"media_source\":\"fb\"}", LocalStorage.Instance.decodeString("cache_install_data", null));
        drain();
        // the server's default_json is now the app config
        assertEquals(1, localConfig().getJSONObject("remoteConfig").getInt("coins"));

        // A fresh RCManager, after drain, reads the title from the cache written by the load
        // above.
        RCManager next = new RCManager();
        drain();
        assertEquals("hi", next.getString("title"));

        rc.clearCachedRemoteConfig();
        rc.clearCachedAppConfig();
        drain();
        // Once the cache is cleared, coins falls back to the default 1, and a new RCManager finds
        // no cached title.
        assertEquals(1, rc.getInt("coins"));
        RCManager afterClear = new RCManager();
        drain();
        assertFalse(afterClear.has("title"));
        // Clearing the app config also drops the server's default_json, so remoteConfig in the
        // local config no longer has coins.
        assertFalse(localConfig().getJSONObject("remoteConfig").has("coins"));
    }

    @Test
    public void emptyAnswerKeepsPreviousConfig() throws Exception {
        serve("remote_config.json", "{\"coins\":7}");
        load(new JSONObject());
        serve("remote_config.json", "{}");
        JSONObject startup = new JSONObject("{\"v_api\":\"1\"}");
        // An empty object answer counts as a failure: the callback gets false and the same startup
        // object back, and the earlier coins 7 stays.
        load(startup);
        assertFalse(loaded);
        assertSame(startup, loadedData);
        assertEquals(7, rc.getInt("coins"));
    }

    // J13: user info stored and its country handed back; a failed answer gives null
    @Test
    public void userInfoIsStoredAndCountryHandedBack() throws Exception {
        serve("user_info.json", "{\"country_code\":\"DE\",\"level\":\"5\"}");
        String[] country = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        // The callback gets country_code, and the answer's fields, level among them, are cached as
        // user tags.
        rc.loadUserInfo("app1", code -> {
            country[0] = code;
            done.countDown();
        });
        // This answer comes on another thread, so a latch with a ten-second limit waits instead of
        // the looper.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("DE", country[0]);
        assertEquals("5", new JSONObject(LocalStorage.Instance.decodeString("sdk_cache_user_tags", "{}")).getString("level"));

        // With the file deleted the request fails, and the callback then gets null.
        new File(folder.getRoot(), "user_info.json").delete();
        CountDownLatch failed = new CountDownLatch(1);
        rc.loadUserInfo("app1", code -> {
            country[0] = code;
            failed.countDown();
        });
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertNull(country[0]);
    }
}
