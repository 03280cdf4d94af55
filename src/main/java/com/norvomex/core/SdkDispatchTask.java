/*
 * Runnable that dispatches by kind: 0 runs IvySdk.runStartupTask, 1 runs IvySdk.runResumeTask, and
 * any other kind calls startPaymentEvent.
 */
package com.norvomex.core;

public final class SdkDispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public SdkDispatchTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // target must match the kind, an IvySdk for 0 and 1 and an IvySdk$3 otherwise, or the cast
        // throws ClassCastException.
        switch (kind) {
            case 0:
                IvySdk.runStartupTask((IvySdk) target);
                break;
            case 1:
                IvySdk.runResumeTask((IvySdk) target);
                break;
            default:
                ((IvySdk$3) target).startPaymentEvent();
                break;
        }
    }
}
