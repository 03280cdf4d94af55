/*
 * The callback handed to setup for attribution results, with a success and a failure method for
 * conversion data and for app-open attribution.
 */
package com.norvomex.base.track;

import java.util.Map;

public interface IConversationCallback {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
