/*
 * Receives whether a reload succeeded, together with a setup JSON string.
 */
package com.norvomex.base.games.auth;

public interface IFirebaseAuthReload {
    void onReload(boolean isSuccessful, String setupJson);
}
