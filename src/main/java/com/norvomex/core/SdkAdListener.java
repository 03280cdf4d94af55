package com.norvomex.core;

import com.norvomex.base.ILog;
import com.norvomex.base.ad.AdType;
import com.norvomex.base.ad.IAdListener;
import com.norvomex.base.ad.ivy.IvyAdCallbacks;
import com.norvomex.base.ad.ivy.IvyAdInfo;
import com.norvomex.base.ad.ivy.IvyAdType;
import com.norvomex.base.track.EventType;
import com.norvomex.track.IvyTrack;

import java.util.Map;

/**
 * The ad manager's listener: its events go to IvyTrack, its show, click, close and load results
 * to the host's IvyAdCallbacks (none when the host set none). The ad manager's callbacks carry no
 * adapter, so an IvyAdInfo holds only the type.
 */
public class SdkAdListener extends IAdListener {
    private final IvyAdCallbacks callbacks;

    public SdkAdListener(IvyAdCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private static IvyAdType ivyType(AdType adType) {
        return IvyAdType.valueOf(adType.name());
    }

    private static IvyAdInfo info(AdType adType) {
        return new IvyAdInfo(ivyType(adType), null);
    }

    @Override
    public void onInited() {
        ILog.i("IvySdk", "ads inited");
    }

    /**
     * Called as (event name, event type, event source, params, important). Ad revenue also adds to
     * the SDK's ad LTV.
     */
    @Override
    public void logEvent(String eventName, String eventType, String eventSrc, Map<String, Object> params, boolean important) {
        IvyTrack.getInstance().logEvent(eventName, eventType, eventSrc, params);
        if (EventType.EVENT_TYPE_AD_REVENUE.equals(eventType) && params.get("revenue") instanceof Number) {
            IvySdk.getInstance().onAdRevenue(((Number) params.get("revenue")).floatValue());
        }
    }

    @Override
    public void onAdLoadSuccess(AdType adType) {
        if (callbacks != null) {
            callbacks.onAdLoadSuccess(info(adType));
        }
    }

    @Override
    public void onAdLoadFailure(AdType adType, String psid) {
        if (callbacks != null) {
            callbacks.onAdLoadFail(ivyType(adType));
        }
    }

    @Override
    public void onAdClicked(AdType adType, String scene, String psid) {
        if (callbacks != null) {
            callbacks.onAdClicked(info(adType));
        }
    }

    @Override
    public void onAdShowSuccess(AdType adType, String adPlatform, String tag) {
        if (callbacks != null) {
            callbacks.onAdShowSuccess(info(adType));
        }
    }

    @Override
    public void onAdShowFailed(AdType adType, String adPlatform, String tag, String code) {
        if (callbacks != null) {
            callbacks.onAdShowFail(ivyType(adType));
        }
    }

    @Override
    public void onAdClosed(AdType adType, boolean succ, String scene, String psid) {
        if (callbacks != null) {
            callbacks.onAdClosed(info(adType), succ);
        }
    }
}
