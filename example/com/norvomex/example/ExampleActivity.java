package com.norvomex.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.android.client.AndroidSdk;
import com.norvomex.base.billing.IPurchaseResult;
import com.norvomex.base.games.IPlayGameEvents;
import com.norvomex.base.games.auth.IAuthResult;
import com.norvomex.base.helper.IHelperCallback;
import com.norvomex.core.Builder;

/**
 * The game's part: it starts the SDK with a Builder (debug on, its callbacks) and forwards its lifecycle.
 */
public class ExampleActivity extends Activity implements IPurchaseResult, IAuthResult, IPlayGameEvents, IHelperCallback {

    static final String TAG = "ExampleGame";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidSdk.initWithBuilder(this, new Builder().setDebug(true).setPaymentCallback(this)
                .setAuthCallback(this).setGameEvents(this).setHelperCallback(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidSdk.onResume(this);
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

    @Override
    public void onLoginResult(String platform, boolean isSuccessful, String token, String extra) {
        Log.i(TAG, "login " + platform + " " + isSuccessful);
    }

    @Override
    public void onPlatformsInitialized() {
        Log.i(TAG, "sign-in platforms initialized");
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
}
