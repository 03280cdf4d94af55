/*
 * Receives the Firebase remote-config initialisation result and only logs it through
 * IvySdk$9.logRemoteConfigResult.
 */
package com.norvomex.core;

import com.norvomex.base.firebase.IFirebase;

public final class FirebaseRemoteConfigCallback implements IFirebase.RemoteConfigCallback {
    @Override
    public final void onResult(boolean result) {
        IvySdk$9.logRemoteConfigResult(result);
    }
}
