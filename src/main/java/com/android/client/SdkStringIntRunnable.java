/*
 * Defers one of three AndroidSdk tasks taking an int and a string, chosen by kind when run.
 */
package com.android.client;

public final class SdkStringIntRunnable implements Runnable {
    public final int kind;
    public final String text;
    public final int value;

    public SdkStringIntRunnable(String text, int value, int kind) {
        this.kind = kind;
        this.text = text;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The int goes first in these calls, the reverse of the constructor's text, value
                // order.
                AndroidSdk.runIntStringTask0(value, text);
                break;

            case 1:
                AndroidSdk.runIntStringTask1(value, text);
                break;

            default:
                AndroidSdk.runIntStringTask2(value, text);
                break;
        }
    }
}
