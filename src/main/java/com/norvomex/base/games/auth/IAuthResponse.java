/*
 * Reports one login attempt: platform identifier, success flag, token and extra string.
 */
package com.norvomex.base.games.auth;

public interface IAuthResponse {
    void onLoginResult(String platform, boolean isSuccessful, String token, String extra);
}
