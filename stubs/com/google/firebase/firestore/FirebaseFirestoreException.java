// Stand-in for firestore's FirebaseFirestoreException (not served): a refused read or write.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String detailMessage) {
        super(detailMessage);
    }
}
