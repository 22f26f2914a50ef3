// Stand-in for Google Sign-In (play-services-auth): there is no Google sign-in screen, so the
// sign-in intent carries the choice itself (the first "com.google" account AccountManager lists,
// or none). Signing out or revoking forgets the account GoogleSignIn remembers.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent();
        Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleSignIn.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name);
        }
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return new GoogleSignIn.CompletedTask<>(null, null);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.forget(context);
        return new GoogleSignIn.CompletedTask<>(null, null);
    }
}
