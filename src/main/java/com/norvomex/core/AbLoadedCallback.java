/*
 * Routes an A/B-config load result to IvySdk by kind: 0 goes to IvySdk.onAbConfigLoaded, and any
 * other value goes to IvySdk.onAbConfigRefreshed, with the stored sdk and the loaded flag.
 */
package com.norvomex.core;

import com.norvomex.core.ab.IvyABManager;

public final class AbLoadedCallback implements IvyABManager.LoadAbCallback {
    public final int kind;
    public final IvySdk sdk;

    public AbLoadedCallback(IvySdk sdk, int kind) {
        this.kind = kind;
        this.sdk = sdk;
    }

    @Override
    public final void onLoaded(boolean loaded) {
        switch (kind) {
            case 0:
                IvySdk.onAbConfigLoaded(sdk, loaded);
                break;
            default:
                IvySdk.onAbConfigRefreshed(sdk, loaded);
                break;
        }
    }
}
