/*
 * Connects a game's auth and save interfaces to Google Play Games Services, running each Play
 * Games call against the activity that ActivityUtil currently holds and reporting results through
 * callbacks or the IPlayGameEvents listener. Login runs in order: setup, then initialize or login,
 * then Play sign-in, then a server auth code request, then an optional HTTP check of that code
 * against verify-url, then loading the current player into userInfo. Only at the end of that chain
 * is isAuthenticated set and the response told. Saved games are stored as JSON that wraps the
 * game's string with a per-save logical counter kept in SharedPreferences, and open conflicts are
 * settled by comparing those counters. Achievements, leaderboards and events are thin calls that
 * log and give up when no activity is available.
 */
package com.norvomex.playgames;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.Callback2;
import com.norvomex.base.ILog;
import com.norvomex.base.IUnProguard;
import com.norvomex.base.games.IPlayGameEvents;
import com.norvomex.base.games.auth.IAuthResponse;
import com.norvomex.base.games.auth.IAuthResult;
import com.norvomex.base.games.auth.IPlayGameAuth;
import com.norvomex.base.http.HttpUtil;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.util.rx.Func;
import com.norvomex.base.util.rx.Observer;
import com.norvomex.base.util.rx.RxAndroid;
import com.norvomex.base.util.rx.Schedulers;
import com.norvomex.base.util.rx.SimpleRxJust;

