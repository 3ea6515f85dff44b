package com.adjust.sdk;

/**
 * A plain stand-in for the Adjust attribution SDK, which no registry serves here: it accepts the
 * events the app tracks and sends them nowhere.
 */
public class Adjust {

    public static void trackEvent(AdjustEvent event) {
    }
}
