// Stand-in for Google UMP consent (not served): the app's consent state: ads may be requested once it is updated.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private volatile boolean updated;

    ConsentInformation() {
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            updated = true;
            success.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return updated;
    }

    public void reset() {
        updated = false;
    }
}
