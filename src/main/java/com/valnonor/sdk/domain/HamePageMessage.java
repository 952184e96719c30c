package com.valnonor.sdk.domain;

/**
 * The answer of a confirm dialog: true for confirm, false for cancel.
 */
public interface HamePageMessage {

    /**
     * Called from the dialog's click handler, on the main thread.
     */
    void sendMessage(boolean isOk);
}
