// Stand-in for Play Games v2 (not served): saved games kept by name in this process. A save committed from a
// snapshot opened before another save landed is a race: the next open reports both as a conflict to resolve. A
// snapshot is closed once it is committed, discarded or used to resolve a conflict, and can't be committed after that.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public final class SnapshotsClient {
    private static final class Stored {
        byte[] bytes = new byte[0];
        int version;
        String conflictId;
        byte[] conflicting;
    }

    private static final HashMap<String, Stored> SAVES = new HashMap<>();

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        Stored stored = SAVES.get(name);
        if (stored == null) {
            if (!createIfNotFound) {
                return Tasks.forException(new IllegalStateException("no saved game " + name));
            }
            SAVES.put(name, stored = new Stored());
        }
        if (stored.conflictId != null) {
            return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(stored.conflictId,
                    new Snapshot(name, stored.bytes, stored.version), new Snapshot(name, stored.conflicting, stored.version))));
        }
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(name, stored.bytes, stored.version), null));
    }

    /**
     * The metadata change is ignored in this stub, while Play Games applies its description, cover
     * image and played time to the save.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        if (snapshot.closed) {
            return Tasks.forException(new IllegalStateException("snapshot " + snapshot.name + " is closed"));
        }
        snapshot.closed = true;
        Stored stored = SAVES.get(snapshot.name);
        if (snapshot.version == stored.version) {
            stored.bytes = snapshot.getSnapshotContents().readFully();
            stored.version++;
        } else {
            stored.conflictId = UUID.randomUUID().toString();
            stored.conflicting = snapshot.getSnapshotContents().readFully();
        }
        return Tasks.forResult(new SnapshotMetadata());
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        Stored stored = SAVES.get(snapshot.name);
        if (!conflictId.equals(stored.conflictId)) {
            return Tasks.forException(new IllegalStateException("no conflict " + conflictId));
        }
        stored.bytes = snapshot.getSnapshotContents().readFully();
        stored.version++;
        stored.conflictId = null;
        stored.conflicting = null;
        snapshot.closed = true;
        return open(snapshot.name, false);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        snapshot.closed = true;
        return Tasks.forResult(null);
    }

    /**
     * Only the title reaches the Intent in this stub; Play Games uses allowAddButton, allowDelete
     * and maxSnapshots to shape its selection screen.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return Tasks.forResult(new Intent("playgames.SNAPSHOTS").putExtra("title", title)
                .putExtra("names", new ArrayList<>(SAVES.keySet())));
    }

    public static final class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static final class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        /** The saved game as it stands. */
        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** The save that raced it. */
        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
