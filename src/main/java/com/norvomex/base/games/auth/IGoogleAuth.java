/*
 * Adds an ID token string accessor to the common login contract.
 */
package com.norvomex.base.games.auth;

public interface IGoogleAuth extends IBaseAuth {
    String getIdToken();
}
