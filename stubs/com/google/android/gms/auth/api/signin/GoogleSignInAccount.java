// Stand-in for Google Sign-In (play-services-auth): a signed-in Google account, known by its email
// (the name of the device account of type "com.google").
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, GoogleSignIn.ACCOUNT_TYPE);
    }
}
