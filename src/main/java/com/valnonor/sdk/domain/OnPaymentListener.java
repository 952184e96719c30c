package com.valnonor.sdk.domain;

/**
 * Implemented by the game to hear how a checkout ended.
 */
public interface OnPaymentListener {

    void paymentSuccess(PaymentCallbackInfo info);

    /**
     * Also called when the player cancels, with code -1.
     */
    void paymentError(PaymentErrorMsg errorMsg);
}
