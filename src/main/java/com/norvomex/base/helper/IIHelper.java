/*
 * Adds a setup step taking JSON, a debug flag and the unread-count callback.
 */
package com.norvomex.base.helper;

public interface IIHelper extends IHelper {
    void setup(String json, boolean isDebug, IHelperCallback callback);
}
