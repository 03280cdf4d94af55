// Stand-in for Amazon APS (not served): the bidder's start. There is no bid server here: the start completes at
// once, on the main thread.
package com.amazon.aps.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.aps.ads.listeners.ApsInitializationListener;
import com.amazon.aps.ads.model.ApsInitConfig;
import com.amazon.aps.ads.model.ApsInitializationStatus;

public final class Aps {
    private Aps() {
    }

    public static void initialize(Context context, ApsInitConfig config, ApsInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationCompleted(new ApsInitializationStatus()));
    }
}
