// A plain stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services
// (not the real library).
package com.google.android.gms.common;

import android.content.Context;

/**
 * The stand-ins of this folder are always present, so the services are always available.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
