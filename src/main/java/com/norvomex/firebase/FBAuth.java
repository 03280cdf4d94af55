/*
 * Each public operation starts a Firebase Task and attaches a listener object built with its
 * context and a kind number. The static handlers below turn the finished task into one report,
 * which logs a debug-hub event and calls the given IAuthResponse. Successful sign-ins and links
 * store their credential in the static lastCredential, which anonymous sign-in, logout and a
 * successful delete clear. delete, link and linkWithEmail first store a rerun of themselves in
 * refused. When their handler sees a recent-login refusal, reauthenticate signs in again with
 * lastCredential and retry runs refused once with reauth off, so a second refusal is reported
 * rather than retried.
 */
package com.norvomex.firebase;

import android.content.Intent;

import androidx.core.util.Consumer;
import com.norvomex.games.BoundCallbackAdapter;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.norvomex.base.ILog;
import com.norvomex.base.IUnProguard;
import com.norvomex.base.games.auth.AuthPlatforms;
import com.norvomex.base.games.auth.IAuthResponse;
import com.norvomex.base.games.auth.IAuthResult;
import com.norvomex.base.games.auth.IBaseAuth;
import com.norvomex.base.games.auth.IFirebaseAuthReload;
import com.norvomex.base.games.auth.IFirebaseUnlink;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Firebase Auth, platform "firebase": anonymous, email, email-link and other-platform sign-in (a Google id token, a
 * Play Games server auth code, a Facebook access token), account operations and linking. Results go to the
 * IAuthResponse given, with the reason as extra on failure. Deleting and linking, refused for want of a recent
 * login, sign in again with the last credential and run once more.
 */
public class FBAuth implements IBaseAuth, IUnProguard {
    private static final String TAG = "Firebase_Auth";
    private static final String FIREBASE = AuthPlatforms.LOGIN_PLATFORM_FIREBASE;
    // platform -> Firebase provider id; a re-authentication with one of them reports through ConsumerTaskListener
    // kind = its index here, with an email credential through the default kind
    private static final List<String> PLATFORMS = Arrays.asList(AuthPlatforms.LOGIN_PLATFORM_GOOGLE, AuthPlatforms.LOGIN_PLATFORM_PLAY_GAMES, AuthPlatforms.LOGIN_PLATFORM_FACEBOOK);
    /**
     * Parallel to PLATFORMS by index, so providerId turns the Facebook platform name into
     * FacebookAuthProvider.PROVIDER_ID. Names not in PLATFORMS pass through unchanged.
     */
    private static final List<String> PROVIDERS = Arrays.asList(GoogleAuthProvider.PROVIDER_ID, PlayGamesAuthProvider.PROVIDER_ID, FacebookAuthProvider.PROVIDER_ID);

    // the credential of the last sign-in, link or re-authentication: a recent login is made again with it
    private static AuthCredential lastCredential = null;

    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private IAuthResult globalAuthResult = null;
    // the operation a refusal for want of a recent login runs again once signed in anew
    private Runnable refused = null;

    @Override
    public void setup(String appId, JSONObject config, boolean isDebug, IAuthResult globalAuthResult) {
        this.globalAuthResult = globalAuthResult;
    }

    // the signed-in user stays signed in; without one, an anonymous account
    @Override
    public void login(IAuthResponse callback) {
        if (auth.getCurrentUser() != null) {
            // An existing user is reported as success with a null token, and no Task runs.
            report(callback, true, null, null);
        } else {
            signInAnonymously(callback);
        }
    }

    @Override
    public void autoLogin() {
        // Reports to the global result from setup. Before setup that is null, and only the debug
        // hub sees the outcome.
        login(globalAuthResult);
    }

    @Override
    public boolean getLoginStatus() {
        return auth.getCurrentUser() != null;
    }

    @Override
    public void loadLoginStatus() {

    }

