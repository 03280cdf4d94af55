// Stand-in for Play Games v2 (not served): the description and cover of a save, which the SDK leaves as they are.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    private SnapshotMetadataChange() {
    }

    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
