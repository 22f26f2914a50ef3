// Stand-in for Google Play services auth: the failure to get an OAuth token (the stand-in
// GoogleAuthUtil throws it when the account is not signed in).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException() {
    }

    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(Throwable cause) {
        super(cause);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
