// Stand-in for Google Play services auth's token service: a bearer token is issued only for the
// account the sign-in stand-in remembers as signed in, derived from the account name and scope
// ("standin." + URL-safe Base64 of "account|scope"); otherwise GoogleAuthException is thrown.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("not signed in: " + accountName);
        }
        byte[] grant = (accountName + "|" + scope).getBytes(StandardCharsets.UTF_8);
        return "standin." + Base64.encodeToString(grant, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    // Tokens are not stored anywhere, so there is nothing to invalidate.
    public static void clearToken(Context context, String token)
            throws GoogleAuthException, IOException {
    }
}
