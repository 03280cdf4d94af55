package com.android.client;

import com.norvomex.base.games.archive.IArchiveResult;

public final /* synthetic */ class ArchiveResultRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ String first;
    public final /* synthetic */ String second;
    public final /* synthetic */ IArchiveResult result;

    /**
     * The constructor takes kind and result first, but every call receives first and second before
     * result. Kinds above 2 run runArchiveTask3.
     */
    public /* synthetic */ ArchiveResultRunnable(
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

            default:
                AndroidSdk.runArchiveTask3(first, second, result);
                break;
        }
    }
}
