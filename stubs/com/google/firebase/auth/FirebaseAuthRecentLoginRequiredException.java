// Stand-in for firebase-auth's FirebaseAuthRecentLoginRequiredException (not served): an operation refused for want of
// a recent sign-in.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
