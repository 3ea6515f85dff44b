// A plain stand-in for com.google.android.gms.plus.Plus of Google Play services (not the real
// library).
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * The Google+ API and login scope a GoogleApiClient is built with, and the account it signs in
 * with: the first Google account ("com.google") on the device.
 */
public class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static class AccountApi {

        /**
         * The name of the device's first Google account. Throws IllegalStateException when the
         * device has none.
         */
        public static String getAccountName(GoogleApiClient client) {
            Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
            if (accounts.length == 0) {
                throw new IllegalStateException("No Google account on this device");
            }
            return accounts[0].name;
        }

        /**
         * The stand-in keeps no chosen account (it always uses the device's first one), so there
         * is nothing to clear.
         */
        public static void clearDefaultAccount(GoogleApiClient client) {
        }
    }
}
