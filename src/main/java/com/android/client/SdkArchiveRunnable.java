/*
 * Carries three strings and an archive result callback so one of three AndroidSdk four-argument
 * archive tasks can run later as a Runnable, with kind choosing the task in run.
 */
package com.android.client;

import com.norvomex.base.games.archive.IArchiveResult;

public final class SdkArchiveRunnable implements Runnable {
    public final int kind;
    public final String first;
    public final String second;
    public final String third;
    public final IArchiveResult result;

    /**
     * The callback is taken second here but passed last to AndroidSdk.
     */
    public SdkArchiveRunnable(
            int kind,
            IArchiveResult result,
            String first,
            String second,
            String third
    ) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidSdk.runArchiveQuadTask0(first, second, third, result);
                break;

            case 1:
                AndroidSdk.runArchiveQuadTask1(first, second, third, result);
                break;

            // Kind 2 and any other unmatched value, negatives included, run runArchiveQuadTask2.
            default:
                AndroidSdk.runArchiveQuadTask2(first, second, third, result);
                break;
        }
    }
}
