// Stand-in for firestore (not served): a small document store in memory. Documents are kept by path; set, merge,
// update and delete apply for real, a read returns what was written and snapshot listeners hear every change. Answers
// are completed Tasks and listeners run on the main thread, as with the real service.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    // "collection/id" -> the document's fields
    final Map<String, Map<String, Object>> documents = new TreeMap<>();
    final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    List<EventListener<DocumentSnapshot>> listenersOf(String path) {
        return listeners.computeIfAbsent(path, p -> new ArrayList<>());
    }
}
