package com.norvomex.adstrategy.scheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdServer;
import com.norvomex.ads.AdCore;
import com.norvomex.ads.AdsTestSupport;
import com.norvomex.base.ad.AdType;
import com.norvomex.remote.RemoteTestSupport;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdAutoSchedulerTest {
    private static final String LOAD = "LOAD INTERSTITIAL：interstitial:admob:i";
    private AdsTestSupport ads;

    @After
    public void stop() {
        ads.ads.onDestroy();
    }

    private int loads() {
        return Collections.frequency(ads.hub("AdScheduler"), LOAD);
    }

    /** J6, group "new": a failed load backs off, a tick then loads to the target, memory pressure releases. */
    @Test
    public void schedulerLoadsBacksOffAndReleases() throws Exception {
        AdServer.setFill(false);
        ads = new AdsTestSupport("{\"strategy\":\"new\",\"adStrategy\":{\"launchPeriodMs\":0,\"startupTickIntervalMs\":1000,"
                + "\"otherRetryDelayMs\":60000},\"platforms\":{\"admob\":{}},"
                + "\"default\":{\"inter\":[{\"platform\":\"admob\",\"adUnit\":\"i\"}]}}");
        ads.awaitInited();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RemoteTestSupport.await(() -> ads.hub("AdScheduler").stream().anyMatch(info -> info.startsWith("LOAD_FAILED")));

        // No fill: no load again within the 60 s back-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, loads());

        // A tick past the back-off (ticks come every 20 s) loads, to the target of one ready ad.
        AdServer.setFill(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        RemoteTestSupport.await(() -> ads.ads.isAvailable(AdType.INTERSTITIAL));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(2, loads());

        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        RemoteTestSupport.await(() -> "memory_pressure_release".equals(ads.event("ad_strategy_scheduler_action").getString("reason")));
        assertEquals("RELEASE", ads.event("ad_strategy_scheduler_action").getString("action"));
    }

    /** J6: a banner released under memory pressure and given back within its refresh time shows when that time is up. */
    @Test
    public void releasedBannerShowsAgainAfterItsRefreshTime() throws Exception {
        ads = new AdsTestSupport("{\"strategy\":\"new\",\"adStrategy\":{\"launchPeriodMs\":0},\"platforms\":{\"admob\":{}},"
                + "\"default\":{\"banner\":[{\"platform\":\"admob\",\"adUnit\":\"b\",\"refreshSeconds\":120}]}}");
        ads.awaitInited();
        RemoteTestSupport.await(() -> ads.ads.isAvailable(AdType.BANNER));
        ads.ads.showBannerAd(0, "tag", "home", null);
        View banner = AdCore.getAds(AdType.BANNER).get(0).getView();
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        RemoteTestSupport.await(() -> banner.getVisibility() == View.GONE);

        // The pressure lasts 30 s; a tick after it (every 20 s) gives the banner back, shown once its 120 s are up.
        RemoteTestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return banner.getVisibility() == View.VISIBLE;
        });
    }
}
