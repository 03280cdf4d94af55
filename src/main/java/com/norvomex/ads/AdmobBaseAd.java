/*
 * Shared base for the AdMob ad types: it reads the admanager and preload options from the ad
 * config, tags the ad with platform and network name, and turns paid events into price and
 * currency before notifying revenueCallback. Subclasses register this object as their
 * OnPaidEventListener.
 */
package com.norvomex.ads;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.norvomex.base.ad.AdType;

import org.json.JSONObject;

public abstract class AdmobBaseAd extends BaseAd implements OnPaidEventListener {

    protected boolean isAdmanager = false;
    protected boolean isPreload = false;
    protected int preloadCount = 0;

    @Override
    public void init(AdType adType, JSONObject adConfig, AdRevenueCallback revenueCallback, Activity context) {
        super.init(adType, adConfig, revenueCallback, context);

        // Keys absent from the config leave the defaults false and 0 in place.
        if (adConfig.has("admanager")) {
            isAdmanager = adConfig.optBoolean("admanager", false);
        }

        if (adConfig.has("preload")) {
            preloadCount = adConfig.optInt("preload", 0);
            // A preload value of zero or less leaves preloading off.
            isPreload = preloadCount > 0;
        }

        platform = "admob";
        networkName = "admob";
    }

    @Override
    public boolean isNofillError(int errorCode, String errorMessage) {
        // Only no-fill counts here; every other code is treated as a different failure.
        return errorCode == AdRequest.ERROR_CODE_NO_FILL;
    }

    @Override
    public void onPaidEvent(@NonNull AdValue adValue) {
        long microsValue = adValue.getValueMicros();
        String currencyCode = adValue.getCurrencyCode();

        // Micros become currency units: 2500 micros gives 0.0025.
        price = microsValue / 1000000.0;
        this.currencyCode = currencyCode;

        if (revenueCallback != null) {
            revenueCallback.onAdRevenuePaid(this);
        }
    }

}
