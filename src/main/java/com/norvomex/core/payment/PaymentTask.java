package com.norvomex.core.payment;

import com.norvomex.base.billing.IIPurchaseResult;

/**
 * Carries one step of IvyPay setup. Mode 0 creates the billing implementation; any other mode
 * forwards setup to it.
 */
public final class PaymentTask implements Runnable {
    public PaymentTask(IvyPay pay, String productId, String configData, boolean flag, IIPurchaseResult callback, int mode) {
        this.mode = mode;
        this.pay = pay;
        // In mode 0 this holds the publicKey from setup, in mode 1 its configData. The field names
        // do not match the contents.
        this.productId = productId;
        this.configData = configData;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                IvyPay.instantiateBillingImpl(
                        this.pay,
                        this.productId,
                        this.configData,
                        this.flag,
                        this.callback
                );
                break;
            default:
                IvyPay.forwardSetup(
                        this.pay,
                        this.productId,
                        this.configData,
                        this.flag,
                        this.callback
                );
                break;
        }

    }

    public final int mode;
    public final IvyPay pay;
    public final String productId;
    public final String configData;
    public final boolean flag;
    public final IIPurchaseResult callback;
}
