package com.norvomex.base.billing;

public interface IPurchase {
    /**
     * billId is an int, as payResult reports it.
     */
    public void pay(int billId, String productId, String payload);
    public boolean isPaymentInitialized();
    public void queryPurchase(int type);
    public void shippingGoods(String rpTransId);
    public String getGoodsInfo(int type);
}
