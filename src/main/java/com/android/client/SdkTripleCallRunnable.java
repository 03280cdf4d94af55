/*
 * Holds three strings and a kind so one of four AndroidSdk three-string tasks can run later as a
 * Runnable; run forwards the strings in stored order, and the final fields make each run repeat
 * the same call.
 */
package com.android.client;

public final class SdkTripleCallRunnable implements Runnable {
    public final int kind;
    public final String first;
    public final String second;
    public final String third;

    public SdkTripleCallRunnable(
            String first,
            String second,
            String third,
            int kind
    ) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidSdk.runTripleStringTask0(first, second, third);
                break;

            case 1:
                AndroidSdk.runTripleStringTask1(first, second, third);
                break;

            case 2:
                AndroidSdk.runTripleStringTask2(first, second, third);
                break;

            // Kind 3 and every unmatched value, negatives included, run runTripleStringTask3.
            default:
                AndroidSdk.runTripleStringTask3(first, second, third);
                break;
        }
    }
}
