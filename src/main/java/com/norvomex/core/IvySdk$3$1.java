/*
 * Conversion callback that IvySdk$3.onTrackConfig hands to the tracker; only conversion success
 * does any work. On success it refreshes install data, reloads A/B configs through a
 * UserInfoLoadCallback that comes back into onAbConfigLoaded, and, for a user stored as new,
 * reloads remote data once and reapplies it to the captured activity.
 */
package com.norvomex.core;

import android.app.Activity;

import com.norvomex.base.ILog;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.track.IConversationCallback;
import com.norvomex.core.ab.IvyABManager;
import com.norvomex.remote.IvyRemoteConfig;

import java.util.Map;

import org.json.JSONObject;

class IvySdk$3$1 implements IConversationCallback {
    final IvySdk$3 parent;

    public IvySdk$3$1(IvySdk$3 parent) {
        super();
        this.parent = parent;
    }

    /**
     * The success event is sent only when loaded is true; the log line is written either way.
     */
    void onAbConfigLoaded(boolean loaded) {
        ILog.i("IvySdk", "refresh ab data in Conversion Data Success callback");
        if (loaded) {
            parent.sdk.logEvent("sdk_ab_pull_successed", "common", "sdk", null);
        }
    }

    /**
     * success and data are ignored; the stored remote data is reapplied and install data refreshed
     * whatever the reload outcome.
     */
    private void onRemoteDataReloaded(Activity activity, boolean success, JSONObject data) {
        IvySdk.applyRemoteData(parent.sdk, activity);
        IvyABManager.getInstance().updateInstallData();
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> map) {
    }

    @Override
    public void onAttributionFailure(String error) {
    }

    @Override
    public void onConversionDataFail(String error) {
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> map) {
        IvyABManager.getInstance().updateInstallData();
        IvyABManager.getInstance().loadAbTestConfigs(IvySdk.getAppId(parent.sdk), IvySdk.isDebug(parent.sdk), new UserInfoLoadCallback(this));
        // Storage and remote-config errors are swallowed here, after the A/B reload above has
        // already started.
        try {
            // The reSyncRemoteConfig flag is set before the reload starts, so a failed reload is
            // not retried on a later conversion callback.
            boolean reSynced = LocalStorage.Instance.decodeBoolean("reSyncRemoteConfig", Boolean.FALSE);
            if (LocalStorage.Instance.decodeBoolean("_app_new_user_", Boolean.FALSE) && !reSynced) {
                LocalStorage.Instance.encodeBoolean("reSyncRemoteConfig", true);
                Map headerInfo = IvyABManager.getInstance().getHeaderInfo();
                IvyRemoteConfig.getInstance().loadRemoteData(IvySdk.getAppId(parent.sdk), IvySdk.isDebug(parent.sdk), parent.json, headerInfo,
                        (success, data) -> onRemoteDataReloaded(parent.activity, success, data));
            }
        }
        catch(Exception ignored) {
        }
    }
}
