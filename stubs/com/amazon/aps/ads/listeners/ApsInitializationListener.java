// Stand-in for Amazon APS (not served): the start's callback.
package com.amazon.aps.ads.listeners;

import com.amazon.aps.ads.model.ApsInitializationStatus;

public interface ApsInitializationListener {
    void onInitializationCompleted(ApsInitializationStatus status);
}
