// Stand-in for Play Games v2 (not served): what a commit answers; nothing reads it.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {
}
