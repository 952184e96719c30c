package com.valnonor.sdk.pay;

/**
 * The payment in progress, written by the checkout on submit and read by the service that
 * watches a third-party payment.
 */
public class PaymentState {
    public static double money;
    public static String productName;
    /**
     * Changing it ends any running watch of the older order.
     */
    public static String orderId;
    public static String payChannel;
}
