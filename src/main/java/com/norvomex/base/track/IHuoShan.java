/*
 * A single-method event sink that takes name, type, source and parameter map, the same shape as
 * logEvent without a platform list.
 */
package com.norvomex.base.track;

import java.util.Map;

public interface IHuoShan {
    void onEvent(final String eventName, String eventType, String eventSrc, Map<String, Object> params);
}
