package com.norvomex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.android.client.AndroidSdk;
import com.android.client.SplashImageLoader;
import com.norvomex.base.billing.IPurchaseResult;
import com.norvomex.base.games.IPlayGameEvents;
import com.norvomex.base.games.auth.AuthPlatforms;
import com.norvomex.base.games.auth.IAuthResult;
import com.norvomex.core.Builder;

/**
 * The game's part: its splash covers the screen while the SDK starts with a Builder (debug on, its callbacks); once
 * the sign-in platforms are ready it signs in on Play Games, then records a score, unlocks an achievement, logs an
 * event and buys a bill. It forwards its lifecycle and logs what reaches its callbacks.
 */
public class ExampleActivity extends Activity implements IPurchaseResult, IAuthResult, IPlayGameEvents {

    static final String TAG = "ExampleGame";
    private ViewGroup content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = findViewById(android.R.id.content);
        SplashImageLoader.loadAndAddSplash(this, "example_splash", content);
        AndroidSdk.initWithBuilder(this, new Builder().setDebug(true).setPaymentCallback(this).setAuthCallback(this)
                .setGameEvents(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidSdk.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AndroidSdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPlatformsInitialized() {
        Log.i(TAG, "platforms initialized, welcome text: " + AndroidSdk.getRemoteConfigString("welcome_text"));
        SplashImageLoader.hideSplash(content);
        AndroidSdk.loginPlayGames(this);
    }

    @Override
    public void onLoginResult(String platform, boolean isSuccessful, String token, String extra) {
        Log.i(TAG, "login " + platform + " " + isSuccessful);
        if (isSuccessful && AuthPlatforms.LOGIN_PLATFORM_PLAY_GAMES.equals(platform)) {
            Log.i(TAG, "player " + AndroidSdk.getUserInfo(platform));
            AndroidSdk.updateLeaderboard("example_high_score", 120);
            AndroidSdk.unlockAchievement("example_first_win");
            AndroidSdk.logEvent("example_level_start", "game", "example");
        }
    }

    @Override
    public void onLogout(String platform) {
        Log.i(TAG, "logout " + platform);
    }

    @Override
    public void onLoadEvents(String eventsJson) {
        Log.i(TAG, "events " + eventsJson);
    }

    @Override
    public void onReadArchive(String id, String archive) {
        Log.i(TAG, "read " + id + " " + archive);
    }

    @Override
    public void onWriteArchive(String id, String archive, Boolean isSuccess) {
        Log.i(TAG, "write " + id + " " + isSuccess);
    }

    @Override
    public void onStoreInitialized(boolean succeed) {
        Log.i(TAG, "store initialized: " + succeed);
    }

    @Override
    public void payResult(int result, int billId, String payload, String receipt, String token) {
        Log.i(TAG, "pay result " + result + " for bill " + billId);
    }

    @Override
    public void onShippingResult(String rpTranceId, boolean result) {
        Log.i(TAG, "shipping " + rpTranceId + ": " + result);
    }
}
