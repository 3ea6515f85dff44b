// A plain stand-in for com.google.android.gms.auth.UserRecoverableAuthException of Google Play
// services (not the real library).
package com.google.android.gms.auth;

import android.content.Intent;

/** An auth failure the user can fix on the screen its intent opens (e.g. by giving consent). */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
