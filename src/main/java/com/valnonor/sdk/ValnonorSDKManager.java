package com.valnonor.sdk;

import android.content.Context;
import android.content.Intent;

import com.valnonor.sdk.domain.OnPaymentListener;
import com.valnonor.sdk.ui.ChargeActivity;

/**
 * The SDK's entry point for a game. The first call with a context makes the single manager;
 * getInstance(null, null) returns it.
 */
public class ValnonorSDKManager {
    private static ValnonorSDKManager instance;
    private final Context context;

    private ValnonorSDKManager(Context context) {
        // Keeps the application context, so the static manager holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * A non-null listener becomes the one that hears how each checkout ends.
     */
    public static synchronized ValnonorSDKManager getInstance(Context context, OnPaymentListener listener) {
        // A null context before the first real call leaves instance null, and null is returned.
        if (instance == null && context != null) {
            instance = new ValnonorSDKManager(context);
        }
        if (listener != null) {
            // Static: the last non-null listener replaces any earlier one for every checkout.
            ChargeActivity.paymentListener = listener;
        }
        return instance;
    }

    /**
     * Opens the checkout again with the extras of the last one.
     */
    public void showPayDialog() {
        Intent intent = new Intent(context, ChargeActivity.class);
        // Copies the extras of ChargeActivity.instance's intent, so a checkout must have been
        // opened before.
        intent.putExtras(ChargeActivity.instance.getIntent());
        // Needed to start an activity from an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
