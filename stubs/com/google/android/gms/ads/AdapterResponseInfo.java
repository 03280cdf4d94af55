// Stand-in for Google Mobile Ads (not served): the mediation adapter that answered.
package com.google.android.gms.ads;

public interface AdapterResponseInfo {
    String getAdSourceName();
}
