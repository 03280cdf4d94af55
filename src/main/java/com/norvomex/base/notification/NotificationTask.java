/*
 * Holds one local notification as a plain record: its display text and image references, when to
 * show it, and whether and how often it repeats. The empty constructor and public fields let
 * fastjson rebuild it from the saved JSON map.
 */
package com.norvomex.base.notification;

public class NotificationTask {
    public String tag;
    public String title;
    public String subtitle;
    public String bigText;
    public String smallIcon;
    public String largeIcon;
    public String bigPicture;
    public long pushTime;
    /**
     * Milliseconds added to the time of a check to give the next showing when repeat is set.
     */
    public long interval;
    public boolean autoCancel;
    public String action;
    public boolean repeat;
    public long nextTime;

    public NotificationTask() {
    }

    public NotificationTask(String tag, String title, String subtitle, String bigText, String smallIcon, String largeIcon, String bigPicture, long pushTime, long interval, boolean autoCancel, String action, boolean repeat) {
        this.tag = tag;
        this.title = title;
        this.subtitle = subtitle;
        this.bigText = bigText;
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
        this.bigPicture = bigPicture;
        this.pushTime = pushTime;
        this.interval = interval;
        this.autoCancel = autoCancel;
        this.action = action;
        this.repeat = repeat;
        // Only this constructor sets nextTime; AndroidSdk.addLocalNotification sets it for a task
        // given as JSON.
        this.nextTime = pushTime;
    }
}
