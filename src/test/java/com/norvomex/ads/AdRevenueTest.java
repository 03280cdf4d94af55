/*
 * Checks that showing an interstitial logs af_ad_revenue with its value, currency and placement,
 * and tags the user by eCPM. The remote default sets ad_value thresholds of high 20 and med 10,
 * and the test ad server reports a value of 12,500 in USD for the impression.
 */
package com.norvomex.ads;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.AdServer;
import com.norvomex.base.ad.AdType;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.remote.IvyRemoteConfig;
import com.norvomex.remote.RemoteTestSupport;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRevenueTest {

    /** J7: an impression's value logged as af_ad_revenue; the user tagged from the eCPM by the remote ad_value thresholds. */
    @Test
    public void revenueIsLoggedAndTagsTheUser() throws Exception {
        IvyRemoteConfig.getInstance().setDefaultData(Collections.singletonMap("ad_value", "{\"high\":20,\"med\":10}"));
        // Worked numbers: 12,500 becomes revenue 0.0125 (divided by one million) and an eCPM of
        // 12.5 (revenue times 1000), which lands in medium.
        AdServer.setValue(12_500, "USD");
        AdsTestSupport ads = new AdsTestSupport("{\"platforms\":{\"admob\":{}},"
                + "\"default\":{\"inter\":[{\"platform\":\"admob\",\"adUnit\":\"i\"}]}}");
        ads.awaitInited();
        // Showing needs a loaded interstitial, so the test polls until one is available.
        RemoteTestSupport.await(() -> ads.ads.isAvailable(AdType.INTERSTITIAL));

        ads.ads.showAd(AdType.INTERSTITIAL, "tag", "level_end", null);
        JSONObject revenue = ads.event("af_ad_revenue");
        assertEquals(0.0125, revenue.getDouble("revenue"), 1e-9);
        assertEquals("USD", revenue.getString("currency"));
        assertEquals("level_end", revenue.getString("ad_placement"));
        // An eCPM of 12.5 is at least med (10) and below high (20).
        assertEquals("medium", revenue.getString("ad_value"));
        // The tag is also kept in local storage under _sdk_ad_value_, not only sent with the
        // event.
        assertEquals("medium", LocalStorage.Instance.decodeString("_sdk_ad_value_", ""));
    }
}
