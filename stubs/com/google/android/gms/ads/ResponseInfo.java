// Stand-in for Google Mobile Ads (not served): what answered a request.
package com.google.android.gms.ads;

import androidx.annotation.Nullable;

public final class ResponseInfo {
    /**
     * No mediation adapter answers here: the ad server does, so there is none.
     */
    @Nullable
    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return null;
    }
}
