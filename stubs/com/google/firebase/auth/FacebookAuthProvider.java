// Stand-in for firebase-auth's FacebookAuthProvider (not served): a credential from the platform's token.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken, null);
    }
}
