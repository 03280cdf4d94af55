// Stand-in for Play Games v2 (not served): sign-in always answers signed in; a server auth code is made per request
// and kept until a refresh is forced.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class GamesSignInClient {
    static boolean signedIn;
    private static String serverAuthCode;

    public Task<AuthenticationResult> signIn() {
        signedIn = true;
        return isAuthenticated();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!signedIn) {
            return Tasks.forException(new IllegalStateException("not signed in"));
        }
        if (serverAuthCode == null || forceRefreshToken) {
            serverAuthCode = "4/" + UUID.randomUUID();
        }
        return Tasks.forResult(serverAuthCode);
    }
}
