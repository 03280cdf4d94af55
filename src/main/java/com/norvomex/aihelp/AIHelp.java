package com.norvomex.aihelp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.helper.IHelperCallback;
import com.norvomex.base.helper.IIHelper;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;

import net.aihelp.event.EventType;
import net.aihelp.init.AIHelpSupport;

import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer service on the AIHelp SDK. Its event listeners are AIHelp$1 (initialization) and
 * AIHelp$2 (unread-message count), and AIHelp$3 is the unread-count poll: each hands its work to
 * the main thread, so this class declares no anonymous class of its own.
 */
public class AIHelp implements IIHelper {
    public static final String TAG = "AIHelp";
    private static final long UNREAD_POLL_PERIOD = 5 * 60 * 1000L;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IHelperCallback callback;
    private boolean initialized = false;
    private boolean notifyUnread = false;
    private int unreadCount = 0;
    private String userId = "";
    private Timer unreadTimer;

    /**
     * json holds the AIHelp keys appKey, domain and appId; the SDK starts in the device language.
     */
    @Override
    public void setup(String json, boolean isDebug, IHelperCallback callback) {
        this.callback = callback;
        try {
            JSONObject config = new JSONObject(json);
            String appKey = config.optString("appKey");
            String domain = config.optString("domain");
            String appId = config.optString("appId");
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(appId)) {
                ILog.w(TAG, "customer service config lacks appKey, domain or appId");
                return;
            }
            AIHelpSupport.registerAsyncEventListener(EventType.INITIALIZATION, new AIHelp$1(this));
            AIHelpSupport.registerAsyncEventListener(EventType.MESSAGE_ARRIVAL, new AIHelp$2(this));
            AIHelpSupport.init(App.getInstance(), appKey, domain, appId, Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            ILog.w(TAG, "customer service config invalid: " + e.getMessage());
        }
    }

    void onInitialized(boolean success, String eventData) {
        initialized = success;
        ILog.i(TAG, "init " + eventData);
        TestManager.getInstance().addEvent("AIHelp", success ? "初始化成功" : "初始化失败",
                success ? EventState.NORMAL : EventState.ERROR, eventData);
    }

    void onUnreadMessageCount(int count) {
        unreadCount = count;
        if (notifyUnread && callback != null) {
            callback.onUnreadHelperMessageCount(count);
        }
    }

    /**
     * params is the entrance to open; the user info goes to the SDK first.
     */
    @Override
    public void showHelper(String params, String userId, String email, String name) {
        this.userId = userId;
        AIHelpSupport.updateUserInfo(userId, name, email);
        AIHelpSupport.show(params);
    }

    @Override
    public void updateHelperLanguage(String language) {
        AIHelpSupport.updateSDKLanguage(language);
    }

    /**
     * Keeps the user id last given to showHelper.
     */
    @Override
    public void updateHelperUserInfo(String name, String email) {
        AIHelpSupport.updateUserInfo(userId, name, email);
    }

    /**
     * Polls the unread-message count now and then every UNREAD_POLL_PERIOD; each count is kept
     * for hasNewHelperMessage, and reaches the callback only when listenToNotify is true.
     */
    @Override
    public void listenHelperUnreadMessageCount(boolean listenToNotify) {
        notifyUnread = listenToNotify;
        if (unreadTimer == null) {
            unreadTimer = new Timer(true);
            unreadTimer.schedule(new AIHelp$3(this), 0, UNREAD_POLL_PERIOD);
        }
    }

    @Override
    public void stopListenHelperUnreadMessageCount() {
        notifyUnread = false;
        if (unreadTimer != null) {
            unreadTimer.cancel();
            unreadTimer = null;
        }
    }

    @Override
    public void closeHelper() {
        AIHelpSupport.close();
    }

    @Override
    public boolean isHelperInitialized() {
        return initialized;
    }

    /**
     * mode is the SDK's conversation moment: when the FAQ page offers to contact support.
     */
    @Override
    public void showHelperSingleFAQ(String faqId, int mode) {
        AIHelpSupport.showSingleFAQ(faqId, mode);
    }

    @Override
    public boolean hasNewHelperMessage() {
        return unreadCount > 0;
    }

    @Override
    public void resetHelperUserInfo() {
        userId = "";
        AIHelpSupport.resetUserInfo();
    }
}
