/*
 * Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException:
 * a token request that needs the user's approval, with the intent that asks for it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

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
