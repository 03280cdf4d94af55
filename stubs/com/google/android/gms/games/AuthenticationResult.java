// Stand-in for Play Games v2 (not served): the answer of a sign-in.
package com.google.android.gms.games;

public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
