package com.norvomex.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.android.client.AndroidSdk;
import com.norvomex.base.billing.IPurchaseResult;
import com.norvomex.core.Builder;

/**
 * The game's part: it starts the SDK with a Builder (debug on, its payment callback) and forwards its lifecycle.
 */
public class ExampleActivity extends Activity implements IPurchaseResult {

    static final String TAG = "ExampleGame";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidSdk.initWithBuilder(this, new Builder().setDebug(true).setPaymentCallback(this));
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
}
