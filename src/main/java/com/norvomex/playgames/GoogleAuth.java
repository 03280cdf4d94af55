/*
 * Signs a player in with Google through the AndroidX Credential Manager, turns the returned Google
 * ID token into a small JSON user record, and can confirm the token with a server before it
 * reports success. setup stores the app id and config and may start a silent sign-in right away,
 * while login starts an interactive sign-in that tries previously authorized accounts first and
 * then all accounts once. Both paths pass the response through handleSignResult, then
 * loadUserInfo, then optionally verifyLogin on an IO scheduler, with the verified outcome
 * delivered on the main thread. The fields isAuthenticated, idToken and userInfo are state shared
 * by these callbacks and reset by logout.
 */
package com.norvomex.playgames;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.IUnProguard;
import com.norvomex.base.games.auth.IAuthResponse;
import com.norvomex.base.games.auth.IAuthResult;
import com.norvomex.base.games.auth.IGoogleAuth;
import com.norvomex.base.http.HttpUtil;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.util.rx.Observer;
import com.norvomex.base.util.rx.RxAndroid;
import com.norvomex.base.util.rx.Schedulers;
import com.norvomex.base.util.rx.SimpleRxJust;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The IGoogleAuth methods are the entry points; setup has to run before login or autoLogin,
 * otherwise webClientId and verifyUrl are still null and the global listener is missing, so
 * autoLogin results reach no one.
 */
public class GoogleAuth implements IGoogleAuth, IUnProguard {
    private static final String TAG = "G+";
    /**
     * Sent as "app_id" in the body of every verifyLogin request; empty until setup runs.
     */
    private String appId = "";
    /**
     * Passed to the Google ID option as the server client id; while it is null,
     * buildGoogleSignOption only logs a warning and builds the option without it.
     */
    private String webClientId = null;
    private final CredentialManager credentialManager;

    /**
     * Receives autoLogin results and logout notices, and also stands in for the per-call listener
     * when login is given null.
     */
    private IAuthResult globalAuthResult = null;
    private boolean isAuthenticated = false;
    /**
     * JSON text with keys id, name, photo and token after a sign-in; "{}" when signed out, which
     * makes getUserId return an empty string.
     */
    private String userInfo = "{}";

    /**
     * When null or empty, a sign-in counts as successful without any server check.
     */
    private String verifyUrl = null;
    /**
     * Raw ID token from the latest accepted credential; loadUserInfo reads this field rather than
     * the credential, so it must be assigned first.
     */
    private String idToken = "";
    private boolean autoSignIn = false;

    /**
     * The Credential Manager is created once from the application object, and each request later
     * supplies the current Activity for its UI.
     */
    public GoogleAuth() {
        credentialManager = CredentialManager.create(App.getInstance());
    }

    /**
     * Reads "web_client_id", "auto_login" and "verify-url" from config; isDebug is not used.
     * org.json's optString returns an empty string for an absent key, so a missing client id is
     * logged as an error but setup carries on. The listener is stored before autoLogin is called
     * because the silent sign-in reports to it.
     */
    @Override
    public void setup(String appId, JSONObject config, boolean isDebug, IAuthResult globalAuthResult) {
        this.appId = appId;
        this.globalAuthResult = globalAuthResult;

        webClientId = config.optString("web_client_id");
        autoSignIn = config.optBoolean("auto_login", false);

        if (webClientId == null || webClientId.isEmpty()) {
            ILog.e(TAG, "web_client_id can not be empty!!!");
        }

        verifyUrl = config.optString("verify-url");

        if (autoSignIn) {
            autoLogin();
        }
    }

    /**
     * Does nothing: the login state exists only in memory and is read through getLoginStatus.
     */
    @Override
    public void loadLoginStatus() {

    }

    /**
     * Only the sign-in callbacks and logout write this flag, and starting a new sign-in does not
     * clear it, so it keeps the outcome that was last written.
     */
    @Override
    public boolean getLoginStatus() {
        return isAuthenticated;
    }

