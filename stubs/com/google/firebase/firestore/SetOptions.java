// Stand-in for firestore's SetOptions (not served): the one option called, a set that merges.
package com.google.firebase.firestore;

public final class SetOptions {
    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
