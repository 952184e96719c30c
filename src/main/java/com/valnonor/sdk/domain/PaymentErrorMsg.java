package com.valnonor.sdk.domain;

/**
 * What the game hears of an order that was not paid. Code -1 means the user cancelled.
 */
public class PaymentErrorMsg {
    /**
     * The service's 支付失败 report leaves it at 0.
     */
    public int code;
    public String msg;
    public double money;
}
