/*
 * Turns stored push-message data into tracking events. onPushReach calls reportFCMPushReachEvent,
 * which reads a comma-separated id list from the fcm_push_data preferences and clears it. For each
 * non-empty id, it loads the JSON message saved under that id. getBundle turns the message into a
 * bundle, and the bundle is logged as sdk_push_reach. Failures are swallowed, one message at a
 * time and for the whole run.
 */
package com.norvomex.core.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.norvomex.base.App;
import com.norvomex.base.message.FCMMessage;
import com.norvomex.track.IvyTrack;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMMessager implements FCMMessage.IMessage {
    @Override
    public void onPushReach() {
        reportFCMPushReachEvent();
    }

    @NonNull
    public static Bundle getBundle(String msg) throws JSONException {
        Bundle bundle = new Bundle();
        bundle.putString("event_src", "sdk");
        bundle.putString("event_type", "common");

        JSONObject object = new JSONObject(msg);
        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // Message keys are put after the two defaults, so a key named event_src or event_type
            // replaces them.
            String value = object.getString(key);
            bundle.putString(key, value);
        }
        return bundle;
    }

    public static void reportFCMPushReachEvent() {
        try {
            SharedPreferences sp = App.getInstance().getSharedPreferences("fcm_push_data", Context.MODE_PRIVATE);
            String allIds = sp.getString("push_ids", "");

            // The list is emptied before the loop, so a later call does not report these ids again
            // even if a step below throws.
            sp.edit().putString("push_ids", "").apply();

            // For example, "a,,b" splits into "a", "" and "b", and the empty part is skipped; an
            // empty list yields one empty string and no events.
            String[] ids = allIds.split(",");
            for (String id : ids) {
                if (!TextUtils.isEmpty(id)) {
                    String msg = sp.getString(id, null);

                    if (!TextUtils.isEmpty(msg)) {
                        try {
                            Bundle bundle = getBundle(msg);
                            IvyTrack.getInstance().logEvent("sdk_push_reach", bundle);
                        } catch (Exception err) {

                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
