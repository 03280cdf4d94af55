/*
 * Receives the outcome of unlinking a provider, identified by provider id.
 */
package com.norvomex.base.games.auth;

public interface IFirebaseUnlink {
    void onUnlinked(String setupJson, boolean isSuccessful, String providerId);
}
