/*
 * Stores a code and three strings, passed unchanged to AndroidSdk.runCodeTask whenever run
 * executes.
 */
package com.android.client;

/**
 * Runnable for one AndroidSdk call. The constructor fixes kind 0, the only kind run handles.
 */
public final class SdkIntTripleStringRunnable implements Runnable {
    public final int kind;
    public final int code;
    public final String first;
    public final String second;
    public final String third;

    public SdkIntTripleStringRunnable(int code, String first, String second, String third) {
        this.kind = 0;
        this.code = code;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // A kind other than 0 would match no case and run nothing, since the switch has no
        // default.
        switch (kind) {
            case 0:
                AndroidSdk.runCodeTask(code, first, second, third);
                break;
        }
    }
}
