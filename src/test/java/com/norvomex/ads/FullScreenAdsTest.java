package com.norvomex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvomex.base.ad.AdType;
import com.norvomex.remote.RemoteTestSupport;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {

    /** J4: an interstitial and a rewarded ad loaded and shown, the host told; none ready fails; the interstitial cooldown. */
    @Test
    public void loadsAndShowsInterstitialAndRewarded() throws Exception {
        AdsTestSupport ads = new AdsTestSupport("{\"platforms\":{\"admob\":{}},\"default\":{\"inter_cd\":{\"days\":[0],\"cd\":[60]},"
                + "\"inter\":[{\"platform\":\"admob\",\"adUnit\":\"i\"}],\"reward\":[{\"platform\":\"admob\",\"adUnit\":\"r\"}]}}");
        ads.awaitInited();
        RemoteTestSupport.await(() -> ads.ads.isAvailable(AdType.INTERSTITIAL) && ads.ads.isAvailable(AdType.REWARDED));
        assertTrue(ads.host.containsAll(Arrays.asList("loaded INTERSTITIAL", "loaded REWARDED")));
        ads.host.clear();

        ads.ads.showAd(AdType.INTERSTITIAL, "tag", "level_end", "{\"level\":3}");
        assertEquals(3, ads.event("sdk_ad_closed").getIntValue("level"));
        ads.ads.showAd(AdType.REWARDED, "tag", "double_coins", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The rewarded ad is used up and its reload waits a second: none is ready.
        ads.ads.showAd(AdType.REWARDED, "tag", "double_coins", null);
        assertEquals(Arrays.asList("shown INTERSTITIAL", "closed INTERSTITIAL false",
                "shown REWARDED", "closed REWARDED true", "showFail REWARDED"), ads.host);
        assertEquals("double_coins", ads.event("sdk_ad_rewarded").getString("ad_placement"));
        ads.host.clear();

        // Within 60 s of the close another interstitial is held back, though one has loaded again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ads.ads.isAvailable(AdType.INTERSTITIAL));
        assertFalse(ads.ads.isInterstitialAdAllowed());
        ads.ads.showAd(AdType.INTERSTITIAL, "tag", "level_end", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.host.contains("shown INTERSTITIAL"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(ads.ads.isInterstitialAdAllowed());
    }
}
