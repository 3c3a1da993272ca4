// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil: hands out tokens for the
// device's Google accounts without reaching Google. The token is the account name itself, which is how
// the Drive stand-in (stubs/server) knows the user.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName))
                return account.name;
        }
        throw new GoogleAuthException("BadUsername");
    }

    // Tokens are made afresh on every getToken, so there is nothing cached to drop.
    public static void invalidateToken(Context context, String token) {
    }
}
