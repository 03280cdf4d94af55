package com.norvomex.core.payment;

import static com.norvomex.remote.RemoteTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.norvomex.base.billing.IIPurchaseResult;
import com.norvomex.base.track.TrackPlatform;
import com.norvomex.core.util.LoadingDialog;
import com.norvomex.track.IvyTrackTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// J16: payment on Play Billing, which has no store here: every bill ends unpaid
@RunWith(RobolectricTestRunner.class)
public class IvyPayTest {

    private final List<String> results = new ArrayList<>();
    private final IvyPay pay = new IvyPay();

    /** The SDK's pay callback as the start joins it: the host hears the result and the payment ends. */
    private final IIPurchaseResult callback = new IIPurchaseResult() {
        @Override
        public void onStoreInitialized(boolean succeed) {
            results.add("store:" + succeed);
        }

        @Override
        public void payResult(int result, int billId, String payload, String receipt, String token) {
            results.add(result + ":" + billId + ":" + payload + ":" + receipt);
            pay.endPay();
        }

        @Override
        public void onShippingResult(String id, boolean result) {
        }

        @Override
        public void logEvent(String event, String type, String src, Map<String, Object> params, List<TrackPlatform> platforms) {
        }
    };

    @Test
    public void aBillEndsUnpaidAndItsGoodsAnswerFromTheConfig() throws Exception {
        IvyTrackTest.startHub();
        // with an empty payment config there is no billing: a bill is refused with its own id
        pay.setup("app1", "", null, true, callback);
        pay.pay(1, "coins", "order-0");
        assertTrue(results.get(0).startsWith("2:1:"));
        pay.setup("app1", "{\"1\":{\"product_id\":\"coins_100\"},\"2\":{\"product_id\":\"vip\",\"type\":\"subs\"}}",
                null, true, callback);
        await(() -> results.contains("store:false"));
        assertFalse(pay.isPaymentInitialized());

        pay.pay(1, "coins", "order-1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog && !dialog.isShowing());
        assertEquals("2:1:order-1:null", results.get(2));

        JSONObject goods = new JSONObject(pay.getGoodsInfo(2));
        assertEquals("vip", goods.getString("product_id"));
        assertEquals("subs", goods.getString("type"));
        pay.queryPurchase(2);
        await(() -> results.size() == 4);
        assertEquals("2:2:null:null", results.get(3));

        // an unknown bill id is refused the same way, and the payment before it has ended
        pay.pay(99, "none", "order-2");
        assertEquals("2:99:order-2:null", results.get(4));
        assertEquals("{}", pay.getGoodsInfo(99));
    }
}
