// Stand-in for Play Games v2 (not served): an opened saved game: its name, its contents, and the version it was
// opened at, and whether it is closed.
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    public final String name;
    public final int version;
    public boolean closed;
    private final SnapshotContents contents;

    public Snapshot(String name, byte[] bytes, int version) {
        this.name = name;
        this.version = version;
        this.contents = new SnapshotContents(bytes);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
