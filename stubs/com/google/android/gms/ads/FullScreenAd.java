// Stand-in for Google Mobile Ads (not served): what an interstitial and a rewarded ad share, a full-screen ad that
// is shown once.
package com.google.android.gms.ads;

public abstract class FullScreenAd {
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    protected void present(Runnable reward) {
        AdServer.present(callback, paidListener, reward);
    }
}
