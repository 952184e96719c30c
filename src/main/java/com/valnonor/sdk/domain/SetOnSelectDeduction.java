package com.valnonor.sdk.domain;

/**
 * Hears the coupon picked in the coupon dialog, or null for none.
 */
public interface SetOnSelectDeduction {

    /**
     * Called on the main thread from the dialog's list click.
     */
    void getDeduction(ChargeCouponListResult.DataBean.CantUseListBean item);
}
