/*
 * Puts a billing implementation behind IIPurchase. setup creates a GoogleBillingPurchase on a
 * background thread and then runs its setup on the main thread, with each hop carried by a
 * PaymentTask. The query and shipping methods pass through to purchaseImpl when it exists;
 * otherwise they return "{}", false or -1, or do nothing. pay allows one purchase at a time and
 * shows a loading dialog when an activity is available. endPay clears the flag and closes the
 * dialog; until it runs, further pay calls are refused.
 */
package com.norvomex.core.payment;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norvomex.base.ActivityUtil;
import com.norvomex.base.ILog;
import com.norvomex.base.billing.IIPurchase;
import com.norvomex.base.billing.IIPurchaseResult;
import com.norvomex.base.billing.IPurchaseResult;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;
import com.norvomex.core.util.LoadingDialog;
import com.norvomex.google.billing.GoogleBillingPurchase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IvyPay implements IIPurchase {
    private Dialog loadingDialog;
    public static final String TAG = "pay";
    private IIPurchase purchaseImpl;
    private IIPurchase enjoyPayPurchaseImpl;
    private IPurchaseResult callback;
    /**
     * Set by pay and cleared only in endPay; while it is true, pay records an error event and
     * starts nothing.
     */
    private boolean isPurchasing = false;
    /**
     * Single thread, so instantiation tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    @Override
    public void setup(String appId, String paymentConfig, String channel, boolean debug, IIPurchaseResult callback) {
        this.callback = callback;
        // Setup runs in two hops. The implementation is created on the background executor, then
        // its setup is posted to the main thread. paymentConfig and appId swap places in each
        // hop, so the inner setup receives them in the original order. The channel argument is not
        // passed on.
        executor.execute(new PaymentTask(this, paymentConfig, appId, debug, callback, 0));
    }

    /**
     * Runs on the executor thread. An empty config ends setup here and leaves purchaseImpl as it
     * was. The instance is built by reflection through the no-argument constructor, and any
     * failure is only logged.
     */
    private void instantiateBillingImplBody(String paymentConfig, String appId, boolean debug, IIPurchaseResult callback) {
        try {
            if (TextUtils.isEmpty(paymentConfig)) {
                ILog.w(TAG, "instantiate google billing impl failed: no config data");
                return;
            }
            ILog.d(TAG, "start instantiate google billing impl");
            Class<?> implClass = GoogleBillingPurchase.class;
            Object purchase = implClass.getDeclaredConstructor().newInstance();
            // The instance is stored, and the main-thread hop posted, only when it implements
            // IIPurchase; otherwise setup silently stops.
            if (purchase instanceof IIPurchase) {
                purchaseImpl = (IIPurchase) purchase;
                mainHandler.post(new PaymentTask(this, appId, paymentConfig, debug, callback, 1));
            }
        } catch (Exception e) {
            ILog.e(TAG, "instantiate google billing impl failed:" + e.getMessage());
        }
    }

    /**
     * Runs on the main thread, after instantiation; passes null in place of the channel.
     */
    private void forwardSetupBody(String appId, String paymentConfig, boolean debug, IIPurchaseResult callback) {
        if (purchaseImpl != null) {
            purchaseImpl.setup(appId, paymentConfig, null, debug, callback);
        } else {
            ILog.w(TAG, "google billing impl setup failed");
        }
    }

    /**
     * Static entry points that PaymentTask calls for its two modes.
     */
    public static void instantiateBillingImpl(IvyPay self, String paymentConfig, String appId, boolean debug, IIPurchaseResult callback) {
        self.instantiateBillingImplBody(paymentConfig, appId, debug, callback);
    }

    public static void forwardSetup(IvyPay self, String appId, String paymentConfig, boolean debug, IIPurchaseResult callback) {
        self.forwardSetupBody(appId, paymentConfig, debug, callback);
    }

    @Override
    public String getGoodsInfo(int billId) {
        if (purchaseImpl != null) {
            return purchaseImpl.getGoodsInfo(billId);
        }
        return "{}";
    }

    @Override
    public boolean isPaymentInitialized() {
        return purchaseImpl != null && purchaseImpl.isPaymentInitialized();
    }

    @Override
    public void pay(int i, String configData, String configData1) {
        if (isPurchasing) {
            TestManager.getInstance().addEvent("Payment", "当前正在付费，无法开始新的付费任务", EventState.ERROR, "billId=" + i);
        } else {
            // The flag is set before the dialog and the delegation, so any pay call made meanwhile
            // is refused.
            isPurchasing = true;

            try {
                // Without a current activity no dialog is shown, but the purchase still goes
                // ahead.
                if (ActivityUtil.getInstance().getActivity() != null) {
                    loadingDialog = new LoadingDialog(ActivityUtil.getInstance().getActivity());
                    loadingDialog.show();
                }

                if (purchaseImpl != null) {
                    TestManager.getInstance().addEvent("Payment", "开始付费任务", EventState.NORMAL, "billId=" + i);
                    purchaseImpl.pay(i, configData, configData1);
                } else {
                    TestManager.getInstance().addEvent("Payment", "付费平台未初始化", EventState.ERROR, "billId=" + i);
                    if (callback != null) {
                        // With no implementation, PAY_FAILED for this bill id goes to the callback
                        // stored by setup, if any.
                        callback.payResult(IPurchaseResult.PAY_FAILED, i, configData, null, null);
                    }
                }
            } catch (Exception e) {
                TestManager.getInstance().addEvent("Payment", "付费出错", EventState.ERROR, e.getMessage());
                // On an exception, endPay resets the flag and closes the dialog so that a new pay
                // can start.
                this.endPay();
            }
        }
    }

    @Override
    public void shippingGoods(String extra) {
        if (purchaseImpl != null) {
            purchaseImpl.shippingGoods(extra);
        }
    }

    @Override
    public void queryPurchase(int billId) {
        if (purchaseImpl != null) {
            purchaseImpl.queryPurchase(billId);
        }
    }

    @Override
    public int randomBillId() {
        if (purchaseImpl != null) {
            return purchaseImpl.randomBillId();
        }
        return -1;
    }

    /**
     * Clears the purchase flag and closes the dialog shown by pay; errors from dismiss are
     * ignored.
     */
    public void endPay() {
        isPurchasing = false;

        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception ignored) {

        }
    }
}
