package com.norvomex.core.payment;

import com.norvomex.base.billing.IIPurchaseResult;

/**
 * Carries one hop of IvyPay's setup as a Runnable. Mode 0 calls IvyPay.instantiateBillingImpl, and
 * any other mode calls IvyPay.forwardSetup; both get the stored IvyPay, the two strings in stored
 * order, the debug flag and the callback. IvyPay submits mode 0 to its executor, and that hop
 * posts mode 1 to the main thread.
 */
public final class PaymentTask implements Runnable {
    public PaymentTask(IvyPay pay, String first, String second, boolean debug, IIPurchaseResult callback, int mode) {
        this.mode = mode;
        this.pay = pay;
        // In mode 0 first holds the paymentConfig from setup and second its appId, in mode 1 the
        // other way round.
        this.first = first;
        this.second = second;
        this.debug = debug;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                IvyPay.instantiateBillingImpl(
                        this.pay,
                        this.first,
                        this.second,
                        this.debug,
                        this.callback
                );
                break;
            default:
                IvyPay.forwardSetup(
                        this.pay,
                        this.first,
                        this.second,
                        this.debug,
                        this.callback
                );
                break;
        }

    }

    public final int mode;
    public final IvyPay pay;
    public final String first;
    public final String second;
    public final boolean debug;
    public final IIPurchaseResult callback;
}
