package com.android.client;

import com.norvomex.base.games.archive.IArchiveResult;

public final /* synthetic */ class SdkArchiveRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ String first;
    public final /* synthetic */ String second;
    public final /* synthetic */ String third;
    public final /* synthetic */ IArchiveResult result;

    /**
     * Kind and result come first in the constructor but last in every call. Any kind other than 0
     * or 1 runs runArchiveQuadTask2.
     */
    public /* synthetic */ SdkArchiveRunnable(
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

            default:
                AndroidSdk.runArchiveQuadTask2(first, second, third, result);
                break;
        }
    }
}
