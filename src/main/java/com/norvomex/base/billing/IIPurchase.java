/*
 * Adds a setup step with a result listener and an int bill-id source to IPurchase.
 */
package com.norvomex.base.billing;

public interface IIPurchase extends IPurchase {
    void setup(String appId, String uuid, String channel, boolean testMode, IIPurchaseResult result);

    int randomBillId();
}
