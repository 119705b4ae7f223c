// Stand-in for GCM push registration, which no registry serves: no push service answers here, so it keeps
// the sender ids it is asked to register with and never holds a registration id.
package com.google.android.gcm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GCMRegistrar {
    private static final List<String> senderIds = new ArrayList<>();

    /**
     * Empty even after register, unlike the real registrar once GCM answers.
     */
    public static String getRegistrationId(Context context) {
        return "";
    }

    public static void register(Context context, String... senderIds) {
        Collections.addAll(GCMRegistrar.senderIds, senderIds);
    }
}
