package com.norvomex.games;

import android.content.Intent;

import com.norvomex.base.ILog;
import com.norvomex.base.games.IGet;
import com.norvomex.base.games.IPlayGameEvents;
import com.norvomex.base.games.archive.IIArchive;
import com.norvomex.base.games.auth.AuthPlatforms;
import com.norvomex.base.games.auth.IAuthResponse;
import com.norvomex.base.games.auth.IAuthResult;
import com.norvomex.base.games.auth.IBaseAuth;
import com.norvomex.base.games.auth.IFacebookAuth;
import com.norvomex.base.games.auth.IPlayGameAuth;
import com.norvomex.base.util.rx.RxAndroid;
import com.norvomex.facebook.FacebookAuth;
import com.norvomex.firebase.FBAuth;
import com.norvomex.firebase.FirestoreImpl;
import com.norvomex.playgames.GoogleAuth;
import com.norvomex.playgames.PlayGamesAuth;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The games part of the SDK. The game-services config names the sign-in platforms, one block each, e.g.
 * {"play_games":{"web_client_id":"…","auto_login":true,"verify-url":"…"},"google":{…},"firebase":{},
 * "facebook":{"app_id":"…","client_token":"…"}}; each is set up with the SDK's auth callback (and Play Games with its
 * events listener), and the steps run on the main thread. A "firestore" block sets the cloud archive up.
 */
public class IvyGames {
    private static final String TAG = "IvyGames";
    private static final String ARCHIVE = "firestore";

    private String appId = "";
    private boolean debug;
    private IAuthResult authResult;
    private IPlayGameEvents events;
    // platform name -> its sign-in, in the order the config named them
    private final Map<String, IBaseAuth> platforms = new LinkedHashMap<>();
    private IIArchive archive = null;

    /** The signed-in player's id, name and token (Play Games' server auth code, Google's id token). */
    public final IGet playerId = new GameValueGetter(this, 0);
    public final IGet playerName = new GameValueGetter(this, 1);
    public final IGet playerToken = new GameValueGetter(this, 2);

