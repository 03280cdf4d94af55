// Stand-in for Google Mobile Ads (not served): the paid-event callback.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
