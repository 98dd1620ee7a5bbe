/*
 * Stand-in for Cloud Firestore, which no registry here serves: a small working document store held
 * in memory for the life of the process, with only the members the app calls. Documents are maps
 * of fields stored by path ("users/{uid}", "users/{uid}/dailyChallenges/{id}"); whole numbers are
 * kept as Long and decimals as Double, as Firestore keeps them.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Runs the function with the store held, so nothing else reads or writes in between. */
    public synchronized <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        try {
            return Tasks.forResult(updateFunction.apply(new Transaction()));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : new HashMap<>(data);
    }

    /** Replaces the document, or with merge adds the fields to what it holds. */
    synchronized void write(String path, Map<String, ?> fields, boolean merge) {
        Map<String, Object> data = merge && documents.containsKey(path) ? documents.get(path) : new HashMap<>();
        for (Map.Entry<String, ?> field : fields.entrySet()) {
            data.put(field.getKey(), normalize(field.getValue()));
        }
        documents.put(path, data);
    }

    /** Changes fields of an existing document; false when there is none. */
    synchronized boolean update(String path, Map<String, ?> fields) {
        if (!documents.containsKey(path)) {
            return false;
        }
        write(path, fields, true);
        return true;
    }

    /** The ids and fields of the documents directly in a collection, in id order. */
    synchronized List<Map.Entry<String, Map<String, Object>>> list(String collectionPath) {
        List<Map.Entry<String, Map<String, Object>>> found = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> document : documents.tailMap(prefix).entrySet()) {
            String path = document.getKey();
            if (!path.startsWith(prefix)) {
                break;
            }
            String id = path.substring(prefix.length());
            if (!id.contains("/")) {
                found.add(Map.entry(id, new HashMap<>(document.getValue())));
            }
        }
        return found;
    }

    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }
}
