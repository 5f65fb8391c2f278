/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil, the sign-in
 * service behind GoogleAccountCredential. Tokens come from the device's AccountManager for the
 * chosen Google account; when the account's authenticator first needs the user's approval, the
 * request throws UserRecoverableAuthException with the intent that asks for it.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                Bundle result;
                try {
                    result = manager.getAuthToken(account, scope, null, false, null, null).getResult();
                } catch (OperationCanceledException | AuthenticatorException e) {
                    throw new GoogleAuthException(e.getMessage());
                }
                Intent approval = result.getParcelable(AccountManager.KEY_INTENT);
                if (approval != null) {
                    throw new UserRecoverableAuthException("NeedPermission", approval);
                }
                return result.getString(AccountManager.KEY_AUTHTOKEN);
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    /**
     * Drops a token the server refused, so the next getToken asks for a new one.
     */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
