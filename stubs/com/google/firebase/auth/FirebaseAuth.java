// Stand-in for firebase-auth (not served): a sign-in service that keeps its users in memory, ids and tokens made from
// the input. Answers are completed Tasks, so their listeners run on the main thread as with the real service.
package com.google.firebase.auth;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    // "provider:identity" of each linked credential -> its user
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser = null;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(this, UUID.randomUUID().toString()), null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        AuthCredential credential = EmailAuthProvider.getCredential(email, password);
        if (accounts.containsKey(credential.key())) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "email already in use: " + email));
        }
        FirebaseUser user = new FirebaseUser(this, credential.key());
        user.add(credential);
        return signIn(user, null);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    // any link signs the email's owner in: there is no mail here to send one
    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        if (link == null || link.isEmpty()) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "no sign-in link"));
        }
        FirebaseUser user = accounts.get(EmailAuthProvider.getCredential(email, null).key());
        if (user == null) {
            user = new FirebaseUser(this, email);
            user.add(EmailAuthProvider.getCredential(email, null));
        }
        return signIn(user, null);
    }

    // a new identity makes a new user, a credential without a token is refused; a password must match the one kept
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.identity == null || credential.identity.isEmpty()) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "no token"));
        }
        FirebaseUser user = accounts.get(credential.key());
        if (user == null && credential.secret == null) {
            user = new FirebaseUser(this, credential.key());
            user.add(credential);
        } else if (user == null || !user.matches(credential)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "wrong email or password"));
        }
        return signIn(user, EmailAuthProvider.PROVIDER_ID.equals(credential.getProvider()) ? null : credential);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(EmailAuthProvider.getCredential(email, null).key())) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "no user with email " + email));
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }

    void remove(FirebaseUser user) {
        accounts.values().removeIf(u -> u == user);
        if (currentUser == user) {
            currentUser = null;
        }
    }

    private Task<AuthResult> signIn(FirebaseUser user, AuthCredential credential) {
        user.lastSignIn = SystemClock.elapsedRealtime();
        currentUser = user;
        return Tasks.forResult(new AuthResult(user, credential));
    }
}
