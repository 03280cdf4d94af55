// Stand-in for firebase-auth's EmailAuthProvider (not served): email credentials, with a password or from a sign-in link.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(PROVIDER_ID, email, password);
    }

    public static AuthCredential getCredentialWithLink(String email, String link) {
        return new AuthCredential(PROVIDER_ID, email, null);
    }
}
