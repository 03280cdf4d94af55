// Stand-in for Google Mobile Ads (not served): a banner view. A loaded banner makes its impression (and its paid event)
// once it is on screen and not paused.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner here loads by AdServer's fill switch on the main thread and makes its impression once
 * loaded, shown and not paused; the ad unit id and size are ignored, unlike the SDK.
 */
public abstract class BaseAdView extends FrameLayout {
    private AdListener adListener;
    private OnPaidEventListener paidListener;
    private boolean loaded;
    private boolean impressed;
    private boolean paused;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void loadAd(AdRequest request) {
        loaded = false;
        AdServer.answer(() -> {
            if (adListener != null) {
                loaded = true;
                impressed = false;
                adListener.onAdLoaded();
                impress();
            }
        }, error -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(error);
            }
        });
    }

    private void impress() {
        if (loaded && !impressed && !paused && isShown() && adListener != null) {
            impressed = true;
            adListener.onAdImpression();
            AdServer.paid(paidListener);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        AdServer.post(this::impress);
    }

    public void destroy() {
        adListener = null;
        paidListener = null;
        loaded = false;
    }
}
