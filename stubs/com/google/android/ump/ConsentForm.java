// Stand-in for Google UMP consent (not served): the consent form.
package com.google.android.ump;

public final class ConsentForm {
    private ConsentForm() {
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
