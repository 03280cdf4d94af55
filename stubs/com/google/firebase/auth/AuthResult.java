// Stand-in for firebase-auth's AuthResult (not served): the user signed in or linked, and the credential of another
// platform that did it (null for email and anonymous sign-in, as with the real service).
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;
    private final AuthCredential credential;

    AuthResult(FirebaseUser user, AuthCredential credential) {
        this.user = user;
        this.credential = credential;
    }

    public FirebaseUser getUser() {
        return user;
    }

    public AuthCredential getCredential() {
        return credential;
    }
}
