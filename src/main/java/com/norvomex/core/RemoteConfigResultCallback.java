/*
 * Implements both the app-config and the remote-config callbacks with one object and sends each
 * result to its IvySdk handler with the stored activity and builder. The overloads differ by
 * parameters: a lone JSONObject goes to handleAppConfig, and a success flag plus data goes to
 * handleRemoteConfig.
 */
package com.norvomex.core;

import android.app.Activity;

import com.norvomex.remote.IRCManager;

import org.json.JSONObject;

public final class RemoteConfigResultCallback implements IRCManager.AppConfigCallback, IRCManager.RemoteConfigCallback {
    public final IvySdk sdk;
    public final Activity activity;
    public final Builder builder;

    public RemoteConfigResultCallback(IvySdk sdk, Activity activity, Builder builder) {
        this.sdk = sdk;
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public void onResult(JSONObject data) {
        IvySdk.handleAppConfig(activity, builder, sdk, data);
    }

    @Override
    public void onResult(boolean success, JSONObject data) {
        IvySdk.handleRemoteConfig(sdk, activity, builder, success, data);
    }
}
