// A plain stand-in for com.google.android.gms.auth.GoogleAuthUtil of Google Play services (not the
// real library).
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Hands out auth tokens that name the account they belong to: "gtoken:" + the account name. The
 * backend replacement accepts such a token as googlePlusCode and signs in that account.
 */
public class GoogleAuthUtil {
    public static final String TOKEN_PREFIX = "gtoken:";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return TOKEN_PREFIX + accountName;
    }

    /**
     * Tokens are made afresh from the account name on each getToken, so there is no cached one to
     * clear.
     */
    public static void clearToken(Context context, String token) {
    }
}
