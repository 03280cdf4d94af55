/*
 * Strings passed as the type argument of logEvent to separate ordinary events from purchase and ad
 * revenue events.
 */
package com.norvomex.base.track;

/**
 * 事件相关的常量定义
 */
public final class EventType {
    public static final String EVENT_TYPE_COMMON = "common";//通用事件
    public static final String EVENT_TYPE_PURCHASE = "purchase";//购买事件
    public static final String EVENT_TYPE_AD_REVENUE = "ad_revenue";//广告收益事件
}
