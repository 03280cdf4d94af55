/*
 * Forwards push-arrival events to the one registered listener, if there is one, and swallows any
 * exception the listener throws so the caller never sees it.
 */
package com.norvomex.base.message;

public class FCMMessage {
    private static volatile IMessage messager;

    public static void onPushReach() {
        try {
            if (messager != null) {
                messager.onPushReach();
            }
        } catch (Exception e) {

        }
    }

    public static void setMessager(IMessage m) {
        messager = m;
    }

    public interface IMessage {
        void onPushReach();
    }
}
