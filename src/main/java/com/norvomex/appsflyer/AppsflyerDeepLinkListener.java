/*
 * Receives AppsFlyer deep-link callbacks and passes each DeepLinkResult unchanged to the static
 * handler in AppsflyerInit.
 */
package com.norvomex.appsflyer;

import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

public final class AppsflyerDeepLinkListener implements DeepLinkListener {
    @Override
    public final void onDeepLinking(DeepLinkResult deepLinkResult) {
        AppsflyerInit.handleDeepLink(deepLinkResult);
    }
}
