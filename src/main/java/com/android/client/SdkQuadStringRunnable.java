/*
 * Keeps four strings and a kind so one of two AndroidSdk four-string tasks can run later as a
 * Runnable.
 */
package com.android.client;

public final class SdkQuadStringRunnable implements Runnable {
    public final int kind;
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    public SdkQuadStringRunnable(
            int kind,
            String first,
            String second,
            String third,
            String fourth
    ) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidSdk.runQuadStringTask0(first, second, third, fourth);
                break;

            // Every kind but 0, negatives included, runs runQuadStringTask1 with the same four
            // strings in the same order.
            default:
                AndroidSdk.runQuadStringTask1(first, second, third, fourth);
                break;
        }
    }
}
