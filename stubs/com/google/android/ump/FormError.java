// Stand-in for Google UMP consent (not served): a consent error.
package com.google.android.ump;

public final class FormError {
    private FormError() {
    }
}
