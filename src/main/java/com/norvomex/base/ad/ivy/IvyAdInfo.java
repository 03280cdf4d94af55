/*
 * Pairs an ad type with an adapter descriptor, both set only in the constructor and exposed
 * through getters.
 */
package com.norvomex.base.ad.ivy;

public class IvyAdInfo {

    private final IvyAdType mAdType;
    private final IvyAdapterInfo mAdapter;


    public IvyAdInfo(IvyAdType adType, IvyAdapterInfo adapter) {
        this.mAdType = adType;
        this.mAdapter = adapter;
    }

    public IvyAdType getAdType() {
        return mAdType;
    }

    public IvyAdapterInfo getAdapter() {
        return mAdapter;
    }
}
