/*
 * Controls a helper: showing it with user identity, updating language and user info, tracking
 * unread messages, opening one FAQ, closing and resetting.
 */
package com.norvomex.base.helper;

public interface IHelper {
    void showHelper(String params, String userId, String email, String name);
    void updateHelperLanguage(String language);
    void updateHelperUserInfo(String name, String email);
    void listenHelperUnreadMessageCount(boolean listenToNotify);
    void stopListenHelperUnreadMessageCount();
    void closeHelper();
    boolean isHelperInitialized();
    void showHelperSingleFAQ(String faqId, int mode);
    boolean hasNewHelperMessage();
    void resetHelperUserInfo();
}
