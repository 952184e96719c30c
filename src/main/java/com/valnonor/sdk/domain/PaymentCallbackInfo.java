package com.valnonor.sdk.domain;

/**
 * What the game hears of a paid order.
 */
public class PaymentCallbackInfo {
    public String msg;
    /**
     * Filled from PaymentState.money when the service reports a third-party payment.
     */
    public double money;
}
