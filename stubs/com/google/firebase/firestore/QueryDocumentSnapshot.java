/*
 * Stand-in for Cloud Firestore's snapshot of a document found by a query (see FirebaseFirestore in
 * this folder); such a document always exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        super(reference, data);
    }
}
