// Stand-in for firebase-auth's PlayGamesAuthProvider (not served): a credential from the platform's token.
package com.google.firebase.auth;

public class PlayGamesAuthProvider {
    public static final String PROVIDER_ID = "playgames.google.com";

    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential(PROVIDER_ID, serverAuthCode, null);
    }
}
