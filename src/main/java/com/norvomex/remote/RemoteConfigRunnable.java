package com.norvomex.remote;

import org.json.JSONObject;

/**
 * Passes a remote-config result to DataManager. kind 0 reports success and any other value reports
 * the empty case.
 */
public final class RemoteConfigRunnable implements Runnable {
    public final int kind;
    public final IRCManager.RemoteConfigCallback callback;
    public final JSONObject data;

    public RemoteConfigRunnable(
            IRCManager.RemoteConfigCallback callback,
            JSONObject data,
            int kind) {
        this.kind = kind;
        this.callback = callback;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DataManager.notifyRemoteSuccess(this.callback, this.data);
                return;
            default:
                DataManager.notifyRemoteEmpty(this.callback, this.data);
        }
    }
}
