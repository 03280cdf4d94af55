package com.android.client;

public final /* synthetic */ class SdkScoreRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ long score;
    public final /* synthetic */ String id;

    public /* synthetic */ SdkScoreRunnable(long score, String id, int kind) {
        this.kind = kind;
        this.score = score;
        this.id = id;
    }

    /**
     * This form always means kind 0, the AndroidSdk call.
     */
    public /* synthetic */ SdkScoreRunnable(String id, long score) {
        this.kind = 0;
        this.id = id;
        this.score = score;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidSdk.runScoreTask(score, id);
                break;
        }
    }
}
