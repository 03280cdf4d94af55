package com.norvomex.aihelp;

import com.norvomex.base.ILog;

import net.aihelp.event.AsyncEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AIHelp's initialization listener. The SDK may call it on any thread, so the event is handed to
 * the main thread (AsyncEventDispatcher kind 0).
 */
final class AIHelp$1 implements AsyncEventListener {
    final AIHelp helper;

    AIHelp$1(AIHelp helper) {
        this.helper = helper;
    }

    @Override
    public void onAsyncEventReceived(String jsonEventData) {
        helper.mainHandler.post(new AsyncEventDispatcher(this, jsonEventData, 0));
    }

    static void handleEvent(AIHelp$1 listener, String message) {
        try {
            listener.helper.onInitialized(new JSONObject(message).optBoolean("isSuccess"), message);
        } catch (JSONException e) {
            ILog.w(AIHelp.TAG, "init event invalid: " + message);
        }
    }
}
