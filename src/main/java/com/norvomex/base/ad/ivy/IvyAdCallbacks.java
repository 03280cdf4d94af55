/*
 * Listener for an ad's load, show, click and close events; failures pass only the ad type.
 */
package com.norvomex.base.ad.ivy;

public interface IvyAdCallbacks {

    void onAdShowSuccess(IvyAdInfo ivyAdInfo);

    void onAdShowFail(IvyAdType ivyAdType);

    void onAdLoadSuccess(IvyAdInfo ivyAdInfo);

    void onAdLoadFail(IvyAdType ivyAdType);

    void onAdClicked(IvyAdInfo ivyAdInfo);

    void onAdClosed(IvyAdInfo ivyAdInfo, boolean completed);

}
