/*
 * Defines the callbacks that an ad layer uses to report initialization and logged events, and each
 * load, show, click and close outcome for a given AdType, with platform, scene and tag strings.
 */
package com.norvomex.base.ad;

import java.util.Map;

public abstract class IAdListener {


    public abstract void onInited();

    public abstract void logEvent(String eventType, String eventName, String coinName, Map<String, Object> params, boolean fbReport);

    public abstract void onAdLoadSuccess(AdType adType);

    public abstract void onAdLoadFailure(AdType adType, String psid);

    public abstract void onAdClicked(AdType adType, String scene, String psid);

    public abstract void onAdShowSuccess(AdType adType, String adPlatform, String tag);

    public abstract void onAdShowFailed(AdType adType, String adPlatform, String tag, String code);

    public abstract void onAdClosed(AdType adType, boolean succ, String scene, String psid);

}
