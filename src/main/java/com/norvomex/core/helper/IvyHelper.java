/*
 * Keeps one implementation, created by the first setup and reused by later ones, which call setup
 * on it again with the new json and callback. Void calls go through ready, which writes a warning
 * each time the implementation is missing. The two queries check for null themselves and answer
 * without logging.
 */
package com.norvomex.core.helper;

import com.norvomex.aihelp.AIHelp;
import com.norvomex.base.ILog;
import com.norvomex.base.helper.IHelperCallback;
import com.norvomex.base.helper.IIHelper;

/**
 * Front for the customer service: setup creates the AIHelp part and every call goes on to it.
 * Before setup, calls are only logged and the queries answer false.
 */
public class IvyHelper implements IIHelper {
    public static final String TAG = "helper";
    private IIHelper helperImpl;

    @Override
    public void setup(String json, boolean isDebug, IHelperCallback callback) {
        if (helperImpl == null) {
            helperImpl = new AIHelp();
        }
        helperImpl.setup(json, isDebug, callback);
    }

    /**
     * Reports whether setup has run, writing one warning for each call that arrives before it.
     */
    private boolean ready() {
        if (helperImpl == null) {
            ILog.w(TAG, "customer service not set up");
        }
        return helperImpl != null;
    }

    @Override
    public void showHelper(String params, String userId, String email, String name) {
        if (ready()) {
            helperImpl.showHelper(params, userId, email, name);
        }
    }

    @Override
    public void updateHelperLanguage(String language) {
        if (ready()) {
            helperImpl.updateHelperLanguage(language);
        }
    }

    @Override
    public void updateHelperUserInfo(String name, String email) {
        if (ready()) {
            helperImpl.updateHelperUserInfo(name, email);
        }
    }

    @Override
    public void listenHelperUnreadMessageCount(boolean listenToNotify) {
        if (ready()) {
            helperImpl.listenHelperUnreadMessageCount(listenToNotify);
        }
    }

    @Override
    public void stopListenHelperUnreadMessageCount() {
        if (ready()) {
            helperImpl.stopListenHelperUnreadMessageCount();
        }
    }

    @Override
    public void closeHelper() {
        if (ready()) {
            helperImpl.closeHelper();
        }
    }

    @Override
    public boolean isHelperInitialized() {
        // False before setup, with no warning; after setup, whatever the implementation reports.
        return helperImpl != null && helperImpl.isHelperInitialized();
    }

    @Override
    public void showHelperSingleFAQ(String faqId, int mode) {
        if (ready()) {
            helperImpl.showHelperSingleFAQ(faqId, mode);
        }
    }

    @Override
    public boolean hasNewHelperMessage() {
        return helperImpl != null && helperImpl.hasNewHelperMessage();
    }

    @Override
    public void resetHelperUserInfo() {
        if (ready()) {
            helperImpl.resetHelperUserInfo();
        }
    }
}
