// Stand-in for firebase-auth's GoogleAuthProvider (not served): a credential from the platform's token.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken, null);
    }
}
