/*
 * Stand-in for Cloud Firestore's transaction (see FirebaseFirestore in this folder): reads and
 * writes go straight to the store, which FirebaseFirestore.runTransaction holds meanwhile.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class Transaction {
    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference documentRef) {
        return documentRef.get().getResult();
    }

    public Transaction set(DocumentReference documentRef, Map<String, ?> data, SetOptions options) {
        documentRef.set(data, options);
        return this;
    }

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws Exception;
    }
}
