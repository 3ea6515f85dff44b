// A plain stand-in for com.google.android.gms.common.api.Scope of Google Play services (not the
// real library).
package com.google.android.gms.common.api;

/** An OAuth scope a GoogleApiClient asks for, such as Plus.SCOPE_PLUS_LOGIN. */
public class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
