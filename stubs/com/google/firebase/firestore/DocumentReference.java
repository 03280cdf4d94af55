// Stand-in for firestore's DocumentReference (not served): reads and writes one document of the in-memory store. A
// merge merges nested maps; an update sets dotted field paths and needs the document to exist.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;
    private final String id;

    DocumentReference(FirebaseFirestore db, String path, String id) {
        this.db = db;
        this.path = path;
        this.id = id;
    }

    /**
     * In this stub the Task is already complete when it is returned, and so is the Task from each
     * write, unlike Firestore, whose reads and writes complete asynchronously.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    /**
     * Only a Map is taken: copy casts the argument, so an object with properties throws
     * ClassCastException in this stub, where Firestore maps its properties to fields.
     */
    public Task<Void> set(Object data) {
        return write(copy(data));
    }

    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> fields = db.documents.containsKey(path) ? copy(db.documents.get(path)) : new LinkedHashMap<>();
        merge(fields, copy(data));
        return write(fields);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> update(Map<String, Object> data) {
        if (!db.documents.containsKey(path)) {
            return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: no document to update: " + path));
        }
        Map<String, Object> fields = copy(db.documents.get(path));
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String[] names = e.getKey().split("\\.");
            Map<String, Object> parent = fields;
            for (int i = 0; i < names.length - 1; i++) {
                if (!(parent.get(names[i]) instanceof Map)) {
                    parent.put(names[i], new LinkedHashMap<String, Object>());
                }
                parent = (Map<String, Object>) parent.get(names[i]);
            }
            parent.put(names[names.length - 1], copyValue(e.getValue()));
        }
        return write(fields);
    }

    public Task<Void> delete() {
        return write(null);
    }

    /**
     * Returns nothing in this stub, unlike Firestore, which returns a ListenerRegistration for
     * removing the listener; a listener added here is never removed, and its error argument is
     * always null.
     */
    public void addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        db.listenersOf(path).add(listener);
        DocumentSnapshot now = snapshot();
        new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(now, null));
    }

    private Task<Void> write(Map<String, Object> fields) {
        if (fields == null) {
            db.documents.remove(path);
        } else {
            db.documents.put(path, fields);
        }
        DocumentSnapshot now = snapshot();
        for (EventListener<DocumentSnapshot> listener : new ArrayList<>(db.listenersOf(path))) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(now, null));
        }
        return Tasks.forResult(null);
    }

    private DocumentSnapshot snapshot() {
        Map<String, Object> fields = db.documents.get(path);
        return new DocumentSnapshot(id, fields == null ? null : copy(fields));
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            if (e.getValue() instanceof Map && into.get(e.getKey()) instanceof Map) {
                merge((Map<String, Object>) into.get(e.getKey()), (Map<String, Object>) e.getValue());
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Object data) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
            fields.put(e.getKey(), copyValue(e.getValue()));
        }
        return fields;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            return copy(value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copyValue(item));
            }
            return list;
        }
        return value;
    }
}
