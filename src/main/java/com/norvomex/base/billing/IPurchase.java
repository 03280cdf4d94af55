package com.norvomex.base.billing;

public interface IPurchase {
    /**
     * mBillId is an int, the same type payResult reports as billId.
     */
    public void pay(int mBillId, String mProductId, String payload);
    public boolean isPaymentInitialized();
    public void queryPurchase(int type);
    public void shippingGoods(String mRPTransId);
    public String getGoodsInfo(int type);
}
