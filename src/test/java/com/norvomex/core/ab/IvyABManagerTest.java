package com.norvomex.core.ab;

import static com.norvomex.remote.RemoteTestSupport.await;
import static com.norvomex.remote.RemoteTestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.remote.DataManager;
import com.norvomex.remote.RemoteTestSupport;
import com.norvomex.track.IvyTrack;

import configserver.ConfigServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

// J14: remote A/B data from a local server
@RunWith(RobolectricTestRunner.class)
public class IvyABManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConfigServer server;
    private Boolean loaded;
    private String btnInCallback;

    @Before
    public void setUp() throws Exception {
        server = RemoteTestSupport.startServer(folder.getRoot());
        // IvyTrack's frame counter reposts itself every frame: keep frames from running while the looper idles
        ShadowChoreographer.setPaused(true);
        // a reframe rule marks that IvyTrack received the exposure event with the variant's id
        IvyTrack.getInstance().setup(App.getInstance(), "app1", "{\"reframe\":{\"exposed_v7\":{\"expr\":\"1\","
                + "\"params\":[\"sdk_ab_exposure{[variant_code]=v7}|>=0d1\"]}}}", false, null, null);
        LocalStorage.Instance.encodeString("cache_install_data", "{\"media_source\":\"fb\"}");
        // the last session's data, read when the manager is made
        Files.write(new File(App.getInstance().getCacheDir(), IvyABManager.CACHED_AB_DATA_FILE).toPath(),
                "{\"btn\":{\"val\":\"cached\",\"vid\":\"v6\"}}".getBytes(StandardCharsets.UTF_8));
        assertTrue(IvyABManager.getInstance().updateInstallData());
    }

    @After
    public void tearDown() {
        server.stop();
        DataManager.setServerBaseUrl(null);
    }

    /** Serves the json (none: the server answers 404) and loads; the callback notes what the getter reads then. */
    private void serveAndLoad(String json) throws Exception {
        File file = new File(folder.getRoot(), "ab_config.json");
        if (json == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
        loaded = null;
        IvyABManager ab = IvyABManager.getInstance();
        ab.loadAbTestConfigs("app1", false, ok -> {
            btnInCallback = ab.getAbConfigString("btn", "x");
            loaded = ok;
        });
        await(() -> loaded != null);
    }

    @Test
    public void abDataIsLoadedCachedAndExposedAndRefreshedAfterTenMinutes() throws Exception {
        IvyABManager ab = IvyABManager.getInstance();
        drain();
        assertEquals("cached", ab.getAbConfigString("btn", "x"));
        // cached data only, shortly after boot: the server is asked all the same
        serveAndLoad("{\"btn\":{\"val\":\"red\",\"vid\":\"v7\"},\"level\":{\"val\":3,\"vid\":\"v7\"}}");
        assertTrue(loaded);
        assertEquals("red", btnInCallback);
        assertEquals("red", ab.getAbConfigString("btn", "x"));
        assertEquals(3, ab.getAbConfigInt("level", 0));
        assertEquals(5, ab.getAbConfigInt("missing", 5));
        assertTrue(LocalStorage.Instance.decodeBoolean("ev_exposed_v7", false));
        drain();
        assertTrue(new String(Files.readAllBytes(new File(App.getInstance().getCacheDir(),
                IvyABManager.CACHED_AB_DATA_FILE).toPath()), StandardCharsets.UTF_8).contains("red"));

        // refreshed a minute ago: the server is not asked again
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        serveAndLoad("{\"btn\":{\"val\":\"blue\",\"vid\":\"v8\"}}");
        assertEquals("red", ab.getAbConfigString("btn", "x"));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        serveAndLoad("{\"btn\":{\"val\":\"blue\",\"vid\":\"v8\"}}");
        assertEquals("blue", btnInCallback);
        assertEquals("blue", ab.getAbConfigString("btn", "x"));

        // a failed refresh keeps the data held
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        serveAndLoad(null);
        assertFalse(loaded);
        assertEquals("blue", ab.getAbConfigString("btn", "x"));
    }
}
