/*
 * Maps cloud-archive calls onto Firestore, where each call targets one document, or a whole
 * collection for query. Reads turn the document's field map into a JSON string with fastjson;
 * writes parse the caller's JSON into a map before sending it. Each Task result is answered on the
 * caller's IArchiveResult, either by the lambdas here or by the listener objects built with a mode
 * number. The static handlers below turn a loaded document, a finished write or an exception into
 * that answer, and every failure is logged and answered through fail.
 */
package com.norvomex.firebase;

import com.alibaba.fastjson.JSON;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.norvomex.base.ILog;
import com.norvomex.base.IUnProguard;
import com.norvomex.base.games.archive.IArchiveResult;
import com.norvomex.base.games.archive.IIArchive;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The cloud archive on Firestore. Each call names a collection and a document id (for query, a tag of the caller's);
 * data is the document's fields as a JSON object. Answers echo both: onSuccess(collection, data, id) and
 * onFailure(collection, reason, id). A write answers with empty data.
 */
public class FirestoreImpl implements IIArchive, IUnProguard {
    private static final String TAG = "Firestore";

    /**
     * Taken when the object is built, so the default Firebase app must already be initialized
     * before a FirestoreImpl is constructed.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Override
    public void setup(JSONObject setupJson, boolean isDebug) {
        ILog.i(TAG, "cloud archive ready");
    }

    // every document of the collection, as a JSON object of id -> fields
    @Override
    public void query(String collection, String tag, IArchiveResult callback) {
        db.collection(collection).get().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                // The tag goes into the id slot, so a failed query echoes the caller's tag just as
                // a successful one does.
                onReadFailed(callback, tag, collection, task.getException());
                return;
            }
            // The insertion order follows the query's document order, so {"u1":{...},"u2":{...}}
            // keeps the order Firestore returned.
            Map<String, Object> documents = new LinkedHashMap<>();
            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                documents.put(document.getId(), document.getData());
            }
            callback.onSuccess(collection, JSON.toJSONString(documents), tag);
        });
    }

    // the document now and after each change
    @Override
    public void snapshot(String collection, String id, IArchiveResult callback) {
        // The listener fires once with the current state and again on every later change, so one
        // call can produce many answers; a document that gets deleted answers as a failure.
        db.collection(collection).document(id).addSnapshotListener((document, e) -> {
            if (e != null) {
                onReadFailed(callback, id, collection, e);
            } else {
                onDocumentLoaded(id, collection, callback, document);
            }
        });
    }

    @Override
    public void read(String collection, String id, IArchiveResult callback) {
        FirestoreCallback listener = new FirestoreCallback(id, collection, callback);
        // One object is registered for both outcomes, so FirestoreCallback has to implement both
        // the success and the failure listener interfaces.
        db.collection(collection).document(id).get().addOnSuccessListener(listener).addOnFailureListener(listener);
    }

    // sets the fields named (dotted names reach into maps) of a document that exists
    @Override
    public void update(String collection, String data, String id, IArchiveResult callback) {
        // A malformed data string makes JSON.parseObject throw here, before any Task exists, so
        // neither listener runs. Firestore fails an update on a missing document, which then
        // answers through the failure listener.
        db.collection(collection).document(id).update(JSON.parseObject(data))
                .addOnSuccessListener(new FirestoreCallback(3, callback, id, collection))
                .addOnFailureListener(new FirestoreFailureListener(1, callback, collection, id, data));
    }

    // replaces the document
    @Override
    public void set(String collection, String data, String id, IArchiveResult callback) {
        // Fields missing from data are removed from the stored document, unlike merge.
        db.collection(collection).document(id).set(JSON.parseObject(data))
                .addOnSuccessListener(new FirestoreCallback(2, callback, id, collection))
                .addOnFailureListener(new FirestoreFailureListener(0, callback, collection, id, data));
    }

    // merges the fields into the document, creating it if needed
    @Override
    public void merge(String collection, String data, String id, IArchiveResult callback) {
        FirestoreCallback listener = new FirestoreCallback(1, callback, id, collection);
        // SetOptions.merge() keeps the fields that data does not name.
        db.collection(collection).document(id).set(JSON.parseObject(data), SetOptions.merge())
                .addOnSuccessListener(listener).addOnFailureListener(listener);
    }

    @Override
    public void delete(String collection, String id, IArchiveResult callback) {
        db.collection(collection).document(id).delete()
                .addOnSuccessListener(new FirestoreCallback(4, callback, id, collection))
                .addOnFailureListener(new FirestoreFailureListener(2, callback, collection, id, null));
    }

    // a document that isn't there is a failure
    static void onDocumentLoaded(String id, String collection, IArchiveResult result, DocumentSnapshot document) {
        // A missing document has no data to serialize, so it is answered as a failure that names
        // its path.
        if (document.exists()) {
            result.onSuccess(collection, JSON.toJSONString(document.getData()), id);
        } else {
            result.onFailure(collection, "no document " + collection + "/" + id, id);
        }
    }

    static void onDocumentSaved(IArchiveResult result, String id, String collection, Void v) {
        // The data slot is always the empty string for a completed write.
        result.onSuccess(collection, "", id);
    }

    static void onDocumentUpdated(IArchiveResult result, String id, String collection, Void v) {
        result.onSuccess(collection, "", id);
    }

    static void onDocumentDeleted(IArchiveResult result, String id, String collection, Void v) {
        result.onSuccess(collection, "", id);
    }

    static void onDocumentMerged(IArchiveResult result, String id, String collection, Void v) {
        result.onSuccess(collection, "", id);
    }

    static void onMergeFailed(IArchiveResult result, String id, String collection, Exception e) {
        fail(result, collection, id, "merge", e);
    }

    static void onReadFailed(IArchiveResult result, String id, String collection, Exception e) {
        fail(result, collection, id, "read", e);
    }

    static void onSaveFailed(String collection, IArchiveResult result, String id, String data, Exception e) {
        // The data only appears in the log; the caller gets just the exception message.
        fail(result, collection, id, "set " + data, e);
    }

    static void onUpdateFailed(String collection, IArchiveResult result, String id, String data, Exception e) {
        fail(result, collection, id, "update " + data, e);
    }

    static void onDeleteFailed(String collection, IArchiveResult result, String id, String data, Exception e) {
        fail(result, collection, id, "delete", e);
    }

    private static void fail(IArchiveResult result, String collection, String id, String what, Exception e) {
        // For a failed set of {"a":1} on users/u1, this logs "set {"a":1} users/u1 failed:
        // <message>" and then answers onFailure("users", <message>, "u1").
        ILog.e(TAG, what + " " + collection + "/" + id + " failed: " + e.getMessage());
        result.onFailure(collection, e.getMessage(), id);
    }
}
