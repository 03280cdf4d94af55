/*
 * Holds a score, an id and a kind. When run with kind 0 it passes the score and id to
 * AndroidSdk.runScoreTask, and any other kind does nothing.
 */
package com.android.client;

public final class SdkScoreRunnable implements Runnable {
    public final int kind;
    public final long score;
    public final String id;

    /**
     * Takes the score before the id, the reverse order of the two-argument form.
     */
    public SdkScoreRunnable(long score, String id, int kind) {
        this.kind = kind;
        this.score = score;
        this.id = id;
    }

    /**
     * This form always means kind 0, the AndroidSdk call.
     */
    public SdkScoreRunnable(String id, long score) {
        this.kind = 0;
        this.id = id;
        this.score = score;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidSdk.runScoreTask(score, id);
                break;
        }
    }
}