    /**
     * Local state is cleared and onLogout is sent only from the success callback, on an executor
     * thread; if clearing fails, the error is only logged and the user stays marked as signed in.
     */
    @Override
    public void logout() {
        try {
            ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();

            // The null argument is the cancellation signal, so the clear request cannot be
            // cancelled from here.
            credentialManager.clearCredentialStateAsync(
                    clearRequest,
                    null,
                    Executors.newCachedThreadPool(),
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void v) {
                            ILog.d(TAG, "logout google success");
                            isAuthenticated = false;
                            userInfo = "{}";
                            idToken = "";

                            if (globalAuthResult != null) {
                                globalAuthResult.onLogout("google");
                            }
                        }

                        @Override
                        public void onError(@NonNull ClearCredentialException e) {
                            ILog.e(TAG, "logout google failed:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Silent sign-in restricted to authorized accounts; every result goes to globalAuthResult and
     * is never retried.
     */
    @Override
    public void autoLogin() {
        doAutoSignIn();
    }

    /**
     * Sign-in results arrive through the Credential Manager callbacks below, so there is nothing
     * to handle here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Starts with allowRetry true, meaning the first pass filters to authorized accounts and may
     * fall back once; a non-null per-call listener takes precedence over the global one.
     */
    @Override
    public void login(IAuthResponse authResponse) {
        doSignIn(true, authResponse != null ? authResponse : globalAuthResult);
    }

    @Override
    public String getUserInfo() {
        return userInfo;
    }

    @Override
    public String getIdToken() {
        return idToken;
    }

    /**
     * Parses userInfo on every call. The id is the server's user id after a successful
     * verification, otherwise the token's "sub" claim, otherwise the credential id; it is an empty
     * string for "{}" or for text that does not parse.
     */
    @Override
    public String getUserId() {
        try {
            JSONObject jsonObject = new JSONObject(userInfo);
            return jsonObject.optString("id");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sorts a Credential Manager response into callback(success, retry, credential), and the
     * callback runs synchronously on the caller's thread. Only a CustomCredential of the Google ID
     * token type whose data parses yields success with a credential. retry is true only when the
     * parse exception message contains "GoogleIdTokenParsing"; every other outcome reports (false,
     * false, null).
     */
    private void handleSignResult(GetCredentialResponse result, SignResultCallback callback) throws Exception {
        Credential credential = result.getCredential();
        if (credential instanceof CustomCredential) {
            CustomCredential customCredential = (CustomCredential) credential;
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(customCredential.getType())) {
                try {
                    // Converts the credential's Bundle data into the typed Google ID token
                    // credential that exposes the token, id, display name and picture.
                    GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());

                    callback.onResult(true, false, googleIdTokenCredential);
                } catch (Exception e) {
                    // The retry flag lets doSignIn make one more pass without the
                    // authorized-account filter; the auto sign-in path ignores it.
                    if (e.getMessage().contains("GoogleIdTokenParsing")) {
                        ILog.w(TAG, "Received an invalid google id token response:" + e.getMessage());
                        callback.onResult(false, true, null);
                    } else {
                        ILog.w(TAG, "parsing google id response err:" + e.getMessage());
                        callback.onResult(false, false, null);
                    }
                }
            } else {
                ILog.w(TAG, "unknown custom credential type");
                // Catch any unrecognized custom credential type here.
                callback.onResult(false, false, null);
            }
        } else {
            ILog.w(TAG, "unknown credential type");
            // Catch any unrecognized credential type here.
            callback.onResult(false, false, null);
        }
    }

    /**
     * Single silent attempt: only previously authorized accounts, with auto-select on, and no
     * fallback on failure. Every outcome is reported to globalAuthResult when it is set, including
     * the token check done by verifyLogin.
     */
    private void doAutoSignIn() {
        try {
            // The Credential Manager call needs an Activity for its UI; without one the attempt is
            // reported at once as failed with the message "invalid activity".
            final Activity activity = ActivityUtil.getInstance().getActivity();
            if (activity != null) {
                GetGoogleIdOption googleIdOption = buildGoogleSignOption(true);
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(googleIdOption)
                        .build();

                // A fresh cached thread pool runs the callbacks, so handling the result,
                // loadUserInfo and the unverified success report all happen off the main thread;
                // only the verified outcome is moved to the main thread by observeOn.
                credentialManager.getCredentialAsync(
                        activity,
                        request,
                        null,
                        Executors.newCachedThreadPool(),
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onResult(GetCredentialResponse result) {
                                try {
                                    handleSignResult(result, (success, retry, credential) -> {
                                        if (success && credential != null) {
                                            ILog.e(TAG, "auto login success");

                                            // Set before loadUserInfo, which reads the field to
                                            // decode the user id.
                                            idToken = credential.getIdToken();
                                            loadUserInfo(credential);

                                            if (verifyUrl != null && !verifyUrl.isEmpty()) {
                                                // verifyLogin makes a blocking HTTP call, so it runs
                                                // on the IO scheduler and its Pair is observed on
                                                // the main thread.
                                                new SimpleRxJust<>(idToken)
                                                        .map(param -> verifyLogin(verifyUrl, param))
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(RxAndroid.main())
                                                        .subscribe(new Observer<Pair<Boolean, String>>() {
                                                            @Override
                                                            public void onSuccess(Pair<Boolean, String> data) {
                                                                // verifyLogin returns (false, null) on any failure,
                                                                // so isAuthenticated becomes false and userInfo
                                                                // keeps the id taken from the token. On success the
                                                                // server id overwrites "id"; for example
                                                                // {"id":"<sub>",...} becomes {"id":"<server
                                                                // id>",...}.
                                                                isAuthenticated = data.first;
                                                                // null if verification failed
                                                                String userId = data.second;
                                                                if (userId != null) {
                                                                    try {
                                                                        JSONObject jsonObject = new JSONObject(userInfo);
                                                                        jsonObject.put("id", userId);
                                                                        userInfo = jsonObject.toString();
                                                                    } catch (Exception e) {
                                                                        ILog.e(TAG, "reset user id from server error:" + e.getMessage());
                                                                    }
                                                                }

                                                                if (globalAuthResult != null) {
                                                                    globalAuthResult.onLoginResult("google", isAuthenticated, null, null);
                                                                }
                                                            }

                                                            // Reached only if the Rx chain itself fails, because
                                                            // verifyLogin turns its own errors into (false,
                                                            // null) and delivers them through onSuccess.
                                                            @Override
                                                            public void onError(Throwable e) {
                                                                isAuthenticated = false;
                                                                if (globalAuthResult != null) {
                                                                    globalAuthResult.onLoginResult("google", false, null, null);
                                                                }
                                                            }
                                                        });
                                            } else {
                                                // With no verify URL configured, the locally
                                                // accepted token is treated as a successful login.
                                                isAuthenticated = true;
                                                if (globalAuthResult != null) {
                                                    globalAuthResult.onLoginResult("google", true, null, null);
                                                }
                                            }
                                        } else {
                                            // Covers every failure from handleSignResult; the
                                            // retry flag plays no part on this silent path.
                                            ILog.e(TAG, "auto login failed");
                                            isAuthenticated = false;
                                            if (globalAuthResult != null) {
                                                globalAuthResult.onLoginResult("google", false, null, null);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // Exceptions thrown from handleSignResult are reported with
                                    // their message; isAuthenticated keeps its previous value
                                    // here.
                                    ILog.e(TAG, "auto sign failed with handleSignResult:" + e.getMessage());
                                    if (globalAuthResult != null) {
                                        globalAuthResult.onLoginResult("google", false, null, e.getMessage());
                                    }
                                }
                            }

                            @Override
                            public void onError(@NonNull GetCredentialException e) {
                                // Failures while getting the credential, such as having no
                                // authorized account, are reported with their message, and there
                                // is no second attempt.
                                ILog.e(TAG, "auto sign failed with GetCredentialException:" + e.getMessage());
                                if (globalAuthResult != null) {
                                    globalAuthResult.onLoginResult("google", false, null, e.getMessage());
                                }
                            }
                        }
                );
            } else {
                ILog.e(TAG, "auto login err:invalid activity");
                if (globalAuthResult != null) {
                    globalAuthResult.onLoginResult("google", false, null, "invalid activity");
                }
            }
        } catch (Exception e) {
            ILog.e(TAG, "auto login failed:" + e.getMessage());
            isAuthenticated = false;
            if (globalAuthResult != null) {
                globalAuthResult.onLoginResult("google", false, null, e.getMessage());
            }
        }
    }

    /**
     * Interactive sign-in with at most one fallback. The first call (allowRetry true) limits the
     * picker to authorized accounts. A GetCredentialException in onError, a NoCredentialException
     * caught while handling the result, or a retry flag from handleSignResult makes it call itself
     * with allowRetry false, which lists all accounts and never recurses again, so there are at
     * most two passes. Each final branch reports to authResponse when it is non-null, and
     * TestManager records every step.
     */
    private void doSignIn(boolean allowRetry, IAuthResponse authResponse) {
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (activity != null) {
            try {
                TestManager.getInstance().addEvent("Google_Auth", "开始获取登录证书", EventState.NORMAL, "");
                // allowRetry also sets the authorized-accounts filter, so the fallback pass is the
                // unfiltered one.
                GetGoogleIdOption googleIdOption = buildGoogleSignOption(allowRetry);
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(googleIdOption)
                        .build();

                credentialManager.getCredentialAsync(
                        activity,
                        request,
                        null,
                        Executors.newCachedThreadPool(),
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onResult(GetCredentialResponse result) {
                                try {
                                    TestManager.getInstance().addEvent("Google_Auth", "开始校验登录证书", EventState.NORMAL, "");
                                    handleSignResult(result, (success, retry, credential) -> {
                                        if (success) {
                                            // A success without a credential is reported as a
                                            // failure, with no retry and no change to
                                            // isAuthenticated.
                                            if (credential == null) {
                                                ILog.e(TAG, "sign in success, but invalid credential returned");
                                                if (authResponse != null) {
                                                    authResponse.onLoginResult("google", false, null, null);
                                                }
                                            } else {
                                                ILog.e(TAG, "sign in success");

                                                // As in the auto path, the token is stored before
                                                // loadUserInfo reads it.
                                                idToken = credential.getIdToken();
                                                loadUserInfo(credential);

                                                if (verifyUrl != null && !verifyUrl.isEmpty()) {
                                                    TestManager.getInstance().addEvent("Google_Auth", "开始中台校验登录结果", EventState.NORMAL, "");
                                                    new SimpleRxJust<>(idToken)
                                                            .map(param -> verifyLogin(verifyUrl, idToken))
                                                            .subscribeOn(Schedulers.io())
                                                            .observeOn(RxAndroid.main())
                                                            .subscribe(new Observer<Pair<Boolean, String>>() {
                                                                @Override
                                                                public void onSuccess(Pair<Boolean, String> data) {
                                                                    // Same server outcome handling as the auto path; the
                                                                    // resulting userInfo is also logged to TestManager.
                                                                    isAuthenticated = data.first;
                                                                    // null if verification failed
                                                                    String userId = data.second;
                                                                    if (userId != null) {
                                                                        try {
                                                                            JSONObject jsonObject = new JSONObject(userInfo);
                                                                            jsonObject.put("id", userId);
                                                                            userInfo = jsonObject.toString();
                                                                        } catch (Exception e) {
                                                                            ILog.e(TAG, "reset user id from server error:" + e.getMessage());
                                                                        }
                                                                    }

                                                                    TestManager.getInstance().addEvent("Google_Auth", isAuthenticated ? "中台校验成功, 登录成功" : "中台校验失败, 登录失败", isAuthenticated ? EventState.NORMAL : EventState.ERROR, userInfo);
                                                                    if (authResponse != null) {
                                                                        authResponse.onLoginResult("google", isAuthenticated, null, null);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    TestManager.getInstance().addEvent("Google_Auth", "中台校验失败, 登录失败", EventState.ERROR, "");
                                                                    isAuthenticated = false;
                                                                    if (authResponse != null) {
                                                                        authResponse.onLoginResult("google", false, null, null);
                                                                    }
                                                                }
                                                            });
                                                } else {
                                                    // No verify URL is configured, so the sign-in is
                                                    // accepted locally and recorded as a warning event.
                                                    TestManager.getInstance().addEvent("Google_Auth", "登录成功,未经中台校验", EventState.WARNING, "检查是否配置校验地址");
                                                    isAuthenticated = true;
                                                    if (authResponse != null) {
                                                        authResponse.onLoginResult("google", true, null, null);
                                                    }
                                                }
                                            }
                                        } else {
                                            // handleSignResult marked the token as unparseable, so
                                            // the first pass is made again once without the
                                            // authorized-account filter.
                                            if (retry && allowRetry) {
                                                ILog.i(TAG, "no login history,start account sign in");
                                                TestManager.getInstance().addEvent("Google_Auth", "证书失效,尝试直接登录", EventState.NORMAL, "");
                                                doSignIn(false, authResponse);
                                            } else {
                                                TestManager.getInstance().addEvent("Google_Auth", "Google登录失败", EventState.ERROR, "证书校验失败");
                                                isAuthenticated = false;
                                                if (authResponse != null) {
                                                    authResponse.onLoginResult("google", false, null, null);
                                                }
                                            }
                                        }
                                    });
                                } catch (NoCredentialException e) {
                                    ILog.i(TAG, "no credential found,start account sign in:" + e.getMessage());
                                    if (allowRetry) {
                                        TestManager.getInstance().addEvent("Google_Auth", "不存在Google登录证书,尝试直接登录", EventState.NORMAL, e.getMessage());
                                        doSignIn(false, authResponse);
                                    } else {
                                        ILog.i(TAG, "sign in exception:" + e.getMessage());
                                        TestManager.getInstance().addEvent("Google_Auth", "Google登录失败", EventState.ERROR, e.getMessage());
                                        isAuthenticated = false;
                                        if (authResponse != null) {
                                            authResponse.onLoginResult("google", false, null, null);
                                        }
                                    }
                                } catch (Exception e) {
                                    ILog.i(TAG, "sign in exception:" + e.getMessage());
                                    TestManager.getInstance().addEvent("Google_Auth", "Google登录失败", EventState.ERROR, e.getMessage());
                                    isAuthenticated = false;
                                    if (authResponse != null) {
                                        authResponse.onLoginResult("google", false, null, null);
                                    }
                                }
                            }

                            // Every GetCredentialException subtype, including a user cancelling
                            // the first picker, leads to the unfiltered second pass when
                            // allowRetry is true, so a cancelled first dialog can be followed by a
                            // second one.
                            @Override
                            public void onError(@NonNull GetCredentialException e) {
                                ILog.i(TAG, "sign in exception with GetCredentialException:" + e.getMessage());
                                if (allowRetry) {
                                    TestManager.getInstance().addEvent("Google_Auth", "不存在Google登录证书,尝试直接登录", EventState.NORMAL, e.getMessage());
                                    doSignIn(false, authResponse);
                                } else {
                                    ILog.i(TAG, "sign in exception:" + e.getMessage());
                                    TestManager.getInstance().addEvent("Google_Auth", "获取Google登录证书失败", EventState.ERROR, e.getMessage());
                                    isAuthenticated = false;
                                    if (authResponse != null) {
                                        authResponse.onLoginResult("google", false, null, null);
                                    }
                                }
                            }
                        }
                );
            } catch (Exception e) {
                ILog.i(TAG, "sign in exception:" + e.getMessage());
                TestManager.getInstance().addEvent("Google_Auth", "Google登录失败", EventState.NORMAL, e.getMessage());
                isAuthenticated = false;
                if (authResponse != null) {
                    authResponse.onLoginResult("google", false, null, null);
                }
            }
        } else {
            // With no current Activity nothing is requested; the caller gets "invalid activity"
            // and isAuthenticated is left unchanged.
            ILog.e(TAG, "auto login err:invalid activity");
            TestManager.getInstance().addEvent("Google_Auth", "开始登录Google", EventState.ERROR, "Activity 对象为null，检查初始化逻辑");
            if (authResponse != null) {
                authResponse.onLoginResult("google", false, null, "invalid activity");
            }
        }
    }

    /**
     * Auto-select lets the sign-in complete without a picker when exactly one matching account
     * qualifies. The web client id becomes the audience of the returned ID token, which lets the
     * verify server match the token to this app.
     */
    private GetGoogleIdOption buildGoogleSignOption(boolean allowRetry) {
        GetGoogleIdOption.Builder optionBuilder = new GetGoogleIdOption.Builder()
                //If true, this specifies whether to restrict this Google ID option to previously authorized Google accounts, if false, then all Google accounts are presented to the user
                .setFilterByAuthorizedAccounts(allowRetry)
                .setAutoSelectEnabled(true);
        if (webClientId != null) {
            optionBuilder.setServerClientId(webClientId);
        } else {
            ILog.w(TAG, "invalid web_client_id");
        }

        return optionBuilder.build();
    }

    /**
     * Rebuilds userInfo from the idToken field and the credential. If idToken is empty it returns
     * early and leaves the previous userInfo in place; any exception while building the JSON is
     * logged and also leaves userInfo unchanged.
     */
    private void loadUserInfo(GoogleIdTokenCredential credential) {
        try {
            if (idToken == null || idToken.isEmpty()) {
                ILog.e(TAG, "load user info error:idToken can not be null");
                return;
            }

            // The credential id is the fallback used when the token payload cannot be decoded.
            String id = credential.getId();
            // use the "sub" claim of the idToken payload as the user id
            try {
                // A JWT is three base64url parts joined by dots, so for "aaa.bbb.ccc" index 1 is
                // "bbb", the payload holding "sub". A token without a dot throws here, and the id
                // falls back to the credential id.
                byte[] bytes = Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE);
                String result = new String(bytes, StandardCharsets.UTF_8);
                JSONObject payloadJson = new JSONObject(result);

                id = payloadJson.getString("sub");

            } catch (Exception e) {
                ILog.e(TAG, "parse user id from idToken failed:" + e.getMessage());
                e.printStackTrace();
            }

            // The name and photo are stored as empty strings rather than null, so readers of
            // userInfo always get string values.
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("name", credential.getDisplayName() != null ? credential.getDisplayName() : "");
            object.put("photo", credential.getProfilePictureUri() != null ? credential.getProfilePictureUri().toString() : "");
            // The raw token is kept in userInfo so that callers holding only the user record can
            // pass it on.
            object.put("token", idToken);

            userInfo = object.toString();
        } catch (Exception e) {
            ILog.e(TAG, "parse user info failed:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Blocking POST of {"is_encrypt":false,"data":{"app_id":appId,"token":token}} to url; Android
     * forbids network I/O on the main thread, so callers run it on the IO scheduler. A 2xx reply
     * whose JSON has a non-empty "data" string gives (true, userId). A network error, a non-2xx
     * status, a missing "data" key or an empty value all give (false, null).
     */
    private Pair<Boolean, String> verifyLogin(String url, String token) {
        try {
            JSONObject request = new JSONObject();
            request.put("is_encrypt", false);
            JSONObject data = new JSONObject();
            data.put("app_id", appId);
            data.put("token", token);
            request.put("data", data);

            OkHttpClient client = HttpUtil.getInstance().getOkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, request.toString());

            Request request1 = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response response = client.newCall(request1).execute();
            if (response.isSuccessful()) {
                // OkHttp's string() reads the whole body and closes it; a reply without "data"
                // throws a JSONException into the catch below.
                String ret = response.body().string();
                JSONObject jsonObject = new JSONObject(ret);
                String userId = jsonObject.getString("data");
                if (userId != null && !userId.isEmpty()) {
                    return new Pair<>(true, userId);
                } else {
                    throw new Exception("user id empty");
                }
            } else {
                // The unsuccessful response is closed before throwing so its connection is
                // released.
                response.close();
                throw new Exception("response error");
            }
        } catch (Exception e) {
            ILog.e(TAG, "verify login failed:" + e.getMessage());
            return new Pair<>(false, null);
        }
    }

    /**
     * Result of handleSignResult: success comes with a parsed credential, and retry is true only
     * for a token-parsing failure, so callers can choose whether to start an unfiltered pass.
     */
    public interface SignResultCallback {
        void onResult(boolean success, boolean retry, GoogleIdTokenCredential credential);
    }
}
