// Stand-in for firebase-auth's FirebaseUser (not served): a user of the in-memory sign-in service. Deleting and linking
// need a sign-in of the last five minutes, as with the real service.
package com.google.firebase.auth;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class FirebaseUser {
    private static final long RECENT_LOGIN_MS = 5 * 60 * 1000;

    private final FirebaseAuth auth;
    private final String uid;
    // provider id -> the credential linked for it
    private final Map<String, AuthCredential> providers = new LinkedHashMap<>();
    private boolean deleted = false;
    long lastSignIn;

    FirebaseUser(FirebaseAuth auth, String seed) {
        this.auth = auth;
        // The uid is a name-based hash of the seed here, so one seed always gives the same uid;
        // Firebase assigns its own.
        this.uid = UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "").substring(0, 28);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        AuthCredential password = providers.get(EmailAuthProvider.PROVIDER_ID);
        return password == null ? null : password.identity;
    }

    public boolean isAnonymous() {
        return providers.isEmpty();
    }

    public Task<Void> reload() {
        return deleted ? Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "user deleted")) : Tasks.forResult(null);
    }

    // the token names the user and the sign-in: it is the same until the next one
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored here, unlike Firebase, where true always fetches a fresh token
        // from the server.
        return Tasks.forResult(new GetTokenResult(uid + "." + Long.toHexString(lastSignIn)));
    }

    public Task<Void> sendEmailVerification() {
        // No mail is sent in this stub; Firebase sends a verification email to the user's address.
        return getEmail() == null ? Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "user has no email")) : Tasks.forResult(null);
    }

    public Task<Void> delete() {
        if (!recent()) {
            return Tasks.forException(recentLoginRequired());
        }
        deleted = true;
        auth.remove(this);
        return Tasks.forResult(null);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        if (!recent()) {
            return Tasks.forException(recentLoginRequired());
        }
        if (providers.containsKey(credential.getProvider()) || auth.accounts.containsKey(credential.key())) {
            return Tasks.forException(new FirebaseAuthException("ERROR_CREDENTIAL_ALREADY_IN_USE", "credential already linked"));
        }
        add(credential);
        return Tasks.forResult(new AuthResult(this, EmailAuthProvider.PROVIDER_ID.equals(credential.getProvider()) ? null : credential));
    }

    public Task<AuthResult> unlink(String providerId) {
        AuthCredential credential = providers.remove(providerId);
        if (credential == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_NO_SUCH_PROVIDER", "not linked: " + providerId));
        }
        auth.accounts.remove(credential.key());
        return Tasks.forResult(new AuthResult(this, null));
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!matches(credential)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "credential of another user"));
        }
        lastSignIn = SystemClock.elapsedRealtime();
        return Tasks.forResult(null);
    }

    boolean matches(AuthCredential credential) {
        AuthCredential linked = providers.get(credential.getProvider());
        return linked != null && linked.identity.equals(credential.identity) && Objects.equals(linked.secret, credential.secret);
    }

    void add(AuthCredential credential) {
        providers.put(credential.getProvider(), credential);
        auth.accounts.put(credential.key(), this);
    }

    private boolean recent() {
        return SystemClock.elapsedRealtime() - lastSignIn < RECENT_LOGIN_MS;
    }

    private static FirebaseAuthRecentLoginRequiredException recentLoginRequired() {
        return new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN", "this operation needs a recent sign-in");
    }
}
