// A plain stand-in for com.google.android.gms.common.api.Api of Google Play services (not the real
// library).
package com.google.android.gms.common.api;

/** Names a service API a GoogleApiClient is built with, such as Plus.API. */
public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