import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class PlayGamesAuth implements IPlayGameAuth, IUnProguard
{
    final private static String TAG = "PlayGames";
    /**
     * Sent as app_id in the verification request body; it is set by setup and stays empty until
     * then.
     */
    private String appId = "";

    /**
     * OAuth web client id passed to requestServerSideAccess. When it is null or empty, both
     * auth-code paths fail at once, so login cannot succeed.
     */
    private String web_client_id = null;
    /**
     * Fallback response used by login when it is called with null, and the target of the automatic
     * login that setup starts.
     */
    private IAuthResult globalAuthResult = null;
    /**
     * Set to true only by the final step of the login chain (onLoginFeedback or
     * onReSignInFeedback) and cleared on any sign-in failure; a successful Play sign-in alone does
     * not set it.
     */
    private boolean isAuthenticated = false;
    /**
     * JSON text of the current player with id, name, photo and token. The literal "{}" marks it as
     * not loaded, and getUserInfo and getUserId rely on that marker.
     */
    private String userInfo = "{}";
    /**
     * Last code returned by requestServerSideAccess; it is kept even when verification of it later
     * fails.
     */
    private String serverAuthCode = "";
    /**
     * Null or empty skips server verification; org.json's optString yields an empty string when
     * the key is missing, so an absent verify-url means no check.
     */
    private String verifyUrl = null;
    /**
     * Read from extra's auto_login; when true, setup starts initialization and login itself.
     */
    private boolean autoSignIn = false;
    /**
     * Guards PlayGamesSdk.initialize so it runs once per instance even when both setup and login
     * reach it.
     */
    private boolean hasInitialized = false;

    /**
     * JSON key of the logical counter inside each stored save, written by wrapPayload and read
     * back by readMeta.
     */
    private final static String ARCHIVE_KEY = "sdk_logic_ts";

    /**
     * Receives event and archive results; while it is null those results are dropped.
     */
    private IPlayGameEvents iPlayGameEvents = null;


    public void autoLogin()
    {

    }

    public boolean getLoginStatus()
    {
        return isAuthenticated;
    }

    public String getPlayGamesUserInfo(){
        return userInfo;
    }
    /**
     * Parses userInfo on each call. Before a player is loaded, the "{}" marker has no id,
     * getString throws, and the catch returns an empty string.
     */
    public String getUserId(){
        try {
            return new JSONObject(userInfo).getString("id");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns what is cached now. When nothing is loaded, it starts an asynchronous player load
     * with no callback, so this call still returns "{}" and only a later call sees the loaded
     * player.
     */
    public String getUserInfo()
    {
        if (TextUtils.equals("{}",userInfo)) {
            loadUserInfo(null);
        }
        return userInfo;
    }

    /**
     * Fire-and-forget increment: the returned task is not observed, so a rejected increment is
     * neither logged nor reported.
     */
    public void increaseAchievement(String achievementID, int stepCount)
    {
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            AchievementsClient achievementsClient = PlayGames.getAchievementsClient(activity);
            achievementsClient.increment(achievementID, stepCount);
        } else
        {
            ILog.w(TAG, "unable to increase achievement! invalid activity instance");
        }
    }

    /**
     * Private shortcut used by setup's auto login; it passes tryLogin as true, so login follows
     * SDK initialization.
     */
    private void initialize(IAuthResponse iAuthResponse)
    {
        initialize(iAuthResponse, true);
    }
    /**
     * SDK initialization uses the application context from App, not the activity, so it can run
     * before an activity is registered; login still needs an activity afterwards.
     */
    public void initialize(IAuthResponse iAuthResponse, boolean tryLogin)
    {
        if (!hasInitialized) {
            hasInitialized = true;
            PlayGamesSdk.initialize(App.getInstance());
        }
        if (tryLogin) {
            login(iAuthResponse);
        }
    }

    /**
     * Reports one event to the listener as a JSON array of objects with id, name, value and icon.
     * An empty id, a missing activity or a failed task delivers "[]" instead.
     */
    public void loadEvent(final String event_id)
    {
        if (TextUtils.isEmpty(event_id)){
            if (null != iPlayGameEvents){
                iPlayGameEvents.onLoadEvents("[]");
            }
            return ;
        }
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            EventsClient eventsClient = PlayGames.getEventsClient(activity);
            // The first argument, true, asks for a fresh load rather than cached values.
            eventsClient.loadByIds(true,event_id).addOnCompleteListener(new OnCompleteListener<AnnotatedData<EventBuffer>>() {
                @Override
                public void onComplete(@NonNull Task<AnnotatedData<EventBuffer>> task) {
                    if(task.isSuccessful()){
                        try {
                            //event_id 只能返回一个事件
                            JSONArray jsonArray = new JSONArray();
                            // Event objects are read from this buffer, so each field is copied
                            // into JSON before the buffer is released below.
                            EventBuffer eventBuffer = task.getResult().get();
                            for (Event event:eventBuffer) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id",event.getEventId());
                                jsonObject.put("name",event.getName());
                                jsonObject.put("value",event.getValue());
                                jsonObject.put("icon",(event.getIconImageUri()!=null)?event.getIconImageUri().toString():"");
                                jsonArray.put(jsonObject);
                            }
                            eventBuffer.release();
                            if(null!=getEventListener())
                                getEventListener().onLoadEvents(jsonArray.toString());
                            // If building the JSON throws, the catch only logs, and the listener
                            // gets no call on that path.
                            return;
                        }catch (Exception e){
                            ILog.w(TAG,"load events failed! " + e);
                        }
                    }else{
                        ILog.w(TAG,"load event"+event_id+" failed! " + (task.getException()!=null?task.getException().getMessage():""));
                        if(null!=getEventListener()){
                            getEventListener().onLoadEvents("[]");
                        }
                    }
                }
            });

        } else
        {
            ILog.w(TAG, "submit event "+event_id+" failed! invalid activity");
            if(null != iPlayGameEvents) {
                iPlayGameEvents.onLoadEvents("[]");
            }
        }
    }
    /**
     * Same conversion as loadEvent, but loadByIds gets no ids. The result goes to the listener as
     * a JSON array, and a missing activity or failed task gives "[]".
     */
    public void loadEvents()
    {
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            EventsClient eventsClient = PlayGames.getEventsClient(activity);

            eventsClient.loadByIds(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<EventBuffer>>() {
                @Override
                public void onComplete(@NonNull Task<AnnotatedData<EventBuffer>> task) {
                    if (task.isSuccessful()){
                        try {
                            JSONArray jsonArray = new JSONArray();
                            EventBuffer eventBuffer = task.getResult().get();
                            for (Event event : eventBuffer) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id",event.getEventId());
                                jsonObject.put("name",event.getName());
                                jsonObject.put("value",event.getValue());
                                jsonObject.put("icon",(event.getIconImageUri()!=null)?event.getIconImageUri().toString():"");
                                jsonArray.put(jsonObject);
                            }
                            eventBuffer.release();
                            if(null!=getEventListener()){
                                getEventListener().onLoadEvents(jsonArray.toString());
                                return ;
                            }
                        } catch (Exception e) {
                            ILog.w(TAG,"load events failed! " + e);
                        }
                    } else {
                        ILog.w(TAG,"load events failed! " + (task.getException()!=null?task.getException().getMessage():""));
                        if(null!=getEventListener()){
                            getEventListener().onLoadEvents("[]");
                        }
                    }
                }
            });

        } else
        {
            ILog.w(TAG, "load events failed! invalid activity");
            if(null != iPlayGameEvents) {
                iPlayGameEvents.onLoadEvents("[]");
            }
        }
    }
    public void loadLoginStatus()
    {

    }

    /**
     * Checks the SDK's cached sign-in state. When it says signed in, it calls signIn again and
     * reruns the auth-code chain so the flag matches the server; a negative answer goes straight
     * to the response. iAuthResponse is used without null checks, so callers must pass one.
     */
    @Deprecated
    private void doLoadLoginStatus(IAuthResponse iAuthResponse)
    {
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            GamesSignInClient client = PlayGames.getGamesSignInClient(activity);
            client.isAuthenticated().addOnCompleteListener(task -> {
                boolean isAuthenticated = task.isSuccessful() &&
                        task.getResult().isAuthenticated();
                ILog.i(TAG,"load sign status:"+isAuthenticated);
                ILog.i(TAG,"re-call sign in from load sign status,avoid inconsistencies between PlayGames local login status and the server");
                if(isAuthenticated) {
                    client.signIn().addOnCompleteListener(task_sign -> onReSignInTask(iAuthResponse, task_sign));
                } else {
                    iAuthResponse.onLoginResult("play_games", false, null, task.getException()!=null?task.getException().getMessage():"failed");
                }
            });
        } else
        {
            ILog.w(TAG, "unable to log sign status! invalid activity instance");
            iAuthResponse.onLoginResult("play_games", false, null,"invalid activity");
        }
    }

    /**
     * On success, continues into the same server auth code chain as login, but the final step goes
     * to onReSignInFeedback instead of onLoginFeedback.
     */
    private void onReSignInTask(IAuthResponse iAuthResponse, Task<AuthenticationResult> task)
    {
        if (task.isSuccessful()) {
            ILog.i(TAG, "re-call sign in success");
            loadServerAuthCode((success, reason) -> onReSignInFeedback(iAuthResponse, success, reason));
            return;
        }
        isAuthenticated = false;
        ILog.i(TAG, "re-call sign in failed:" + (task.getException()!=null?task.getException().getMessage():""));
        iAuthResponse.onLoginResult("play_games", false, null, "");
    }

    /**
     * Starts Play Games sign-in. The outcome arrives asynchronously through onSignInTask and, on
     * success, the whole auth-code chain, so the response hears the result only at the end of that
     * chain.
     */
    public void login(IAuthResponse iAuthResponse)
    {
        // fall back to the response registered in setup
        final IAuthResponse response = (null != iAuthResponse) ? iAuthResponse : globalAuthResult;

        // Initializes the SDK lazily with tryLogin false, so initialize does not call back into
        // login.
        if(!hasInitialized){
            TestManager.getInstance().addEvent("PlayGames_Auth", "初始化", EventState.WARNING, "");//TestManager
            initialize(iAuthResponse, false);
        }
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
            // The lambda captures the resolved response, so a null argument still reports to
            // globalAuthResult.
            gamesSignInClient.signIn().addOnCompleteListener(task -> onSignInTask(response, task));
        } else
        {
            ILog.w(TAG, "unable to log sign status! invalid activity instance");
            TestManager.getInstance().addEvent("PlayGames_Auth", "登录失败，Activity对象为null，检查初始化逻辑", EventState.ERROR, "Activity=null");//TestManager
            isAuthenticated = false;
            if (null != response)
                response.onLoginResult("play_games", false, null,"invalid activity");
        }
    }

    /**
     * A successful Play sign-in is not enough on its own: isAuthenticated stays unchanged until
     * the server auth code and any configured verification finish.
     */
    private void onSignInTask(IAuthResponse iAuthResponse, Task<AuthenticationResult> task)
    {
        if (task.isSuccessful()) {
            ILog.i(TAG, "sign in response success");
            TestManager.getInstance().addEvent("PlayGames_Auth", "登录成功，开始换取auth code", EventState.NORMAL, "");//TestManager
            loadServerAuthCode((success, reason) -> onLoginFeedback(iAuthResponse, success, reason));
            return;
        }
        TestManager.getInstance().addEvent("PlayGames_Auth", "登录失败", EventState.ERROR, task.getException()!=null?task.getException().getMessage():"");//TestManager
        isAuthenticated = false;
        ILog.i(TAG, "sign in failed:" + (task.getException()!=null?task.getException().getMessage():""));
        if (null != iAuthResponse)
            iAuthResponse.onLoginResult("play_games", false, null, task.getException()!=null?task.getException().getMessage():"failed");
    }

    /**
     * Last link of the login chain. Success here means the code was obtained, verification passed
     * if configured, and the player was loaded into userInfo.
     */
    private void onLoginFeedback(IAuthResponse iAuthResponse, boolean success, String msg)
    {
        isAuthenticated = success;
        TestManager.getInstance().addEvent("PlayGames_Auth", success ? "登录成功" : "登录失败", success ? EventState.NORMAL : EventState.ERROR, msg == null ? "" : msg);//TestManager
        if (success)
        {
            if (null != iAuthResponse)
                iAuthResponse.onLoginResult("play_games", true, null,null);
        }
        else
        {
            if (null != iAuthResponse)
                iAuthResponse.onLoginResult("play_games", false, null,msg);
        }
    }

    /**
     * Same as onLoginFeedback but without the null check or test event, so iAuthResponse must be
     * non-null.
     */
    private void onReSignInFeedback(IAuthResponse iAuthResponse, boolean success, String msg)
    {
        isAuthenticated = success;
        if (success)
        {
            iAuthResponse.onLoginResult("play_games", true, null,null);
        }
        else
        {
            iAuthResponse.onLoginResult("play_games", false, null,msg);
        }
    }

    /**
     * Only logs; the signed-in flag, cached code and user info all stay as they are.
     */
    public void logout()
    {
        ILog.w(TAG, "play games can not sign out");
    }


    /**
     * Returns the cached code without requesting a new one; it is empty until login or
     * refreshAuthCode succeeds.
     */
    public String requireServerSideAuthCode()
    {
        return serverAuthCode;
    }

    /**
     * Requests a fresh server auth code with forceRefreshToken set to true and reports success as
     * a Boolean; callback must be non-null. It updates serverAuthCode only, so the token field
     * inside userInfo keeps the older code until the player is loaded again.
     */
    public void refreshAuthCode(final Callback2<Boolean> callback){
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (activity == null){
            ILog.i(TAG, "require server auth code failed:invalid activity instance");
            callback.onResult(false);
            return;
        }
        if(web_client_id==null||web_client_id.isEmpty()){
            ILog.i(TAG, "require server auth code failed:invalid web client id");
            callback.onResult(false);
            return;
        }

        PlayGames.getGamesSignInClient(activity)
                .requestServerSideAccess(web_client_id, true)
                .addOnCompleteListener(task -> onRefreshAuthCodeTask(callback, task));
    }

    private void onRefreshAuthCodeTask(Callback2<Boolean> callback, Task<String> task) {
        if (task.isSuccessful()) {
            serverAuthCode = task.getResult();
            ILog.i(TAG, "require server auth code success");
            callback.onResult(true);
            return;
        }
        ILog.i(TAG, "require server auth code failed:" + (task.getException()!=null?task.getException().getMessage():""));
        callback.onResult(false);
    }

    /**
     * Adapts a UserInfoCallback result to ServerAuthCallback, with no reason text.
     */
    private static void invokeCallback(ServerAuthCallback callback, boolean success) {
        callback.onResult(success, null);
    }

    /**
     * First step after sign-in: it checks the activity and web client id, then asks for a server
     * auth code with forceRefreshToken false. Each early failure passes a short reason string to
     * callback.
     */
    private void loadServerAuthCode(ServerAuthCallback callback) {
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (activity == null) {
            ILog.i(TAG, "require server auth code failed:invalid activity instance");
            callback.onResult(false,"invalid activity instance");
            return;
        }
        if (this.web_client_id == null || this.web_client_id.isEmpty()) {
            TestManager.getInstance().addEvent("PlayGames_Auth", "换取auth code 失败，无效的web client id，检查配置", EventState.ERROR, "无效的web client id");//TestManager
            ILog.i(TAG, "require server auth code failed:invalid web client id");
            callback.onResult(false,"invalid web client id");
            return;
        }

        PlayGames.getGamesSignInClient(activity)
                .requestServerSideAccess(web_client_id, false)
                .addOnCompleteListener(task -> onServerAuthCodeTask(callback, task));
    }

    /**
     * Stores the code, then either loads the player directly when no verify-url is configured, or
     * hands the code to verifyLogin and finishes through ServerVerifyObserver.
     */
    private void onServerAuthCodeTask(ServerAuthCallback callback, Task<String> task) {
        if (task.isSuccessful()) {
            serverAuthCode = task.getResult();
            TestManager.getInstance().addEvent("PlayGames_Auth", "换取auth code 成功", EventState.NORMAL, "" + serverAuthCode);//TestManager
            ILog.i(TAG, "require server auth code success");
            if (this.verifyUrl == null || this.verifyUrl.isEmpty()) {
                loadUserInfo(success -> invokeCallback(callback, success));
                return;
            }

            TestManager.getInstance().addEvent("PlayGames_Auth", "开始中台校验", EventState.NORMAL, "" + serverAuthCode);//TestManager
            // verifyLogin blocks on the network, which is why map runs under Schedulers.io() and
            // the result comes back through RxAndroid.main() before the player load.
            new SimpleRxJust<>(serverAuthCode)
                    .map(new Func<String, Boolean>() {
                        @Override
                        public Boolean call(String authCode) throws Exception {
                            return verifyLogin(verifyUrl, authCode);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(RxAndroid.main())
                    .subscribe(new ServerVerifyObserver(this, callback));
        } else {
            TestManager.getInstance().addEvent("PlayGames_Auth", "换取auth code 失败，无效的web client id，检查配置", EventState.ERROR, "" + (task.getException()!=null?task.getException().getMessage():""));//TestManager
            ILog.i(TAG, "require server auth code failed:" + (task.getException()!=null?task.getException().getMessage():""));
            callback.onResult(false,task.getException()!=null?task.getException().getMessage():"failed");
        }
    }

    /**
     * Reports the outcome of the auth-code chain; reason is null on success and a short text on
     * failure.
     */
    @Keep
    public interface ServerAuthCallback {
        void onResult(boolean success, @Nullable String reason);
    }

    /**
     * Tells whether the current player was loaded into userInfo.
     */
    @Keep
    public interface UserInfoCallback{
        void onResult(boolean success);
    }

    /**
     * Loads the signed-in player and rebuilds userInfo; callback may be null, as the call from
     * getUserInfo passes.
     */
    private void loadUserInfo(UserInfoCallback callback){
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (activity == null){
            ILog.i(TAG, "require server auth code failed:invalid activity instance");
            if(callback!=null)
                callback.onResult(false);
            return;
        }

        PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(task -> onPlayerLoaded(callback, task));
    }

    /**
     * On success, userInfo becomes an object with the player id, display name, photo Uri text
     * (empty when the icon Uri is null) and the current serverAuthCode as token. Any failure
     * resets it to "{}", so getUserId then returns empty.
     */
    private void onPlayerLoaded(UserInfoCallback callback, Task<Player> task) {
        if (task.isSuccessful()){
            try {
                Player player = task.getResult();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", player.getPlayerId());
                jsonObject.put("name", player.getDisplayName());
                Uri photoUri = player.getIconImageUri();
                jsonObject.put("photo", photoUri != null ? photoUri.toString() : "");
                jsonObject.put("token", serverAuthCode);
                userInfo = jsonObject.toString();

                ILog.i(TAG,"get player success");

                if(callback!=null)
                    callback.onResult(true);
            }catch (Exception e){
                ILog.e(TAG,"get player err:"+e);
                userInfo = "{}";
                if(callback!=null)
                    callback.onResult(false);
            }
        } else {
            userInfo = "{}";
            ILog.e(TAG,"get player err:"+(task.getException()!=null?task.getException().getMessage():""));
            if(callback!=null)
                callback.onResult(false);
        }
    }

    /**
     * Static nested observer that ends the verified path: true from verifyLogin leads to the
     * player load, while false or an error reports failure with the reason "verify failed".
     */
    private static class ServerVerifyObserver implements Observer<Boolean> {
        private final PlayGamesAuth owner;
        private final ServerAuthCallback callback;

        public ServerVerifyObserver(PlayGamesAuth owner, ServerAuthCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        /**
         * Success reaches the login chain only when verification passed and the player also
         * loaded.
         */
        private static void onSuccessCallback(ServerAuthCallback callback, boolean loginState) {
            callback.onResult(loginState, null);
        }
        @Override
        public void onError(Throwable e) {
            TestManager.getInstance().addEvent("PlayGames_Auth", "中台校验失败", EventState.ERROR, "" + owner.serverAuthCode);//TestManager
            if (null != callback) callback.onResult(false,"verify failed");
        }

        @Override
        public void onSuccess(Boolean verified) {
            TestManager.getInstance().addEvent("PlayGames_Auth", verified ? "中台校验成功" : "中台校验失败", verified ? EventState.NORMAL : EventState.ERROR, ""+owner.serverAuthCode);//TestManager
            if (verified) owner.loadUserInfo(loadSuccess -> onSuccessCallback(callback, loadSuccess));
            else{
                if (null != callback) callback.onResult(false,"verify failed");
            }
        }
    }

    /**
     * Blocking HTTP POST of a JSON body with is_encrypt false and data holding app_id and the code
     * as token. Login counts as verified only when the status is 2xx and the response has a
     * non-empty "data" string; a missing "data" key throws, and that, like network errors, becomes
     * false.
     */
    private boolean verifyLogin(String verify_url,String serverAuthCode){
        try {

            JSONObject requestObj = new JSONObject();
            requestObj.put("is_encrypt",false);
            JSONObject dataJo = new JSONObject();
            dataJo.put("app_id",appId);
            dataJo.put("token", serverAuthCode);
            requestObj.put("data",dataJo);

            OkHttpClient httpClient = HttpUtil.getInstance().getOkHttpClient();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(requestObj.toString(),mediaType);
            Request request = new Request.Builder()
                    .url(verify_url)
                    .post(requestBody)
                    .build();
            // execute runs on the calling thread, so this method must stay off the main thread.
            Response response = httpClient.newCall(request).execute();
            if (response.isSuccessful()){
                String res = response.body().string();
                JSONObject resObj = new JSONObject(res);

                String data = resObj.getString("data");
                return data!=null && !data.isEmpty();
            }
            response.close();
        }catch (Exception e){
            ILog.e(TAG,"verify login failed:" + e);
        }
        return false;
    }
    /**
     * Completion of resolveConflict: the new open result goes back through resolve, so a further
     * conflict is resolved in turn. A failed task or an exception while reading delivers null to
     * callback.
     */
    private void onResolveTask(SnapshotsClient snapshotsClient, SavedGameCallback<Snapshot> callback, Task<SnapshotsClient.DataOrConflict<Snapshot>> cTask) {
        if (cTask.isSuccessful()) {
            try {
                resolve(snapshotsClient, cTask.getResult(), callback);
                return;
            } catch (Exception e) {
                ILog.w(TAG, "unable to resolve archives! " + e);
            }
        }
        if(null!=callback)
            callback.call(null);
    }
    /**
     * With no conflict, the opened snapshot goes straight to the callback. Otherwise the chosen
     * snapshot resolves the conflict, and what resolveConflict opens is resolved the same way; the
     * callback gets null when that fails. Exceptions from reading either side propagate to the caller.
     */
    public void resolve(final SnapshotsClient snapshotsClient, SnapshotsClient.DataOrConflict<Snapshot> result,final  SavedGameCallback<Snapshot> callback) throws Exception{
        Snapshot resolvedSnapshot;
        if(!result.isConflict()){
            if(null!=callback)
                callback.call(result.getData());
            return;
        }
        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        // The conflicting snapshot is passed as the local argument and the current one as remote,
        // so on a tie chooseByMeta keeps the snapshot from getSnapshot.
        Snapshot snapshot = conflict.getConflictingSnapshot();
        Snapshot conflictSnapshot = conflict.getSnapshot();
        resolvedSnapshot = chooseByMeta(snapshot,conflictSnapshot,readMeta(snapshot),readMeta(conflictSnapshot));
        snapshotsClient.resolveConflict(conflict.getConflictId(), resolvedSnapshot).addOnCompleteListener(cTask -> onResolveTask(snapshotsClient, callback, cTask));
    }
    /**
     * Parsed form of a stored save: the logical counter, the game's string, and a schema number
     * that readMeta leaves at its default 0.
     */
    public static class Meta {
        int schema;
        long logicalTs;
        String payload;

        private Meta() {}
    }
    /**
     * A side with no metadata loses, and with both missing, remote wins. Otherwise the higher
     * schema wins, then the higher logical counter, with ties going to remote. Example: local
     * counter 7 against remote 5 with equal schema keeps local; 5 against 5 keeps remote.
     */
    private Snapshot chooseByMeta(Snapshot local, Snapshot remote, Meta mLocal, Meta mRemote) {
        if (mLocal == null && mRemote != null) return remote;
        if (mRemote == null && mLocal != null) return local;
        if (mLocal == null) return remote;

        if (mLocal.schema != mRemote.schema) return (mLocal.schema > mRemote.schema) ? local: remote;
        if (mLocal.logicalTs == mRemote.logicalTs) return remote;
        return (mLocal.logicalTs > mRemote.logicalTs) ? local : remote;
    }
    /**
     * Reads the whole snapshot as UTF-8 JSON. A missing counter becomes 0 and a missing payload
     * becomes the empty string, while content that is not a JSON object throws to the caller.
     */
    private Meta readMeta(Snapshot snapshot) throws Exception {
        byte[] payload = snapshot.getSnapshotContents().readFully();
        JSONObject jsonObject = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        Meta meta = new Meta();
        meta.logicalTs = jsonObject.optLong(ARCHIVE_KEY,0);
        meta.payload = jsonObject.optString("payload","");
        return meta;
    }
    /**
     * The counter lives in a SharedPreferences file named after the save, under key "ts", and
     * starts at 0 for a save never written from this device.
     */
    private long loadLocalTs(Context context, String saveName) {
        return context.getSharedPreferences(saveName +  "_sdk_pg_logic_ts", Context.MODE_PRIVATE)
                .getLong("ts", 0);
    }

    /**
     * save calls this only after the commit succeeded, so a failed commit leaves the counter
     * unchanged and the next save reuses the same number.
     */
    private void saveLocalTs(Context context, String saveName, long ts) {
        context.getSharedPreferences(saveName + "_sdk_pg_logic_ts", Context.MODE_PRIVATE)
                .edit()
                .putLong("ts", ts)
                .apply();
    }
    /**
     * Example: content "abc" with counter 3 becomes the UTF-8 bytes of a JSON object holding
     * sdk_logic_ts 3 and payload "abc", which readMeta later splits back into counter and payload.
     */
    private byte[] wrapPayload(byte[] payload, long logicalTs) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put(ARCHIVE_KEY, logicalTs);
        obj.put("payload", new String(payload, StandardCharsets.UTF_8));
        return obj.toString().getBytes(StandardCharsets.UTF_8);
    }
    /**
     * Opens the named save (creating it if absent), resolves any conflict, and passes the stored
     * payload string to onReadArchive. An empty name, a missing activity or any failure delivers
     * an empty string instead.
     */
    @Override
    public void read(final String saveName)
    {
        if(TextUtils.isEmpty(saveName)) {
            if(null!=getEventListener())
                getEventListener().onReadArchive(saveName,"");
            return ;
        }
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(activity);
            snapshotsClient.open(saveName, true).addOnCompleteListener(new ArchiveReadListener(this,snapshotsClient,saveName));
        } else
        {
            ILog.w(TAG, "unable to read archives! invalid activity instance");
            if(null!=getEventListener())
                getEventListener().onReadArchive(saveName,"");
        }
    }

    /**
     * Opens the save, resolves conflicts, then overwrites the chosen snapshot with the wrapped
     * content and commits. onWriteArchive reports true only after commitAndClose succeeds, and
     * uuid is only echoed back to the listener.
     */
    @Override
    public void save(final String saveName,final String uuid, final String content)
    {
        if(TextUtils.isEmpty(saveName)) {
            if(null!=getEventListener())
                getEventListener().onWriteArchive(saveName,uuid,false);
            return ;
        }
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(activity);
            snapshotsClient.open(saveName, true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {

                    if (task.isSuccessful()){
                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                        try {
                            resolve(snapshotsClient, result,(snapshot)->{
                                ILog.i(TAG,"resolve archives success");
                                    try {
                                        // Example: if this device last stored counter 4 for the
                                        // name, this write uses 5; the remote snapshot's own
                                        // counter plays no part here.
                                        long logicalTs = loadLocalTs(activity,saveName) + 1;
                                        byte[] payloadBytes =  wrapPayload(content.getBytes(StandardCharsets.UTF_8), logicalTs);
                                        // This replaces whatever the resolved snapshot held, so
                                        // the conflict choice does not decide whose content
                                        // survives.
                                        snapshot.getSnapshotContents().writeBytes(payloadBytes);
                                        // An empty metadata change commits the new bytes without
                                        // setting any metadata fields.
                                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                                .build();
                                        snapshotsClient.commitAndClose(snapshot,metadataChange).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                            @Override
                                            public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                                if (task.isSuccessful()){
                                                    saveLocalTs(activity,saveName, logicalTs);
                                                    if(null!=getEventListener())
                                                        getEventListener().onWriteArchive(saveName,uuid,true);
                                                    ILog.i(TAG,"archive save success:"+saveName+"  "+uuid);

                                                } else {
                                                    if(null!=getEventListener())
                                                        getEventListener().onWriteArchive(saveName,uuid,false);
                                                    ILog.i(TAG,"archive save failed:"+(task.getException()!=null?task.getException().getMessage():""));
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        ILog.w(TAG,"unable to save archives! " + e);
                                        // A null snapshot here means conflict resolution failed
                                        // upstream: writing to it throws, nothing is discarded,
                                        // and the listener gets false.
                                        if (null != snapshot) snapshotsClient.discardAndClose(snapshot);
                                        if(null!=getEventListener())
                                            getEventListener().onWriteArchive(saveName,uuid,false);
                                    }
                            });
                        }catch (Exception e){
                            ILog.w(TAG,"unable to open archives! " + e);
                            if(null!=getEventListener())
                                getEventListener().onWriteArchive(saveName,uuid,false);
                        }
                    } else {
                        ILog.w(TAG,"unable to open archives! read failed:" + (task.getException()!=null?task.getException().getMessage():""));
                        if(null!=getEventListener())
                            getEventListener().onWriteArchive(saveName,uuid,false);
                    }
                }
            });
        } else
        {
            ILog.w(TAG, "unable to read archives! invalid activity instance");
            if(null!=getEventListener())
                getEventListener().onWriteArchive(saveName,uuid,false);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Fetches the achievements screen intent and launches it with request code 99992; this class
     * handles no result from it, since onActivityResult is empty.
     */
    public void showAchievement()
    {
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            PlayGames.getAchievementsClient(activity)
                    .getAchievementsIntent()
                    .addOnCompleteListener(task -> onAchievementIntentTask(activity, task));
        } else
        {
            ILog.w(TAG, "unable to show achievement! invalid activity instance");
        }
    }

    /**
     * Launch errors are caught and only logged; the caller is told nothing.
     */
    private static void onAchievementIntentTask(Activity activity, Task<Intent> task)
    {
        if (task.isSuccessful()) {
            try {
                activity.startActivityForResult(task.getResult(), 99992);
            } catch (Exception e) {
                ILog.w(TAG, "show achievement failed:" + e);
            }
            return;
        }
        ILog.w(TAG, "show achievement failed; " + task.getException().getMessage());
    }

    /**
     * Opens the saved-games picker titled "See My Saves" with the add and delete options enabled
     * and at most 100 saves listed, using request code 99993.
     */
    public void showArchives()
    {
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(activity);
            snapshotsClient.getSelectSnapshotIntent("See My Saves", true, true, 100).addOnCompleteListener(new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(@NonNull Task<Intent> task) {
                    if(task.isSuccessful()){
                        try {
                            activity.startActivityForResult(task.getResult(),99993);
                        } catch (Exception e) {
                            ILog.w(TAG, "show archives failed:" + e);
                        }
                    } else {
                        ILog.w(TAG,"show leaderboard archives failed; " + task.getException().getMessage());
                    }
                }
            });

        } else
        {
            ILog.w(TAG, "unable to show archives! invalid activity instance");
        }
    }

    /**
     * Must run before login: it stores appId, the fallback response, and the web client id and
     * verify URL read from extra, which must be non-null. With auto_login true, it initializes the
     * SDK and signs in at once.
     */
    @Override
    public void setup(String appId, JSONObject extra, boolean isDebug, IAuthResult iAuthResult) {
        this.appId = appId;
        this.globalAuthResult = iAuthResult;
        this.web_client_id = extra.optString("web_client_id");
        this.autoSignIn = extra.optBoolean("auto_login", false);
        if (this.web_client_id == null || this.web_client_id.isEmpty()) {
            ILog.e(TAG, "web_client_id can not be empty!!!");
        }
        this.verifyUrl = extra.optString("verify-url");
        if (this.autoSignIn) {
            initialize(this.globalAuthResult);
        }
    }

    /**
     * The listener is read when each callback fires, so replacing it also redirects results of
     * requests already in flight.
     */
    public void setListener(IPlayGameEvents iPlayGameEvents){
        this.iPlayGameEvents = iPlayGameEvents;
    }
    private IPlayGameEvents getEventListener(){
        return this.iPlayGameEvents;
    }

    /**
     * Both leaderboard screens launch with request code 99991.
     */
    public void showLeaderboards()
    {
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            PlayGames.getLeaderboardsClient(activity)
                    .getAllLeaderboardsIntent()
                    .addOnCompleteListener(task -> onAllLeaderboardsIntentTask(activity, task));
        } else
        {
            ILog.w(TAG, "unable to show leaderboards! invalid activity instance");
        }
    }

    private static void onAllLeaderboardsIntentTask(Activity activity, Task<Intent> task)
    {
        if (task.isSuccessful()) {
            try {
                activity.startActivityForResult(task.getResult(), 99991);
            } catch (Exception e) {
                ILog.w(TAG, "show leaderboard failed:" + e);
            }
            return;
        }
        ILog.w(TAG, "show leaderboard failed; " + task.getException().getMessage());
    }

    public void showLeaderboard(String leaderboardID)
    {
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            PlayGames.getLeaderboardsClient(activity)
                    .getLeaderboardIntent(leaderboardID)
                    .addOnCompleteListener(task -> onLeaderboardIntentTask(activity, leaderboardID, task));

        } else
        {
            ILog.w(TAG, "unable to show leaderboard:" + leaderboardID + "! invalid activity instance");
        }
    }

    private static void onLeaderboardIntentTask(Activity activity, String leaderboardID, Task<Intent> task)
    {
        if (task.isSuccessful()) {
            try {
                activity.startActivityForResult(task.getResult(), 99991);
            } catch (Exception e) {
                ILog.w(TAG, "show leaderboard" + leaderboardID + " failed:" + e);
            }
            return;
        }
        ILog.w(TAG, "show leaderboard" + leaderboardID + " failed; " + task.getException().getMessage());
    }

    public void submitGameEvent(String eventID, JSONObject params)
    {

    }

    /**
     * Empty ids are ignored without a log. Otherwise the increment is fire-and-forget, so the log
     * line only means the call was issued.
     */
    public void submitEvent(String eventID, int count)
    {
        if (TextUtils.isEmpty(eventID)){
            return ;
        }
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            EventsClient eventsClient = PlayGames.getEventsClient(activity);
            eventsClient.increment(eventID,count);
            ILog.i(TAG, "submit event "+ eventID);
        } else
        {
            ILog.w(TAG, "submit event "+ eventID +" failed! invalid activity");
        }
    }


    /**
     * Fire-and-forget unlock: the task result is not observed.
     */
    public void unlockAchievement(String achievementID)
    {
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            AchievementsClient achievementsClient = PlayGames.getAchievementsClient(activity);
            achievementsClient.unlock(achievementID);
        } else
        {
            ILog.w(TAG, "unable to unlock achievement! invalid activity instance");
        }
    }

    /**
     * The score is submitted without observing the task, so a rejected submission is not reported.
     */
    public void updateLeaderboard(String leaderboardID, long score)
    {
        final Activity activity = ActivityUtil.getInstance().getActivity();
        if (null != activity)
        {
            PlayGames.getLeaderboardsClient(activity)
                    .submitScore(leaderboardID, score);
        } else
        {
            ILog.w(TAG, "unable to update leaderboard:" + leaderboardID + "! invalid activity instance");
        }
    }

    /**
     * Inner class, so getEventListener resolves against the enclosing instance while owner serves
     * resolve and readMeta; read passes this, so both refer to the same object.
     */
    private class ArchiveReadListener implements OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>> {
        final PlayGamesAuth owner;
        final SnapshotsClient snapshotsClient;
        final String archiveName;

        public ArchiveReadListener(PlayGamesAuth owner, SnapshotsClient snapshotsClient, String archiveName) {
            this.owner = owner;
            this.snapshotsClient = snapshotsClient;
            this.archiveName = archiveName;
        }

        @Override
        public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
            if (task.isSuccessful()){
                SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                try {
                    owner.resolve(snapshotsClient, result,(snapshot)->onArchiveResolved(archiveName, snapshot));
                }catch (Exception e){
                    ILog.w(TAG,"unable to open archives! " + e);
                    if(null!=getEventListener())
                        getEventListener().onReadArchive(archiveName,"");
                }
            } else {
                ILog.w(TAG,"unable to open archives! read failed:" + (task.getException()!=null?task.getException().getMessage():""));
                if(null!=getEventListener())
                    getEventListener().onReadArchive(archiveName,"");
            }
        }

        /**
         * Reads the chosen snapshot and discards it rather than committing, so reading never
         * changes the save. A parse failure, or a null snapshot from failed resolution, gives the
         * listener an empty string.
         */
        private void onArchiveResolved(String archiveName, Snapshot snapshot) {
            ILog.i(TAG,"resolve archives success");
            Meta meta;
            try {
                meta = owner.readMeta(snapshot);
                snapshotsClient.discardAndClose(snapshot);
                if(null!=getEventListener())
                    getEventListener().onReadArchive(archiveName,meta==null?"":meta.payload);
            }catch (Exception e){
                ILog.w(TAG,"unable to parse archives content" + e);
                if (null != snapshot) snapshotsClient.discardAndClose(snapshot);
                if(null!=getEventListener())
                    getEventListener().onReadArchive(archiveName,"");
            }
        }
    }
}
