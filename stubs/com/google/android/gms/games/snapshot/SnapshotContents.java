// Stand-in for Play Games v2 (not served): the bytes of an opened saved game.
package com.google.android.gms.games.snapshot;

public final class SnapshotContents {
    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] readFully() {
        return bytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
