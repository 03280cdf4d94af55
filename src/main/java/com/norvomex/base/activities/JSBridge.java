/*
 * Lets page JavaScript replay a key press on the Activity that hosts it.
 */
package com.norvomex.base.activities;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

public class JSBridge {
    Activity activity;

    public JSBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void triggerKeyDown(int keyCode) {
        // Run on UI Thread
        activity.runOnUiThread(() -> {
            // WebView calls JavascriptInterface methods on a background thread, so the event is
            // posted to the UI thread; only a key-down is built, never a key-up.
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            activity.onKeyDown(keyCode, keyEvent);
        });
    }
}
