/*
 * Observer that receives the created Firebase implementation, stores it on sdk and then
 * initialises it in this order: the Firebase app, default remote-config values from the grid,
 * remote config itself, and finally the push-reach report. A creation failure only logs the error
 * message.
 */
package com.norvomex.core;

import android.text.TextUtils;

import com.norvomex.base.ILog;
import com.norvomex.base.firebase.IFirebase;
import com.norvomex.base.grid.GridManager;
import com.norvomex.base.util.rx.Observer;
import com.norvomex.core.message.FCMMessager;

class IvySdk$9 implements Observer<IFirebase> {
    final IvySdk sdk;

    public IvySdk$9(IvySdk sdk) {
        super();
        this.sdk = sdk;
    }

    static void logRemoteConfigResult(boolean result) {
        ILog.i("IvySdk", "firebase remote config initialize result:" + result);
    }

    @Override
    public void onError(Throwable e) {
        ILog.e("IvySdk", "instance firebase impl failed:" + e.getMessage());
    }

    @Override
    public void onSuccess(IFirebase firebase) {
        IvySdk.setFirebase(sdk, firebase);
        IvySdk.getFirebase(sdk).initFirebaseApp();
        // Grid defaults are applied before initRemoteConfig; an empty value or any exception skips
        // them so initialisation still continues.
        try {
            String gridConfig = GridManager.getInstance().getGridConfig("remoteConfig", null);
            if(!TextUtils.isEmpty(gridConfig)) {
                sdk.setupDefaultRemoteData(gridConfig);
            }
        }
        catch(Exception ignored) {
        }

        IvySdk.getFirebase(sdk).initRemoteConfig(IvySdk.isDebug(sdk), new FirebaseRemoteConfigCallback());
        FCMMessager.reportFCMPushReachEvent();
    }
}
