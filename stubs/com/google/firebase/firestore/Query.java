/*
 * Stand-in for Cloud Firestore's query (see FirebaseFirestore in this folder): equality filters,
 * ordering and a limit, applied to what the store holds.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Map.Entry<String, Object>> filters = new ArrayList<>();
    private final List<Map.Entry<String, Direction>> orders = new ArrayList<>();
    private long limit = Long.MAX_VALUE;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(firestore, path);
        query.filters.addAll(filters);
        query.orders.addAll(orders);
        query.limit = limit;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.filters.add(Map.entry(field, FirebaseFirestore.normalize(value)));
        return query;
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orders.add(Map.entry(field, direction));
        return query;
    }

    /**
     * Any value is taken here, zero included, whereas Firestore throws IllegalArgumentException
     * for a limit that is not positive.
     */
    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : firestore.list(path)) {
            Map<String, Object> data = document.getValue();
            boolean match = true;
            for (Map.Entry<String, Object> filter : filters) {
                // Objects.equals makes a stored Long and a Double of the same value differ, while
                // Firestore matches numbers by value across integer and floating types.
                match &= data.containsKey(filter.getKey()) && Objects.equals(data.get(filter.getKey()), filter.getValue());
            }
            // As in Firestore, a document without an ordering field is left out.
            for (Map.Entry<String, Direction> order : orders) {
                match &= data.get(order.getKey()) != null;
            }
            if (match) {
                DocumentReference reference = new CollectionReference(firestore, path).document(document.getKey());
                matches.add(new QueryDocumentSnapshot(reference, data));
            }
        }
        Comparator<QueryDocumentSnapshot> ordering = (a, b) -> 0;
        for (Map.Entry<String, Direction> order : orders) {
            Comparator<QueryDocumentSnapshot> byField = (a, b) -> compare(a.get(order.getKey()), b.get(order.getKey()));
            ordering = ordering.thenComparing(order.getValue() == Direction.DESCENDING ? byField.reversed() : byField);
        }
        matches.sort(ordering);
        return Tasks.forResult(new QuerySnapshot(matches.subList(0, (int) Math.min(limit, matches.size()))));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
