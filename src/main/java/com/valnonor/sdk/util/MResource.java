package com.valnonor.sdk.util;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the host app's package, so the SDK needs no R class.
 */
public class MResource {

    public static int getIdByName(Context context, String type, String name) {
        // Returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
