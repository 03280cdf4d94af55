// Stand-in for firestore's CollectionReference (not served): the documents directly under a path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * get() answers a completed Task listing in-memory documents directly under the path; Firestore
 * reads server or cache.
 */
public class CollectionReference {
    private final FirebaseFirestore db;
    private final String path;

    CollectionReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id, id);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : db.documents.entrySet()) {
            String id = e.getKey().substring(e.getKey().lastIndexOf('/') + 1);
            if (e.getKey().equals(path + "/" + id)) {
                found.add(new DocumentSnapshot(id, DocumentReference.copy(e.getValue())));
            }
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
