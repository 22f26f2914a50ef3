// Stand-in for Google Play services: an OAuth scope named by its URI. The sign-in stand-in grants
// every scope, so nothing reads it back.
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
