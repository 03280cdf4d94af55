/*
 * Runnable that captures an IvySdk, a JSON config, an Activity and a Builder so a config step can
 * run later with those same arguments. taskId 0 runs IvySdk.runConfigTask, and any other id runs
 * IvySdk.runFallbackConfigTask.
 */
package com.norvomex.core;

import android.app.Activity;

import org.json.JSONObject;

public final class DeferredSdkTask implements Runnable {
    public final int taskId;
    public final IvySdk sdk;
    public final JSONObject json;
    public final Activity activity;
    public final Builder builder;

    public DeferredSdkTask(IvySdk sdk, JSONObject json, Activity activity, Builder builder, int taskId) {
        this.taskId = taskId;
        this.sdk = sdk;
        this.json = json;
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public final void run() {
        // Ids are not range-checked: 1, 5 and -1 all take the fallback path.
        switch (taskId) {
            case 0:
                IvySdk.runConfigTask(activity, builder, sdk, json);
                break;
            default:
                IvySdk.runFallbackConfigTask(activity, builder, sdk, json);
                break;
        }
    }
}
