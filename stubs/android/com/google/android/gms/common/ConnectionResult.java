// A plain stand-in for com.google.android.gms.common.ConnectionResult of Google Play services
// (not the real library).
package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * The outcome of a failed connection attempt: when the user can fix the problem, the screen that
 * lets them. The stand-in GoogleApiClient always connects, so none is made there.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final PendingIntent resolution;

    public ConnectionResult(PendingIntent resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
