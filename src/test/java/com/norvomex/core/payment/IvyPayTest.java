/*
 * Checks payments when Play Billing has no store: the start reports the store as not initialized.
 * Each bill ends at the host with pay result 2, whether it comes from the debug hub's pay button,
 * a purchase query or an unknown id. Goods info is answered from the config by bill id.
 */
package com.norvomex.core.payment;

import static com.norvomex.core.StartSupport.host;
import static com.norvomex.remote.RemoteTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.norvomex.base.test.TestManager;
import com.norvomex.core.IvySdk;
import com.norvomex.core.StartSupport;
import com.norvomex.core.util.LoadingDialog;
import com.norvomex.remote.RemoteTestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// J16: payment on Play Billing, which has no store here: every bill ends unpaid
@RunWith(RobolectricTestRunner.class)
public class IvyPayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void billsFromTheDebugHubEndUnpaidAtTheHostAndGoodsAnswerFromTheConfig() throws Exception {
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\"}"));
        StartSupport.start("m");
        IvyPay pay = IvySdk.getInstance().getPay();
        await(() -> host().contains("store initialized: false"));
        assertFalse(pay.isPaymentInitialized());

        TestManager.getInstance().pay();  // the debug hub's pay button
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A loading dialog was created for the payment but is no longer showing by the time it is
        // read.
        assertTrue(dialog instanceof LoadingDialog && !dialog.isShowing());
        await(() -> host().stream().anyMatch(line -> line.startsWith("pay result 2 for bill ")));
        // the payment has ended, so the next one is accepted
        TestManager.getInstance().pay();
        // The hub's second pay is accepted only because the first has ended, which the count
        // reaching 2 shows.
        await(() -> host().stream().filter(line -> line.startsWith("pay result 2")).count() == 2);

        JSONObject goods = new JSONObject(pay.getGoodsInfo(2));
        assertEquals("vip_month", goods.getString("product_id"));
        assertEquals("subs", goods.getString("type"));
        pay.queryPurchase(2);
        await(() -> host().stream().filter(line -> line.startsWith("pay result 2")).count() == 3);
        // The newest host line names bill 2, so the query's result belongs to the queried bill.
        assertEquals("pay result 2 for bill 2", host().get(host().size() - 1));

        // an unknown bill id is refused the same way
        pay.pay(99, "none", "order-2");
        // The line is read right after pay with no wait, so the refusal of an unknown id reaches
        // the host before pay returns.
        assertEquals("pay result 2 for bill 99", host().get(host().size() - 1));
        assertEquals("{}", pay.getGoodsInfo(99));
    }
}
