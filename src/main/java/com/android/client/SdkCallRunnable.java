package com.android.client;

public final /* synthetic */ class SdkCallRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ int count;
    public final /* synthetic */ String id;
    public final /* synthetic */ String value;

    /**
     * This form takes count before kind.
     */
    public /* synthetic */ SdkCallRunnable(int count, int kind, String id, String value) {
        this.kind = kind;
        this.count = count;
        this.id = id;
        this.value = value;
    }

    /**
     * The three-argument form always uses kind 0. Any kind above 1 runs runCountTask2.
     */
    public /* synthetic */ SdkCallRunnable(String id, String value, int count) {
        this.kind = 0;
        this.id = id;
        this.value = value;
        this.count = count;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidSdk.runCountTask0(count, id, value);
                break;

            case 1:
                AndroidSdk.runCountTask1(count, id, value);
                break;

            default:
                AndroidSdk.runCountTask2(count, id, value);
                break;
        }
    }
}
