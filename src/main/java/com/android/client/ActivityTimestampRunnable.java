package com.android.client;

public final /* synthetic */ class ActivityTimestampRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ long timestamp;
    public final /* synthetic */ String eventName;

    public /* synthetic */ ActivityTimestampRunnable(long timestamp, String eventName, int kind) {
        this.kind = kind;
        this.timestamp = timestamp;
        this.eventName = eventName;
    }

    /**
     * This form always means kind 0, the AndroidSdk call.
     */
    public /* synthetic */ ActivityTimestampRunnable(String eventName, long timestamp) {
        this.kind = 0;
        this.eventName = eventName;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidSdk.runTimestampTask(timestamp, eventName);
                break;
        }
    }
}
