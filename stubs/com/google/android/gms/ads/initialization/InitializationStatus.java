// Stand-in for Google Mobile Ads (not served): the start's result (no adapter states here).
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
