/*
 * Collects the host's options through chained setters, each returning the same Builder.
 * IvySdk.init copies debug into ILog.isDebug and TestManager and keeps the Builder. It then
 * forwards each part's result only to the callbacks that are non-null, so any setter can be
 * skipped.
 */
package com.norvomex.core;

import com.norvomex.base.ad.ivy.IvyAdCallbacks;
import com.norvomex.base.billing.IPurchaseResult;
import com.norvomex.base.games.IPlayGameEvents;
import com.norvomex.base.games.auth.IAuthResult;
import com.norvomex.base.helper.IHelperCallback;

/**
 * What the host hands to AndroidSdk.initWithBuilder: the debug option and the host's callbacks, which the SDK's
 * parts report to.
 */
public class Builder {
    /**
     * These fields are package-private, and IvySdk reads them directly. Each one stays null (debug
     * stays false) unless its setter runs, and every forward in IvySdk checks for that.
     */
    boolean debug;
    IPurchaseResult paymentCallback;
    IAuthResult authCallback;
    IPlayGameEvents gameEvents;
    IHelperCallback helperCallback;
    IvyAdCallbacks adCallbacks;

    public Builder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public Builder setPaymentCallback(IPurchaseResult callback) {
        this.paymentCallback = callback;
        return this;
    }

    public Builder setAuthCallback(IAuthResult callback) {
        this.authCallback = callback;
        return this;
    }

    public Builder setGameEvents(IPlayGameEvents events) {
        this.gameEvents = events;
        return this;
    }

    public Builder setHelperCallback(IHelperCallback callback) {
        this.helperCallback = callback;
        return this;
    }

    public Builder setAdCallbacks(IvyAdCallbacks callbacks) {
        this.adCallbacks = callbacks;
        return this;
    }
}
