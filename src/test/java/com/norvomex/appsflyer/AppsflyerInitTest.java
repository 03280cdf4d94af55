/*
 * Checks, under Robolectric, that AppsflyerInit turns a conversion-data callback into stored
 * attribution values and passes the same map on to the game's callback. The test points App at the
 * Robolectric application and initialises LocalStorage, because every assertion reads back from
 * that storage. It then registers a callback through AppsflyerInit.init and feeds a hand-made
 * non-organic conversion map to a fresh AppsflyerInit, as the SDK's listener would receive it.
 */
package com.norvomex.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.track.IConversationCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsflyerInitTest {

    @Test
    public void conversionDataWritesTheAttributionKeysAndReachesTheCallback() throws Exception {
        // The application is set before checkInit, the same order LocalStorageTest uses; before
        // init the storage keeps nothing, so the decodes below would only return their defaults.
        App.setInstance(RuntimeEnvironment.getApplication());
        LocalStorage.Instance.checkInit();
        // A one-element array lets the anonymous callback record the map it is given, since a
        // local captured by an inner class must be effectively final.
        Object[] received = {null};
        IConversationCallback cb = new IConversationCallback() {
            public void onConversionDataSuccess(Map<String, Object> data) { received[0] = data; }
            public void onConversionDataFail(String error) { }
            public void onAppOpenAttribution(Map<String, String> data) { }
            public void onAttributionFailure(String error) { }
        };
        // Registers cb so that the later conversion callback has a game callback to forward to.
        AppsflyerInit.init(App.getInstance(), "devkey", false, cb);

        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "adnet_int");
        data.put("campaign", "spring");
        data.put("campaign_id", "c42");
        data.put("adset", "set1");
        // the SDK hands the conversion data to the listener AppsflyerInit gave it
        new AppsflyerInit(App.getInstance()).onConversionDataSuccess(data);

        // The expected keys show the stored shape: media source, campaign and campaign id go to
        // separate underscored keys, while cache_install_data holds a JSON object in which
        // campaign becomes campaign_name and adset becomes adset_name.
        LocalStorage s = LocalStorage.Instance;
        assertFalse(s.decodeString("appsflyer_id", "").isEmpty());
        assertEquals("adnet_int", s.decodeString("_af_media_source_", ""));
        assertEquals("spring", s.decodeString("_af_campaign_", ""));
        assertEquals("c42", s.decodeString("_af_campaign_id_", ""));
        // A positive value shows that a first-start time was recorded on this path.
        assertTrue(s.decodeLong("_first_start_timestamp", 0L) > 0);
        JSONObject install = new JSONObject(s.decodeString("cache_install_data", "{}"));
        assertEquals("adnet_int", install.getString("media_source"));
        assertEquals("spring", install.getString("campaign_name"));
        assertEquals("set1", install.getString("adset_name"));
        assertFalse(install.has("ad_id"));
        // assertSame rather than assertEquals: the callback must get the very map instance that
        // was passed in.
        assertSame(data, received[0]);
    }
}
