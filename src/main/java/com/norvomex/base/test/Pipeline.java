/*
 * Public int constants in three groups: general tags, SDK events per platform, and login and
 * payment calls per platform, each a static compile-time constant.
 */
package com.norvomex.base.test;

public class Pipeline {
    //tag
    public static final int EVENT = 1;
    public static final int IVY_EVENT = 1;
    public static final int FIREBASE = 1;
    public static final int APPSFLYER = 1;

    //sdk-平台-事件
    public static final int APPSFLYER_EVENT = 1;
    public static final int FACEBOOK_EVENT = 1;
    public static final int FIREBASE_EVENT = 1;

    //sdk-平台-函数调用 login/pay
    public static final int FACEBOOK_LOGIN = 1;
    public static final int GOOGLE_LOGIN = 1;
    public static final int PLAY_GAMES_LOGIN = 1;
    public static final int GOOGLE_PAYMENT = 1;
}
