// Stand-in for AppsFlyer's licence-verification add-on (com.appsflyer.lvl), not served: the SDK probes it.
package com.appsflyer.lvl;

import android.content.Context;

/**
 * The add-on is not installed here, so a check can't run: checkLicense throws, which the AppsFlyer
 * SDK takes as "no licence data".
 */
public final class AppsFlyerLVL {

    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        throw new UnsupportedOperationException("AppsFlyer LVL add-on not installed");
    }
}
