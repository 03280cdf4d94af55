/*
 * Receives an updated unread helper message count as an int.
 */
package com.norvomex.base.helper;

public interface IHelperCallback {
    void onUnreadHelperMessageCount(int unreadHelperMessageCount);
}
