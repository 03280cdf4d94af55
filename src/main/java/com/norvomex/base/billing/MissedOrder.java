/*
 * Data holder for one order record. The constructor copies its twelve arguments into the
 * same-named public fields without any checks, so any reference field may be null. Because the
 * fields are not final, any code holding the object can change them later.
 */
package com.norvomex.base.billing;

public class MissedOrder {
    public String appId;
    public String uuid;
    public String rpDate;
    public String country;
    public String merchantTransactionId;
    public String orderId;
    public String environment;
    public int orderStatus;
    public String productId;
    public String name;
    public double usd;
    public String payload;

    /**
     * Arguments follow field declaration order; swapping two adjacent String arguments at a call
     * site still compiles without error.
     */
    public MissedOrder(String appId, String uuid, String rpDate, String country, String merchantTransactionId,
                       String orderId, String environment, int orderStatus, String productId, String name,
                       double usd, String payload) {
        this.appId = appId;
        this.uuid = uuid;
        this.rpDate = rpDate;
        this.country = country;
        this.merchantTransactionId = merchantTransactionId;
        this.orderId = orderId;
        this.environment = environment;
        this.orderStatus = orderStatus;
        this.productId = productId;
        this.name = name;
        this.usd = usd;
        this.payload = payload;
    }
}
