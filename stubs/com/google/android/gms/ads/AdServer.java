// Stand-in for the ad server behind Google Mobile Ads (not served): the stand-in SDK's requests go here; a test or a run
// sets whether it fills and what an impression pays.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class AdServer {
    private static volatile boolean fill = true;
    private static volatile long valueMicros;
    private static volatile String currencyCode = "USD";

    private AdServer() {
    }

    /**
     * Whether later requests are answered with an ad (true, the start) or with no fill.
     */
    public static void setFill(boolean fills) {
        fill = fills;
    }

    /**
     * What each later impression pays, in micros of the currency.
     */
    public static void setValue(long micros, String currency) {
        valueMicros = micros;
        currencyCode = currency;
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Answers a request on the main thread, as the SDK does: an ad, or no fill.
     */
    public static void answer(Runnable loaded, Consumer<LoadAdError> failed) {
        post(() -> {
            if (fill) {
                loaded.run();
            } else {
                failed.accept(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    static void paid(OnPaidEventListener listener) {
        if (listener != null) {
            listener.onPaidEvent(new AdValue(valueMicros, currencyCode));
        }
    }

    /**
     * A full-screen ad watched to its end: shown, impression (with its paid event), the reward if any, dismissed.
     */
    static void present(FullScreenContentCallback callback, OnPaidEventListener paidListener, Runnable reward) {
        post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            paid(paidListener);
            if (reward != null) {
                reward.run();
            }
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
