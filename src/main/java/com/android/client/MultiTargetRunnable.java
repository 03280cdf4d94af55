package com.android.client;

/**
 * Runnable for one AndroidSdk call. The constructor fixes kind 0, the only kind run handles.
 */
public final /* synthetic */ class MultiTargetRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ int code;
    public final /* synthetic */ Object first;
    public final /* synthetic */ Object second;
    public final /* synthetic */ Object third;

    /**
     * Always kind 0: a code and three strings for AndroidSdk.
     */
    public /* synthetic */ MultiTargetRunnable(int code, String first, String second, String third) {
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
                AndroidSdk.runCodeTask(code, (String) first, (String) second, (String) third);
                break;
        }
    }
}
