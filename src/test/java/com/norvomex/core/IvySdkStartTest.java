/*
 * Runs the example game's start twice against a local config server. The first start must fill the
 * SDK's sections, and the server's default_json must become the app config of the second start.
 * The first served remote config embeds the next app config under default_json. After the first
 * start the folder is rewritten with only a new marker, so the second half checks what that cached
 * default_json left. Play services' advertising id lookup is replaced by a Robolectric shadow that
 * returns a fixed id.
 */
package com.norvomex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.norvomex.base.grid.GridManager;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.util.AdvertisingIdManager;
import com.norvomex.remote.IvyRemoteConfig;
import com.norvomex.remote.RemoteTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IvySdkStartTest.PlayServicesAdId.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
public class IvySdkStartTest {

    /** The advertising id that Play services, which this machine lacks, would give. */
    @Implements(AdvertisingIdClient.class)
    public static class PlayServicesAdId {
        /**
         * Robolectric calls this in place of the real static lookup, because the class is listed
         * in the test's shadows and its package is instrumented.
         */
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startReachesEverySectionOwnerAndTheServersAppConfigIsTheNextStarts() throws Exception {
        // This is the app config served for the next start. Its adPingThreshold of 0.5 and its
        // remoteConfig block are what the second start must show.
        String next = "{\"appId\":\"example-app\",\"track\":{},\"remoteConfig\":{\"daily_bonus\":7},\"adPingThreshold\":0.5}";
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"first\",\"default_json\":" + next + "}"));
        StartSupport.start("first");
        IvySdk sdk = IvySdk.getInstance();

        assertEquals("example-app", sdk.getAppId());
        assertTrue(LocalStorage.Instance.decodeLong("_sdk_first_time_", 0L) > 0);
        assertTrue(LocalStorage.Instance.decodeBoolean("_app_new_user_", false));
        assertNotNull(sdk.getPay());
        assertNotNull(sdk.getGames());
        assertNotNull(sdk.getHelper());
        assertNotNull(sdk.getAdManager());
        // This is still the threshold from before default_json was cached; 0.5 only appears after
        // the second start.
        assertEquals(0.2, sdk.getAdPingThreshold(), 0);
        assertTrue(IvyRemoteConfig.getInstance().has("daily_bonus"));  // grid remote-config defaults
        RemoteTestSupport.await(() -> LocalStorage.Instance.decodeString("sdk_cache_user_tags", "").contains("DE"));
        // the trusted clock's tries and the advertising id that events carry as ga_id
        RemoteTestSupport.await(() -> !ShadowLog.getLogsForTag("ITAG_time").isEmpty());
        RemoteTestSupport.await(() -> "38400000-8cf0-11bd-b23e-10b96e40000d".equals(AdvertisingIdManager.getAdId()));

        // the server's default_json is the app config of the next start
        StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"second\"}");
        StartSupport.start("second");
        assertEquals(0.5, sdk.getAdPingThreshold(), 0);
        assertEquals("{\"daily_bonus\":7}", GridManager.getInstance().getGridConfig("remoteConfig", null));
        // On the second start the new-user flag reads false even with true as the default, so the
        // first start's stored state carried over.
        assertEquals(false, LocalStorage.Instance.decodeBoolean("_app_new_user_", true));
    }
}
