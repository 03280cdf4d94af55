/*
 * Int stage codes 1, 3 and 4; no constant takes 2, so the range is not contiguous.
 */
package com.norvomex.base.billing;

public class PurchaseState {
    /**
     * 还没开始充值
     */
    public static final int PRE_ORDER = 1;
    /**
     * 充值结果
     */
    public static final int PAY_RESULT = 3;

    /**
     * 支付验证
     */
    public static final int VERIFICATION = 4;
}
