// Stand-in for Play Games v2 (not served): its start, which this stand-in needs none of.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
    }
}
