/*
 * Common login contract extended by the Facebook, Google and Play Games interfaces; setup takes
 * configuration plus an IAuthResult, while login takes its own IAuthResponse.
 */
package com.norvomex.base.games.auth;

import android.content.Intent;

import org.json.JSONObject;

public interface IBaseAuth {
    void setup(String setupJson, JSONObject appConfig, boolean isDebug, IAuthResult callback);

    void login(IAuthResponse callback);
    void autoLogin();
    boolean getLoginStatus();
    void loadLoginStatus();
    void logout();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    String getUserId();

    String getUserInfo();
}
