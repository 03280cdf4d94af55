package com.android.client;

/**
 * Runnable for one AndroidSdk call. The constructor fixes kind 0, the only kind run handles.
 */
public final /* synthetic */ class SdkIntTripleStringRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ int code;
    public final /* synthetic */ String first;
    public final /* synthetic */ String second;
    public final /* synthetic */ String third;

    /**
     * Always kind 0: a code and three strings for AndroidSdk.
     */
    public /* synthetic */ SdkIntTripleStringRunnable(int code, String first, String second, String third) {
        this.kind = 0;
        this.code = code;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidSdk.runCodeTask(code, first, second, third);
                break;
        }
    }
}
