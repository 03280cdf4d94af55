// Stand-in for the AIHelp customer-service SDK (net.aihelp, 5.x, not served): it opens no support page and reaches no
// server; it keeps the user info and language it is given and reports the unread-message counts it is told of.
package net.aihelp.init;

import android.content.Context;

import net.aihelp.event.AsyncEventListener;
import net.aihelp.event.EventType;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AIHelpSupport {
    private static final Map<EventType, AsyncEventListener> listeners = new EnumMap<>(EventType.class);
    private static final JSONObject state = new JSONObject();
    private static int unreadCount = 0;

    private AIHelpSupport() {
    }

    public static void registerAsyncEventListener(EventType type, AsyncEventListener listener) {
        listeners.put(type, listener);
    }

    /**
     * With no server to check the keys against, initialization succeeds.
     */
    public static void init(Context context, String appKey, String domain, String appId, String language) {
        keep("language", language);
        report(EventType.INITIALIZATION, "{\"isSuccess\":true}");
    }

    public static void show(String entranceId) {
        keep("opened", "entrance:" + entranceId);
    }

    public static void showSingleFAQ(String faqId, int conversationMoment) {
        keep("opened", "faq:" + faqId);
    }

    public static void close() {
        keep("opened", null);
    }

    public static void updateUserInfo(String userId, String userName, String email) {
        keep("userId", userId);
        keep("userName", userName);
        keep("email", email);
    }

    public static void resetUserInfo() {
        updateUserInfo(null, null, null);
    }

    public static void updateSDKLanguage(String language) {
        keep("language", language);
    }

    public static void fetchUnreadMessageCount() {
        report(EventType.MESSAGE_ARRIVAL, "{\"msgCount\":" + unreadCount + "}");
    }

    /**
     * What support replies do: the unread count becomes unread and the listener hears of it.
     */
    public static void receiveMessages(int unread) {
        unreadCount = unread;
        fetchUnreadMessageCount();
    }

    /**
     * What it was given and has open: opened, language, userId, userName, email.
     */
    public static JSONObject state() {
        return state;
    }

    private static void keep(String key, String value) {
        try {
            state.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void report(EventType type, String jsonEventData) {
        AsyncEventListener listener = listeners.get(type);
        if (listener != null) {
            listener.onAsyncEventReceived(jsonEventData);
        }
    }
}
