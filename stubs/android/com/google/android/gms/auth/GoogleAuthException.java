// A plain stand-in for com.google.android.gms.auth.GoogleAuthException of Google Play services
// (not the real library).
package com.google.android.gms.auth;

/** A failure to get an auth token. */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
