package com.android.client;

import android.app.Activity;

import com.norvomex.base.games.auth.IFirebaseUnlink;
import com.norvomex.core.Builder;

/**
 * One Runnable type for many deferred calls. The kind picks which static helper gets the two
 * stored objects, so a single class covers every pairing.
 */
public final class SdkPairRunnable implements Runnable {
    // Selects which deferred action run() performs on first and second.
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * The kind comes last. The two objects are stored and later passed in the order given.
     */
    public SdkPairRunnable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Each case casts first and second to the types its helper expects. An instance built with a
        // mismatched kind therefore throws ClassCastException when run, not when constructed.
        switch (this.kind) {
            case 14:
                // The string comes first and the callback second.
                AndroidSdk.unlinkFirebase((String) this.first, (IFirebaseUnlink) this.second);
                break;
            case 15:
                AndroidSdk.initWithBuilder((Activity) this.first, (Builder) this.second);
                break;
        }
    }
}
