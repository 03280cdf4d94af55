package com.norvomex.base.billing;

public interface IPurchaseResult {

    /**
     * Values for payResult's result argument. UNSUPPORTED means the feature is absent, which is
     * not the same as a failed payment.
     */
    int UNSUPPORTED = 0;
    int PAY_SUCCEED = 1;
    int PAY_FAILED = 2;

    /**
     * 内购初始化成功与否的回调
     */
    void onStoreInitialized(boolean succeed);

    /**
     * 购买成功或者失败的回调
     * @param result
     *            0 没有该功能
     *            1 成功
     *            2 失败
     * @param billId
     *           商品ID
     * @param payload  传递的透传信息
     * @param receipt 收据
     * @param token token
     */
    void payResult(int result, int billId, String payload, String receipt, String token);

    /**
     * 发货的结果
     */
    void onShippingResult(String rpTranceId, boolean result);
}
