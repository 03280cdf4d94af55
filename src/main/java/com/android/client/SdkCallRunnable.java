/*
 * Stores a count, an id, a value and a kind so one of three AndroidSdk count tasks can run later
 * as a Runnable, with run choosing the task by kind.
 */
package com.android.client;

public final class SdkCallRunnable implements Runnable {
    public final int kind;
    public final int count;
    public final String id;
    public final String value;

    public SdkCallRunnable(int count, int kind, String id, String value) {
        this.kind = kind;
        this.count = count;
        this.id = id;
        this.value = value;
    }

    /**
     * Shortcut for kind 0, which calls runCountTask0.
     */
    public SdkCallRunnable(String id, String value, int count) {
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

            // Every kind other than 0 and 1 goes to runCountTask2.
            default:
                AndroidSdk.runCountTask2(count, id, value);
                break;
        }
    }
}
