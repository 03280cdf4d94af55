/*
 * The four kinds of scheduler action; KEEP is executed only for not_preloadable banners.
 */
package com.norvomex.adstrategy.scheduler;

public enum AdActionType {
    LOAD,
    RELEASE,
    DISABLE,
    KEEP
}
