/*
 * Drives Facebook login and keeps the result flow in one place. setup initialises the Facebook SDK
 * if needed and registers a login callback with LoginManager. login either reports an active token
 * at once or opens the login screen, whose outcome returns through the CallbackManager once the
 * host forwards onActivityResult. Every outcome passes through report, which logs a debug-hub
 * event and calls the response of the latest login. Friends are cached as a JSON string, which
 * logout resets to an empty array.
 */
package com.norvomex.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.IUnProguard;
import com.norvomex.base.games.auth.AuthPlatforms;
import com.norvomex.base.games.auth.IAuthResponse;
import com.norvomex.base.games.auth.IAuthResult;
import com.norvomex.base.games.auth.IFacebookAuth;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook login through the Facebook SDK's LoginManager, platform "facebook". A valid access token already there
 * counts as signed in. getFriends answers with the friends the last Graph request found and asks again.
 */
public class FacebookAuth implements IFacebookAuth, IUnProguard {
    private static final String TAG = "Facebook_Auth";
    private static final String FACEBOOK = AuthPlatforms.LOGIN_PLATFORM_FACEBOOK;

    /**
     * Fed only by onActivityResult; without that forwarding, the callback registered in setup
     * never fires.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    private IAuthResult globalAuthResult = null;
    // the login in progress reports here
    private IAuthResponse authResponse = null;
    // the friends who use the app too, a JSON array of {"id","name"}
    private String friends = "[]";

    /**
     * config names the Facebook app (app_id, client_token) for when event tracking hasn't set the SDK up.
     */
    @Override
    public void setup(String appId, JSONObject config, boolean isDebug, IAuthResult globalAuthResult) {
        this.globalAuthResult = globalAuthResult;
        try {
            // The app id and client token are taken from config only when the SDK is not
            // initialised yet, and missing keys give empty strings.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.setApplicationId(config.optString("app_id"));
                FacebookSdk.setClientToken(config.optString("client_token"));
                FacebookSdk.sdkInitialize(App.getInstance());
            }
            // Each setup registers a new callback on the shared LoginManager with this instance's
            // CallbackManager.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    report(true, result.getAccessToken().getToken(), null);
                }

                @Override
                public void onCancel() {
                    report(false, null, "cancel");
                }

                @Override
                public void onError(FacebookException e) {
                    report(false, null, e.getMessage());
                }
            });
        } catch (Exception e) {
            // A failure is only logged, with no report to any response.
            ILog.e(TAG, "facebook init failed:" + e.getMessage());
        }
    }

    @Override
    public void login(IAuthResponse callback) {
        // A null callback falls back to the global result. A later login replaces this response,
        // so an earlier pending login's outcome goes to the newer one.
        authResponse = callback != null ? callback : globalAuthResult;
        if (AccessToken.isCurrentAccessTokenActive()) {
            // An active token reports success at once with that token and opens no login screen.
            report(true, requireAccessToken(), null);
            return;
        }
        Activity activity = ActivityUtil.getInstance().getActivity();
        if (activity == null) {
            // Without a current Activity, the login fails at once with the reason invalid
            // activity.
            report(false, null, "invalid activity");
            return;
        }
        TestManager.getInstance().addEvent(TAG, "开始登录", EventState.NORMAL, "");
        // Asks for public_profile and user_friends; the latter is what the me/friends request in
        // getFriends needs.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
    }

    @Override
    public void autoLogin() {
        // Acts only on an active token, and then login reports success to the global result; no
        // screen opens here.
        if (AccessToken.isCurrentAccessTokenActive()) {
            login(globalAuthResult);
        }
    }

    @Override
    public boolean getLoginStatus() {
        return AccessToken.isCurrentAccessTokenActive();
    }

    @Override
    public void loadLoginStatus() {

    }

    @Override
    public void logout() {
        // Only the global result hears of the logout, not the response of the last login.
        LoginManager.getInstance().logOut();
        friends = "[]";
        if (globalAuthResult != null) {
            globalAuthResult.onLogout(FACEBOOK);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getUserId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null ? token.getUserId() : "";
    }

    @Override
    public String getUserInfo() {
        JSONObject info = new JSONObject();
        try {
            // Without an active token the answer is {}, and a missing Profile gives an empty name
            // and photo.
            if (AccessToken.isCurrentAccessTokenActive()) {
                Profile profile = Profile.getCurrentProfile();
                info.put("id", getUserId());
                info.put("name", profile != null ? profile.getName() : "");
                info.put("photo", profile != null ? String.valueOf(profile.getProfilePictureUri(200, 200)) : "");
                info.put("token", requireAccessToken());
            }
        } catch (Exception e) {
            ILog.e(TAG, "user info: " + e.getMessage());
        }
        return info.toString();
    }

    @Override
    public String requireAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null ? token.getToken() : "";
    }

    @Override
    public String getFriends() {
        if (AccessToken.isCurrentAccessTokenActive()) {
            // The Graph request runs asynchronously, so the value returned is the list cached
            // before this call. The first call after login returns [], and its answer can only
            // show up on a later call. Without an active token no request is made.
            GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/friends", new ResponseDispatcher(this, 0)).executeAsync();
        }
        return friends;
    }

    private void report(boolean isSuccessful, String token, String reason) {
        // The debug hub gets the reason, or an empty string when it is null. The response gets the
        // reason as extra, which is null on success.
        TestManager.getInstance().addEvent(TAG, isSuccessful ? "登录成功" : "登录失败", isSuccessful ? EventState.NORMAL : EventState.ERROR, reason == null ? "" : reason);
        if (authResponse != null) {
            authResponse.onLoginResult(FACEBOOK, isSuccessful, token, reason);
        }
    }

    // the answer to me/friends: {"data":[{"id","name"}, ...], ...}
    static void handleGraphResponse(FacebookAuth auth, GraphResponse response) {
        // An error, or an answer without data, keeps the list cached so far.
        if (response.getError() != null) {
            ILog.e(TAG, "friends failed: " + response.getError().getErrorMessage());
            return;
        }
        JSONObject body = response.getJSONObject();
        JSONArray data = body != null ? body.optJSONArray("data") : null;
        if (data != null) {
            auth.friends = data.toString();
        }
    }
}
