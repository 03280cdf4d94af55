package com.android.client;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.firebase.firestore.local.SQLiteDocumentOverlayCache;
import com.norvomex.core.trajectory.TrajectoryManager;

import java.util.Map;

/**
 * Shared Runnable for unrelated targets. The Object fields hold different types per kind, so run
 * throws ClassCastException if the constructor and kind do not match.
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

    /**
     * Keeps call order for kinds 2 and 3, where first is the receiver.
     */
    public /* synthetic */ MultiTargetRunnable(
            Object first,
            Object second,
            int code,
            Object third,
            int kind
    ) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.code = code;
        this.third = third;
    }

    /**
     * The receiver goes in third. Kinds 1 and 4 pass third as the target, then first, code and
     * second.
     */
    public /* synthetic */ MultiTargetRunnable(
            Object third,
            String first,
            int code,
            String second,
            int kind
    ) {
        this.kind = kind;
        this.third = third;
        this.first = first;
        this.code = code;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidSdk.runCodeTask(code, (String) first, (String) second, (String) third);
                break;

            case 1:
                com.applovin.impl.sdk.l.a(
                        (com.applovin.impl.sdk.l) third,
                        (String) first,
                        code,
                        (String) second
                );
                break;

            case 2:
                Uploader.i(
                        (Uploader) first,
                        (TransportContext) second,
                        code,
                        (Runnable) third
                );
                break;

            case 3:
                SQLiteDocumentOverlayCache.a(
                        (SQLiteDocumentOverlayCache) first,
                        (byte[]) second,
                        code,
                        (Map) third
                );
                break;

            // Any kind outside 0 to 3 lands here, so third must then be a TrajectoryManager.
            default:
                TrajectoryManager.saveTrajectoryLocally(
                        (TrajectoryManager) third,
                        (String) first,
                        code,
                        (String) second
                );
                break;
        }
    }
}
