/*
 * Acts as both the success and the failure listener for a Firestore task. It sends the outcome,
 * with the document id, path and archive result sink, to a static FirestoreImpl handler. On
 * success, kinds 0, 2, 3 and 4 map to load, save, update and delete, and any other kind maps to
 * merge. On failure, kind 1 maps to merge failure and every other kind to read failure.
 */
package com.norvomex.firebase;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.norvomex.base.games.archive.IArchiveResult;

public final class FirestoreCallback implements OnSuccessListener, OnFailureListener
{
    // Selects the FirestoreImpl handler this callback forwards to.
    public final int kind;
    public final IArchiveResult result;
    public final String id;
    public final String path;

    /**
     * Fixes kind to 0, so an instance built here handles a load on success and a read failure on
     * error.
     */
    public FirestoreCallback(final String id, final String path, final IArchiveResult result)
    {
        this.kind = 0;

        this.id = id;
        this.path = path;
        this.result = result;
    }

    public FirestoreCallback(final int kind, final IArchiveResult result, final String id, final String path)
    {
        this.kind = kind;

        this.result = result;
        this.id = id;
        this.path = path;
    }

    @Override
    public void onSuccess(Object o)
    {
        switch (kind)
        {
            case 0:
                // Only this branch expects a DocumentSnapshot. The others cast to Void, which a
                // null task result passes.
                FirestoreImpl.onDocumentLoaded(id, path, result, (DocumentSnapshot)o);
                break;
            case 2:
                FirestoreImpl.onDocumentSaved(result, id, path, (Void)o);
                break;
            case 3:
                FirestoreImpl.onDocumentUpdated(result, id, path, (Void)o);
                break;
            case 4:
                FirestoreImpl.onDocumentDeleted(result, id, path, (Void)o);
                break;
            default:
                FirestoreImpl.onDocumentMerged(result, id, path, (Void)o);
                break;
        }
    }

    @Override
    public void onFailure(Exception e)
    {
        switch (kind)
        {
            case 1:
                FirestoreImpl.onMergeFailed(result, id, path, e);
                break;
            default:
                FirestoreImpl.onReadFailed(result, id, path, e);
                break;
        }
    }
}
