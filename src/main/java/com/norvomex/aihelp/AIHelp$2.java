package com.norvomex.aihelp;

import com.norvomex.base.ILog;

import net.aihelp.event.AsyncEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AIHelp's unread-message listener. The SDK may call it on any thread, so the count is handed to
 * the main thread (AsyncEventDispatcher, any kind but 0).
 */
final class AIHelp$2 implements AsyncEventListener {
    final AIHelp helper;

    AIHelp$2(AIHelp helper) {
        this.helper = helper;
    }

    @Override
    public void onAsyncEventReceived(String jsonEventData) {
        helper.mainHandler.post(new AsyncEventDispatcher(this, jsonEventData, 1));
    }

    static void handleEvent(AIHelp$2 listener, String message) {
        try {
            listener.helper.onUnreadMessageCount(new JSONObject(message).optInt("msgCount"));
        } catch (JSONException e) {
            ILog.w(AIHelp.TAG, "message event invalid: " + message);
        }
    }
}
