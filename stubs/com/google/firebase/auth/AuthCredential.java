// Stand-in for firebase-auth's AuthCredential (not served): a provider id, the identity it names (an email or a
// platform's token) and, for email, the password.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    final String identity;
    final String secret;

    AuthCredential(String provider, String identity, String secret) {
        this.provider = provider;
        this.identity = identity;
        this.secret = secret;
    }

    public String getProvider() {
        return provider;
    }

    String key() {
        return provider + ":" + identity;
    }
}
