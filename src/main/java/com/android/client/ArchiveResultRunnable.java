/*
 * Packages a kind code, two strings and an archive result callback so one AndroidSdk archive call
 * can be run later as a Runnable. run picks the static AndroidSdk method by kind and passes the
 * final fields unchanged, so each run repeats the same call.
 */
package com.android.client;

import com.norvomex.base.games.archive.IArchiveResult;

public final class ArchiveResultRunnable implements Runnable {
    public final int kind;
    public final String first;
    public final String second;
    public final IArchiveResult result;

    /**
     * The constructor takes kind, result, first, second, while the AndroidSdk calls take first,
     * second, result.
     */
    public ArchiveResultRunnable(
            int kind,
            IArchiveResult result,
            String first,
            String second
    ) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidSdk.runArchiveTask0(first, second, result);
                break;

            case 1:
                AndroidSdk.runArchiveTask1(first, second, result);
                break;

            case 2:
                AndroidSdk.runArchiveTask2(first, second, result);
                break;

            // Kind 3 and every value outside 0 to 2, negatives included, run runArchiveTask3.
            default:
                AndroidSdk.runArchiveTask3(first, second, result);
                break;
        }
    }
}
