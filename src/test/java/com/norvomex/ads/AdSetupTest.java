package com.norvomex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvomex.base.ad.AdType;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.remote.RemoteTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSetupTest {

    /** J3: sampling, a bx picked by a rule, each platform started, then sdk_ads_init, sdk_ads_complete and onInited. */
    @Test
    public void setUpFromTheAdsConfig() throws Exception {
        AdsTestSupport ads = new AdsTestSupport("{\"sample_rate\":0,\"platforms\":{\"admob\":{},\"aps\":{\"appKey\":\"k\"}},"
                + "\"rules\":[{\"priority\":0,\"expName\":\"paid\",\"condition\":[[{\"key\":\"media_source\",\"include\":[\"ads\"]}]],\"bx\":\"b1\"},"
                + "{\"priority\":1,\"expName\":\"new_api\",\"condition\":[[{\"key\":\"api_version\",\"include\":[30,100]}]],\"bx\":\"b2\"}],"
                + "\"b2\":{\"inter\":[{\"platform\":\"admob\",\"adUnit\":\"i2\",\"amazonSlotId\":\"s1\"}]},"
                + "\"default\":{}}");
        assertFalse(LocalStorage.Instance.decodeBoolean("_sampled_user_", true));
        assertEquals("b2", LocalStorage.Instance.decodeString("_bx_id_", ""));
        assertEquals("new_api", LocalStorage.Instance.decodeString("_last_exp_", ""));

        ads.awaitInited();
        // AdMob (and APS, for the slot id) started: b2's interstitial loads.
        RemoteTestSupport.await(() -> ads.ads.isAvailable(AdType.INTERSTITIAL));
        assertEquals("admob", ads.event("sdk_ads_init").getString("ad_network"));
        assertEquals("origin", ads.event("sdk_ads_complete").getString("ad_strategy_group"));
        // A user out of the sample logs no load funnel, but a close timed from its show.
        assertFalse(ads.hub("IVY").contains("sdk_ad_request"));
        ads.ads.showAd(AdType.INTERSTITIAL, "tag", "level_end", null);
        assertEquals(0, ads.event("sdk_ad_closed").getLongValue("ad_duration"));
    }

    /** A platform that reports its start after the ads are destroyed sets nothing up and breaks nothing. */
    @Test
    public void platformStartedAfterDestroyIsIgnored() throws Exception {
        AdsTestSupport ads = new AdsTestSupport("{\"platforms\":{\"admob\":{}},\"default\":{}}");
        ads.ads.onDestroy();
        ads.ads.onInitialized("", "admob");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.inited);
    }

    /** An ads config without platforms sets nothing up: the host's calls find no ad and nothing breaks. */
    @Test
    public void configWithoutPlatformsSetsNothingUp() throws Exception {
        AdsTestSupport ads = new AdsTestSupport("{\"default\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        ads.ads.showAd(AdType.REWARDED, "tag", "place", null);
        assertFalse(ads.ads.isAvailable(AdType.REWARDED));
        assertFalse(ads.inited);
        assertTrue(ads.host.isEmpty());
    }
}
