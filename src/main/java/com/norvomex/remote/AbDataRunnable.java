package com.norvomex.remote;

/**
 * kind 0 reports a failed AB request to DataManager and any other value reports a null result.
 */
public final class AbDataRunnable implements Runnable {
    public final int kind;
    public final IRCManager.AbDataCallback callback;

    public AbDataRunnable(
            IRCManager.AbDataCallback callback,
            int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DataManager.notifyAbFailed(this.callback);
                return;
            default:
                DataManager.notifyAbNull(this.callback);
        }
    }
}
