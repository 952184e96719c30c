package com.valnonor.sdk.domain;

import android.os.Build;

/**
 * The device that pays, as sent with each pay order.
 */
public class DeviceInfo {
    /**
     * Build.MODEL, read when the object is made.
     */
    public String devicename = Build.MODEL;
}
