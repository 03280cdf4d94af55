/*
 * Extends login reporting with notices for platform initialization and for logout per platform.
 */
package com.norvomex.base.games.auth;

public interface IAuthResult extends IAuthResponse {
    void onPlatformsInitialized();
    void onLogout(String platform); // inform result
}
