// Stand-in for firestore's EventListener (not served): hears a document's changes.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