    @Override
    public void logout() {
        // Clearing lastCredential keeps a later account from re-authenticating with this one's
        // credential. Only the global result is told.
        auth.signOut();
        lastCredential = null;
        if (globalAuthResult != null) {
            globalAuthResult.onLogout(FIREBASE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String getUserId() {
        FirebaseUser user = auth.getCurrentUser();
        return user != null ? user.getUid() : "";
    }

    @Override
    public String getUserInfo() {
        return userInfo(auth.getCurrentUser());
    }

    public void signInAnonymously(IAuthResponse response) {
        // Listener kind 2 with reauth false.
        auth.signInAnonymously().addOnCompleteListener(new BoolTaskListener(this, response, false, 2));
    }

    // platform is google, play_games or facebook; token is what that platform's sign-in gave
    public void signInWithCredential(String platform, String token, IAuthResponse response) {
        // reauth is false, so a plain sign-in is never retried.
        auth.signInWithCredential(credential(platform, token)).addOnCompleteListener(new BoolTaskListener(this, response, false, 0));
    }

    public void signInWithEmail(String email, String password, IAuthResponse response) {
        // Create-user and password sign-in share AuthResultListener, with kinds 0 and 1. Their
        // handlers keep an email credential on success.
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new AuthResultListener(response, email, password, 1));
    }

    public void signInWithEmailLink(String email, String link, IAuthResponse response) {
        // The link travels in the listener's second string, which the handler treats as the link.
        auth.signInWithEmailLink(email, link).addOnCompleteListener(new AuthCompleteListener(this, response, email, link, false, 0));
    }

    public void createUser(String email, String password, IAuthResponse response) {
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new AuthResultListener(response, email, password, 0));
    }

    public void sendPasswordResetEmail(String email, IAuthResponse response) {
        auth.sendPasswordResetEmail(email).addOnCompleteListener(new AuthResultListener(email, null, response, 2));
    }

    public void sendEmailVerification(IAuthResponse response) {
        // user reports the failure itself when nobody is signed in, so nothing else runs and no
        // Task starts.
        FirebaseUser user = user(response);
        if (user != null) {
            user.sendEmailVerification().addOnCompleteListener(new AuthResultListener(response, user.getEmail(), null, 3));
        }
    }

    // the user as the service has it now; onReload gets the user's info
    public void reload(IFirebaseAuthReload callback) {
        // Adapts the answer for onReload: the fresh user info on success, the failure reason
        // otherwise. Platform and token are dropped.
        IAuthResponse response = (platform, ok, token, extra) -> callback.onReload(ok, ok ? getUserInfo() : extra);
        FirebaseUser user = user(response);
        if (user != null) {
            user.reload().addOnCompleteListener(new UserTaskListener(this, response, user, false, 0));
        }
    }

    // the id token comes as the result's token
    public void getIdToken(boolean forceRefresh, IAuthResponse response) {
        FirebaseUser user = user(response);
        if (user != null) {
            user.getIdToken(forceRefresh).addOnCompleteListener(new UserTaskListener(this, response, user, forceRefresh, 1));
        }
    }

    public void delete(IAuthResponse response) {
        // The public entry allows one re-authentication round. The rerun stored in refused passes
        // false, so it cannot loop.
        delete(response, true);
    }

    public void link(String platform, String token, IAuthResponse response) {
        link(credential(platform, token), response, true);
    }

    public void linkWithEmail(String email, String password, IAuthResponse response) {
        linkWithEmail(email, password, response, true);
    }

    // what AndroidSdk.unlinkFirebase calls: a platform name or a provider id ("password" for email); onUnlinked gets
    // the user's info and the provider id
    public void unlink(String platform, IFirebaseUnlink callback) {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            // Without a user the callback still runs, with {} as the info, false, and the mapped
            // provider id.
            callback.onUnlinked(userInfo(null), false, providerId(platform));
        } else {
            user.unlink(providerId(platform)).addOnCompleteListener(new BoundCallbackAdapter(providerId(platform), callback, 0));
        }
    }

    private void delete(IAuthResponse response, boolean reauth) {
        FirebaseUser user = user(response);
        if (user != null) {
            // refused is set before the Task starts, so a refusal reruns exactly this delete with
            // the same response. The field is shared, so any delete or link started afterwards
            // replaces it.
            refused = () -> delete(response, false);
            user.delete().addOnCompleteListener(new UserTaskListener(this, response, user, reauth, 2));
        }
    }

