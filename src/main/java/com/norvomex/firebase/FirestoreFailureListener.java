/*
 * Reports a failed Firestore save, update or delete to FirestoreImpl. It passes the path, the
 * archive result sink, the id and an extra detail string along with the exception.
 */
package com.norvomex.firebase;

import com.google.android.gms.tasks.OnFailureListener;
import com.norvomex.base.games.archive.IArchiveResult;

public final class FirestoreFailureListener implements OnFailureListener
{
    // Selects the FirestoreImpl handler this callback forwards to.
    public final int kind;
    public final String path;
    public final IArchiveResult result;
    public final String id;
    /**
     * Stored only to be passed through; the handlers decide what it means.
     */
    public final String detail;

    public FirestoreFailureListener(final int kind, final IArchiveResult result, final String path, final String id, final String detail)
    {
        this.kind = kind;

        this.path = path;
        this.result = result;
        this.id = id;
        this.detail = detail;
    }

    @Override
    public final void onFailure(Exception e)
    {
        // Kind 0 is a save and kind 1 an update. Any other value is reported as a delete failure.
        switch (kind)
        {
            case 0:
                FirestoreImpl.onSaveFailed(path, result, id, detail, e);
                break;
            case 1:
                FirestoreImpl.onUpdateFailed(path, result, id, detail, e);
                break;
            default:
                FirestoreImpl.onDeleteFailed(path, result, id, detail, e);
                break;
        }
    }
}
