// Stand-in for Google Sign-In (play-services-auth): instead of Google's account service, the
// signed-in account is the one chosen through GoogleSignInClient's intent, remembered in a private
// SharedPreferences file of this stand-in until sign-out.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    static final String ACCOUNT_TYPE = "com.google";
    private static final String PREFS_NAME = "google_sign_in_standin";
    private static final String KEY_EMAIL = "signed_in_email";

    // getSignedInAccountFromIntent gets no Context, so the account is saved through the last
    // application context seen here (set by getClient and getLastSignedInAccount).
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        keep(context);
        String email = prefs(context).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        keep(context);
        return new GoogleSignInClient(context);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return new CompletedTask<>(null, new Exception("Sign-in failed: no Google account was chosen"));
        }
        Context context = appContext;
        if (context == null) {
            return new CompletedTask<>(null, new Exception("Sign-in failed: GoogleSignIn.getClient was never called"));
        }
        prefs(context).edit().putString(KEY_EMAIL, email).apply();
        return new CompletedTask<>(new GoogleSignInAccount(email), null);
    }

    static void forget(Context context) {
        prefs(context).edit().remove(KEY_EMAIL).apply();
    }

    private static void keep(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // A Task that is already complete: it calls a listener at once.
    static final class CompletedTask<T> extends Task<T> {

        private final T result;
        private final Exception failure;

        CompletedTask(T result, Exception failure) {
            this.result = result;
            this.failure = failure;
        }

        @Override
        public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
            if (failure == null) {
                listener.onSuccess(result);
            }
            return this;
        }

        @Override
        public Task<T> addOnFailureListener(OnFailureListener listener) {
            if (failure != null) {
                listener.onFailure(failure);
            }
            return this;
        }
    }
}