    private void link(AuthCredential credential, IAuthResponse response, boolean reauth) {
        FirebaseUser user = user(response);
        if (user != null) {
            // The same credential object is reused for the rerun.
            refused = () -> link(credential, response, false);
            user.linkWithCredential(credential).addOnCompleteListener(new BoolTaskListener(this, response, reauth, 1));
        }
    }

    private void linkWithEmail(String email, String password, IAuthResponse response, boolean reauth) {
        FirebaseUser user = user(response);
        if (user != null) {
            refused = () -> linkWithEmail(email, password, response, false);
            user.linkWithCredential(EmailAuthProvider.getCredential(email, password))
                    .addOnCompleteListener(new AuthCompleteListener(this, response, email, password, reauth, 1));
        }
    }

    // the signed-in user, or a failure reported
    private FirebaseUser user(IAuthResponse response) {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            report(response, false, null, "no signed-in user");
        }
        return user;
    }

    private static AuthCredential credential(String platform, String token) {
        // Index 0 builds a Google credential from an id token and index 1 a Play Games one from a
        // server auth code. Facebook and any name not in PLATFORMS get a Facebook credential, so
        // an unknown platform's token is sent as a Facebook access token.
        switch (PLATFORMS.indexOf(platform)) {
            case 0:
                return GoogleAuthProvider.getCredential(token, null);
            case 1:
                return PlayGamesAuthProvider.getCredential(token);
            default:
                return FacebookAuthProvider.getCredential(token);
        }
    }

    private static String providerId(String platform) {
        int i = PLATFORMS.indexOf(platform);
        return i >= 0 ? PROVIDERS.get(i) : platform;
    }

    static String userInfo(FirebaseUser user) {
        // Gives {} for a null user. org.json's put drops the email key when getEmail returns null,
        // as it can for an anonymous account.
        JSONObject info = new JSONObject();
        try {
            if (user != null) {
                info.put("id", user.getUid());
                info.put("email", user.getEmail());
                info.put("anonymous", user.isAnonymous());
            }
        } catch (Exception e) {
            ILog.e(TAG, "user info: " + e.getMessage());
        }
        return info.toString();
    }

    private static void report(IAuthResponse response, Task task) {
        // The token is always null here, and a failure's reason is the Task's exception message.
        report(response, task.isSuccessful(), null, task.isSuccessful() ? null : task.getException().getMessage());
    }

    private static void report(IAuthResponse response, boolean isSuccessful, String token, String reason) {
        // The debug hub gets the reason or an empty string. A null response skips only the
        // callback.
        TestManager.getInstance().addEvent(TAG, isSuccessful ? "成功" : "失败", isSuccessful ? EventState.NORMAL : EventState.ERROR, reason == null ? "" : reason);
        if (response != null) {
            response.onLoginResult(FIREBASE, isSuccessful, token, reason);
        }
    }

    // a sign-in or link: its credential is kept for a later recent login
    private static void signedIn(IAuthResponse response, Task task, AuthCredential credential) {
        // A failed task or a null credential leaves the previously kept credential in place.
        if (task.isSuccessful() && credential != null) {
            lastCredential = credential;
        }
        report(response, task);
    }

    /**
     * A refusal for want of a recent login, when reauth allows it and a credential is kept: signs in again with
     * it, then the consumer that retry makes gets the outcome. False when the task's outcome is the answer.
     */
    private boolean reauthenticate(Task task, boolean reauth, Function<FirebaseAuthRecentLoginRequiredException, Consumer> retry) {
        FirebaseUser user = auth.getCurrentUser();
        // All four conditions must hold: reauth is still allowed, a user is signed in, a
        // credential is kept, and the exception is a recent-login refusal. Any other failure, and
        // every success, is reported by the caller as it is.
        if (!reauth || user == null || lastCredential == null || !(task.getException() instanceof FirebaseAuthRecentLoginRequiredException)) {
            return false;
        }
        // The consumer is built from the exception before the re-authentication starts, so retry
        // can still report that refusal if signing in again fails.
        Consumer consumer = retry.apply((FirebaseAuthRecentLoginRequiredException) task.getException());
        // The refused operation runs again only after this second Task completes.
        user.reauthenticate(lastCredential).addOnCompleteListener(new ConsumerTaskListener(consumer, PROVIDERS.indexOf(lastCredential.getProvider())));
        return true;
    }

    // after the re-authentication: the refused operation once more, or the refusal
    private void retry(IAuthResponse response, Exception refusal, Boolean reauthenticated) {
        // Only TRUE reruns the operation; false or null reports the original refusal's message
        // with a null token.
        if (Boolean.TRUE.equals(reauthenticated)) {
            refused.run();
        } else {
            report(response, false, null, refusal.getMessage());
        }
    }

    static void onAnonymousSignInComplete(FBAuth auth, IAuthResponse response, boolean reauth, Task task) {
        // A successful anonymous sign-in drops the kept credential, because an anonymous account
        // has none to reuse.
        if (task.isSuccessful()) {
            lastCredential = null;
        }
        report(response, task);
    }

    static void onSignInTaskComplete(FBAuth auth, IAuthResponse response, boolean reauth, Task task) {
        // AuthResult.getCredential can be null, and then the earlier credential is kept.
        signedIn(response, task, task.isSuccessful() ? ((AuthResult) task.getResult()).getCredential() : null);
    }

    static void onLinkTaskComplete(FBAuth auth, IAuthResponse response, boolean reauth, Task task) {
        // A link refused for want of a recent login goes through reauthenticate. Otherwise the
        // link's credential is kept like a sign-in's.
        if (!auth.reauthenticate(task, reauth, e -> new AuthBooleanResultConsumer(auth, response, e, 2))) {
            signedIn(response, task, task.isSuccessful() ? ((AuthResult) task.getResult()).getCredential() : null);
        }
    }

    static void onCreateUserComplete(IAuthResponse response, String email, String password, Task task) {
        // The email and password become the kept credential once the account exists.
        signedIn(response, task, EmailAuthProvider.getCredential(email, password));
    }

    static void onPasswordSignInComplete(IAuthResponse response, String email, String password, Task task) {
        signedIn(response, task, EmailAuthProvider.getCredential(email, password));
    }

    /**
     * Password reset and email verification only report; neither touches the kept credential.
     */
    static void onPasswordResetComplete(IAuthResponse response, String email, String password, Task task) {
        report(response, task);
    }

    static void onEmailVerificationComplete(IAuthResponse response, String email, String password, Task task) {
        report(response, task);
    }

    // password holds the sign-in link
    static void onEmailSignInComplete(FBAuth auth, IAuthResponse response, String email, String password, boolean reauth, Task task) {
        // A successful link sign-in keeps an email-link credential.
        signedIn(response, task, EmailAuthProvider.getCredentialWithLink(email, password));
    }

    static void onEmailLinkComplete(FBAuth auth, IAuthResponse response, String email, String password, boolean reauth, Task task) {
        // Outside a re-authentication, the email and password are kept as the credential when the
        // link succeeds.
        if (!auth.reauthenticate(task, reauth, e -> new AuthBooleanConsumer(auth, email, password, response, e, 0))) {
            signedIn(response, task, EmailAuthProvider.getCredential(email, password));
        }
    }

    static void onUserReloadComplete(FBAuth auth, IAuthResponse response, FirebaseUser user, boolean reauth, Task task) {
        report(response, task);
    }

    static void onUserTokenComplete(FBAuth auth, IAuthResponse response, FirebaseUser user, boolean reauth, Task task) {
        // The id token is the only result passed as token. On failure the token is null and the
        // reason is the exception message.
        report(response, task.isSuccessful(), task.isSuccessful() ? ((GetTokenResult) task.getResult()).getToken() : null,
                task.isSuccessful() ? null : task.getException().getMessage());
    }

    static void onUserDeleteComplete(FBAuth auth, IAuthResponse response, FirebaseUser user, boolean reauth, Task task) {
        // Only a finished delete clears the kept credential; a refusal sent to re-authentication
        // or a failed delete keeps it.
        if (!auth.reauthenticate(task, reauth, e -> new AuthBooleanResultConsumer(auth, response, e, 0))) {
            if (task.isSuccessful()) {
                lastCredential = null;
            }
            report(response, task);
        }
    }

    // an operation on the user that runs no more after
    static void onUserTaskComplete(FirebaseUser user, IAuthResponse response, Task task) {
        report(response, task);
    }

    static void onUserTaskFinished(FirebaseUser user, IAuthResponse response, Task task) {
        report(response, task);
    }

    static void onUserTaskDone(FirebaseUser user, IAuthResponse response, Task task) {
        report(response, task);
    }

    static void onUserTaskResult(FirebaseUser user, IAuthResponse response, Task task) {
        report(response, task);
    }

    // a re-authentication's outcome, for the consumer that retries
    static void onGoogleReauthComplete(Consumer consumer, Task task) {
        // The four re-authentication handlers differ only by provider, and each passes the Task's
        // success to the consumer as a Boolean.
        consumer.accept(task.isSuccessful());
    }

    static void onPlayGamesReauthComplete(Consumer consumer, Task task) {
        consumer.accept(task.isSuccessful());
    }

    static void onFacebookReauthComplete(Consumer consumer, Task task) {
        consumer.accept(task.isSuccessful());
    }

    static void onEmailReauthComplete(Consumer consumer, Task task) {
        consumer.accept(task.isSuccessful());
    }

    static void retryEmailLinkAfterReauth(FBAuth auth, String email, String password, IAuthResponse response, FirebaseAuthRecentLoginRequiredException e, Boolean ok) {
        // Each retry entry ignores its extra arguments and defers to retry, so the outcome depends
        // only on the flag and on refused.
        auth.retry(response, e, ok);
    }

    static void retryEmailUpdateAfterReauth(FBAuth auth, String email, String password, IAuthResponse response, FirebaseAuthRecentLoginRequiredException e, Boolean ok) {
        auth.retry(response, e, ok);
    }

    static void retryDeleteAfterReauth(FBAuth auth, IAuthResponse response, FirebaseAuthRecentLoginRequiredException e, Boolean ok) {
        auth.retry(response, e, ok);
    }

    static void retryUnlinkAfterReauth(FBAuth auth, IAuthResponse response, FirebaseAuthRecentLoginRequiredException e, Boolean ok) {
        auth.retry(response, e, ok);
    }

    static void retryLinkAfterReauth(FBAuth auth, IAuthResponse response, FirebaseAuthRecentLoginRequiredException e, Boolean ok) {
        auth.retry(response, e, ok);
    }

    static void retryProviderLinkAfterReauth(FBAuth auth, IAuthResponse response, FirebaseAuthRecentLoginRequiredException e, Boolean ok) {
        auth.retry(response, e, ok);
    }

    static void retryProviderUnlinkAfterReauth(FBAuth auth, IAuthResponse response, FirebaseAuthRecentLoginRequiredException e, Boolean ok) {
        auth.retry(response, e, ok);
    }

    static void retrySignOutAfterReauth(FBAuth auth, IAuthResponse response, FirebaseAuthRecentLoginRequiredException e, Boolean ok) {
        auth.retry(response, e, ok);
    }

    // BoundCallbackAdapter's completion of unlink
    public static void onUnlinkComplete(String providerId, IFirebaseUnlink callback, Task task) {
        // The debug hub gets the provider id as detail. The callback gets the current user's info,
        // read when the Task completes.
        TestManager.getInstance().addEvent(TAG, task.isSuccessful() ? "解绑成功" : "解绑失败", task.isSuccessful() ? EventState.NORMAL : EventState.ERROR, providerId);
        callback.onUnlinked(userInfo(FirebaseAuth.getInstance().getCurrentUser()), task.isSuccessful(), providerId);
    }
}
