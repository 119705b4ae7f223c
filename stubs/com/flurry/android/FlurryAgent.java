// Stand-in for Flurry's analytics agent, which no registry serves: it only keeps the user id it is given.
package com.flurry.android;

public final class FlurryAgent {
    private static String userId;

    public static void setUserId(String userId) {
        FlurryAgent.userId = userId;
    }
}