    public void setup(String appId, String config, IAuthResult callback, IPlayGameEvents events, boolean debug) {
        this.appId = appId;
        this.debug = debug;
        this.authResult = callback;
        this.events = events;
        JSONObject json;
        try {
            json = new JSONObject(config);
        } catch (JSONException e) {
            ILog.e(TAG, "invalid game services config:" + e.getMessage());
            return;
        }
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String platform = it.next();
            JSONObject block = json.optJSONObject(platform);
            if (block != null && ARCHIVE.equals(platform)) {
                archive = new FirestoreImpl();
                archive.setup(block, debug);
            } else if (block != null) {
                RxAndroid.main().schedule(new GamesAuthRunnable(this, platform, block, debug, callback, events, 0));
            }
        }
        if (callback != null) {
            RxAndroid.main().schedule(callback::onPlatformsInitialized);
        }
    }

    private static IBaseAuth create(String platform) {
        switch (platform) {
            case AuthPlatforms.LOGIN_PLATFORM_PLAY_GAMES:
                return new PlayGamesAuth();
            case AuthPlatforms.LOGIN_PLATFORM_GOOGLE:
                return new GoogleAuth();
            case AuthPlatforms.LOGIN_PLATFORM_FIREBASE:
                return new FBAuth();
            case AuthPlatforms.LOGIN_PLATFORM_FACEBOOK:
                return new FacebookAuth();
            default:
                return null;
        }
    }

    /** Sets the platform up from its config block; a block with auto_login signs in at once. */
    static void setupPlatform(IvyGames games, String platform, JSONObject config, boolean debug, IAuthResult callback, IPlayGameEvents events) {
        IBaseAuth auth = games.platforms.get(platform);
        if (auth == null) {
            auth = create(platform);
            if (auth == null) {
                ILog.w(TAG, "unknown game services platform:" + platform);
                return;
            }
            games.platforms.put(platform, auth);
        }
        if (auth instanceof IPlayGameAuth) {
            ((IPlayGameAuth) auth).setListener(events);
        }
        auth.setup(games.appId, config, debug, callback);
    }

    /**
     * Signs in on Firebase with the token the provider's sign-in holds (Play Games' server auth code, Google's id
     * token). Without a Firebase platform the sign-in is refused.
     */
    public void signInWithToken(String provider) {
        RxAndroid.main().schedule(new GamesAuthRunnable(this, provider, getToken(provider), debug, authResult, events, 1));
    }

    static void signInWithToken(IvyGames games, String provider, String token, boolean debug, IAuthResult callback, IPlayGameEvents events) {
        FBAuth firebase = games.getFirebase();
        if (firebase != null) {
            firebase.signInWithCredential(provider, token, callback);
        } else if (callback != null) {
            callback.onLoginResult(AuthPlatforms.LOGIN_PLATFORM_FIREBASE, false, null, "firebase is not set up");
        }
    }

    /** Links the player's account on a platform to the game: sets it up from the block if the config had none, then signs in. */
    public void link(String platform, JSONObject config) {
        RxAndroid.main().schedule(new JsonAuthRunnable(this, platform, config, debug, authResult, 0));
    }

    /** Signs out of a platform and drops it. */
    public void unlink(String platform) {
        RxAndroid.main().schedule(new JsonAuthRunnable(this, platform, null, debug, authResult, 1));
    }

    static void linkWithJson(IvyGames games, String platform, JSONObject config, boolean debug, IAuthResult callback) {
        if (!games.platforms.containsKey(platform)) {
            setupPlatform(games, platform, config, debug, callback, games.events);
        }
        IBaseAuth auth = games.platforms.get(platform);
        if (auth != null) {
            auth.login(callback);
        }
    }

    static void unlinkWithJson(IvyGames games, String platform, JSONObject config, boolean debug, IAuthResult callback) {
        IBaseAuth auth = games.platforms.remove(platform);
        if (auth != null) {
            auth.logout();
        }
    }

    /** Saves {"name":<saved game>,"id":<echoed to onWriteArchive>,"data":<content>} to the Play Games saved game. */
    public void save(JSONObject archive) {
        RxAndroid.main().schedule(new JsonFlagRunnable(this, archive, debug, 0));
    }

    /** Reads the Play Games saved game {"name":…} back; its content reaches onReadArchive. */
    public void sync(JSONObject archive) {
        RxAndroid.main().schedule(new JsonFlagRunnable(this, archive, debug, 1));
    }

    static void saveJson(IvyGames games, JSONObject archive, boolean debug) {
        if (debug) {
            ILog.i(TAG, "save archive:" + archive);
        }
        IPlayGameAuth playGames = games.getPlayGames();
        if (playGames != null) {
            playGames.save(archive.optString("name"), archive.optString("id"), archive.optString("data"));
        }
    }

    static void syncJson(IvyGames games, JSONObject archive, boolean debug) {
        if (debug) {
            ILog.i(TAG, "sync archive:" + archive);
        }
        IPlayGameAuth playGames = games.getPlayGames();
        if (playGames != null) {
            playGames.read(archive.optString("name"));
        }
    }

    static String getPlayerId(IvyGames games) {
        return games.player("id");
    }

    static String getPlayerName(IvyGames games) {
        return games.player("name");
    }

    static String getPlayerToken(IvyGames games) {
        return games.player("token");
    }

    // a field of the user info of the first signed-in platform, or ""
    private String player(String key) {
        for (IBaseAuth auth : platforms.values()) {
            if (auth.getLoginStatus()) {
                try {
                    return new JSONObject(auth.getUserInfo()).optString(key);
                } catch (JSONException e) {
                    return "";
                }
            }
        }
        return "";
    }

    private String getToken(String provider) {
        IBaseAuth auth = platforms.get(provider);
        if (auth == null) {
            return "";
        }
        try {
            return new JSONObject(auth.getUserInfo()).optString("token");
        } catch (JSONException e) {
            return "";
        }
    }

    /** Asks Play Games for a new server auth code; the response gets it as the token of a play_games result. */
    public void refreshAuthCode(IAuthResponse response) {
        IPlayGameAuth playGames = getPlayGames();
        if (playGames == null) {
            response.onLoginResult(AuthPlatforms.LOGIN_PLATFORM_PLAY_GAMES, false, null, "play games is not set up");
            return;
        }
        playGames.refreshAuthCode(new BoundCallbackAdapter(this, response, 0));
    }

    public static void onAuthCodeRefreshed(IvyGames games, IAuthResponse response, Boolean success) {
        boolean ok = Boolean.TRUE.equals(success);
        response.onLoginResult(AuthPlatforms.LOGIN_PLATFORM_PLAY_GAMES, ok, ok ? games.getPlayGames().requireServerSideAuthCode() : null, null);
    }

    public void login(String platform, IAuthResponse response) {
        IBaseAuth auth = platforms.get(platform);
        if (auth == null) {
            response.onLoginResult(platform, false, null, platform + " is not set up");
            return;
        }
        auth.login(response);
    }

    public void logout(String platform) {
        IBaseAuth auth = platforms.get(platform);
        if (auth != null) {
            auth.logout();
        }
    }

    public boolean isLogin(String platform) {
        IBaseAuth auth = platforms.get(platform);
        return auth != null && auth.getLoginStatus();
    }

    /** {"id","name","photo","token"} of the platform's player, "{}" before a sign-in. */
    public String getUserInfo(String platform) {
        IBaseAuth auth = platforms.get(platform);
        return auth != null ? auth.getUserInfo() : "{}";
    }

    /** Achievements, leaderboards, events and saved games; null when the config names no Play Games. */
    public IPlayGameAuth getPlayGames() {
        return (IPlayGameAuth) platforms.get(AuthPlatforms.LOGIN_PLATFORM_PLAY_GAMES);
    }

    /** Firebase Auth (sign-in, account, links); null when the config names no firebase. */
    public FBAuth getFirebase() {
        return (FBAuth) platforms.get(AuthPlatforms.LOGIN_PLATFORM_FIREBASE);
    }

    /** Facebook login with its access token and friends; null when the config names no facebook. */
    public IFacebookAuth getFacebook() {
        return (IFacebookAuth) platforms.get(AuthPlatforms.LOGIN_PLATFORM_FACEBOOK);
    }

    /** The cloud archive; null when the config names no firestore. */
    public IIArchive getArchive() {
        return archive;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IBaseAuth auth : platforms.values()) {
            auth.onActivityResult(requestCode, resultCode, data);
        }
    }
}
