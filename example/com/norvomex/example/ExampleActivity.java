/*
 * A sample game activity: it lays a splash over its content view, starts the SDK with itself as
 * every callback, forwards resume, pause, destroy and activity results to AndroidSdk, and logs
 * what each callback receives. The splash comes off only in onPlatformsInitialized, so the screen
 * stays covered until the SDK reports its sign-in platforms ready.
 */
package com.norvomex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.android.client.AndroidSdk;
import com.android.client.SplashImageLoader;
import com.norvomex.base.ad.ivy.IvyAdCallbacks;
import com.norvomex.base.ad.ivy.IvyAdInfo;
import com.norvomex.base.ad.ivy.IvyAdType;
import com.norvomex.base.billing.IPurchaseResult;
import com.norvomex.base.games.IPlayGameEvents;
import com.norvomex.base.games.auth.IAuthResult;
import com.norvomex.base.helper.IHelperCallback;
import com.norvomex.core.Builder;

/**
 * The game's part: its splash covers the screen while it starts the SDK with a Builder (debug on, its callbacks),
 * until the sign-in platforms are ready; it forwards its lifecycle.
 */
public class ExampleActivity extends Activity implements IPurchaseResult, IAuthResult, IPlayGameEvents, IHelperCallback,
        IvyAdCallbacks {

    static final String TAG = "ExampleGame";
    /**
     * The window's content frame, kept so onPlatformsInitialized removes the splash from the same
     * parent it was added to.
     */
    private ViewGroup content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = findViewById(android.R.id.content);
        // Added before the SDK starts, so the splash is already up while initWithBuilder runs.
        SplashImageLoader.loadAndAddSplash(this, "example_splash", content);
        // One object serves as payment, auth, game-event, helper and ad callback, with debug
        // turned on through the Builder.
        AndroidSdk.initWithBuilder(this, new Builder().setDebug(true).setPaymentCallback(this)
                .setAuthCallback(this).setGameEvents(this).setHelperCallback(this).setAdCallbacks(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume is the one lifecycle call that hands over the activity; in AndroidSdk it goes
        // to IvySdk, while pause and destroy reach only the ad manager.
        AndroidSdk.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AndroidSdk.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidSdk.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities that the sign-in parts start come back here, and this forwarding
        // hands them to the games part.
        AndroidSdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStoreInitialized(boolean succeed) {
        Log.i(TAG, "store initialized: " + succeed);
    }

    @Override
    public void payResult(int result, int billId, String payload, String receipt, String token) {
        // The result is logged as the raw number; nothing here maps it to success or failure.
        Log.i(TAG, "pay result " + result + " for bill " + billId);
    }

    @Override
    public void onShippingResult(String rpTranceId, boolean result) {
        Log.i(TAG, "shipping " + rpTranceId + ": " + result);
    }

    @Override
    public void onLoginResult(String platform, boolean isSuccessful, String token, String extra) {
        Log.i(TAG, "login " + platform + " " + isSuccessful);
    }

    @Override
    public void onPlatformsInitialized() {
        Log.i(TAG, "sign-in platforms initialized");
        // The one place the splash is hidden; if the platforms never report ready, it stays up.
        SplashImageLoader.hideSplash(content);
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
        Log.i(TAG, "write " + id + " " + archive + " " + isSuccess);
    }

    @Override
    public void onUnreadHelperMessageCount(int count) {
        Log.i(TAG, "unread helper messages " + count);
    }

    @Override
    public void onAdShowSuccess(IvyAdInfo info) {
        Log.i(TAG, "ad shown " + info.getAdType());
    }

    @Override
    public void onAdShowFail(IvyAdType type) {
        Log.i(TAG, "ad show failed " + type);
    }

    @Override
    public void onAdLoadSuccess(IvyAdInfo info) {
        Log.i(TAG, "ad loaded " + info.getAdType());
    }

    @Override
    public void onAdLoadFail(IvyAdType type) {
        Log.i(TAG, "ad load failed " + type);
    }

    @Override
    public void onAdClicked(IvyAdInfo info) {
        Log.i(TAG, "ad clicked " + info.getAdType());
    }

    @Override
    public void onAdClosed(IvyAdInfo info, boolean completed) {
        Log.i(TAG, "ad closed " + info.getAdType() + " " + completed);
    }
}
