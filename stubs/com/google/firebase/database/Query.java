/*
 * Stand-in for Firebase's Realtime Database client (see FirebaseDatabase): the children of one place in
 * the tree, by key or by a child's value, bounded inclusively by startAt and endAt, the last few kept.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    // Firebase's key order: keys that are whole numbers first, by their value, then the others as text
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asNumber(a), y = asNumber(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    final FirebaseDatabase database;
    final String path;
    private final String orderByChild;// null orders by key
    private final String startAt, endAt;
    private final int limitToLast;// -1: no limit

    Query(FirebaseDatabase database, String path, String orderByChild, String startAt, String endAt, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.endAt = endAt;
        this.limitToLast = limitToLast;
    }

    public Query orderByKey() {
        return new Query(database, path, null, startAt, endAt, limitToLast);
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, startAt, endAt, limitToLast);
    }

    /**
     * Only text bounds exist here; Firebase also takes number and boolean bounds, so children
     * ordered by a numeric child can't be bounded by a number here.
     */
    public Query startAt(String value) {
        return new Query(database, path, orderByChild, value, endAt, limitToLast);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderByChild, startAt, value, limitToLast);
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, startAt, endAt, limit);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        database.post(new Runnable() {
            @Override
            public void run() {
                if (!database.isReadable(path)) {
                    listener.onCancelled(new DatabaseError());
                    return;
                }
                // A missing node or a leaf gives an empty map here, so getValue is never null,
                // unlike Firebase, which gives null for no data and the leaf itself for a leaf; at
                // the root the key is empty text, where Firebase gives null.
                listener.onDataChange(new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), result(database.get(path))));
            }
        });
    }

    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        if (!database.isReadable(path)) {
            database.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled(new DatabaseError());
                }
            });
            return listener;
        }
        database.addChildListener(this, listener);
        return listener;
    }

    /**
     * Only child listeners can be removed here; Firebase also removes value listeners.
     */
    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(listener);
    }

    // the node's children that the query holds, in its order
    @SuppressWarnings("unchecked")
    Map<String, Object> result(Object node) {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) {
            children.addAll(((Map<String, Object>) node).entrySet());
        }
        if (orderByChild != null) {
            // a stable sort: children of equal value stay in key order
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return compareValues(childValue(a), childValue(b));
                }
            });
        }
        List<Map.Entry<String, Object>> inRange = new ArrayList<>();
        for (Map.Entry<String, Object> child : children) {
            if ((startAt == null || compareToBound(child, startAt) >= 0) && (endAt == null || compareToBound(child, endAt) <= 0)) {
                inRange.add(child);
            }
        }
        if (limitToLast >= 0 && inRange.size() > limitToLast) {
            inRange = inRange.subList(inRange.size() - limitToLast, inRange.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : inRange) {
            result.put(child.getKey(), child.getValue());
        }
        return result;
    }

    private int compareToBound(Map.Entry<String, Object> child, String bound) {
        return orderByChild == null ? KEY_ORDER.compare(child.getKey(), bound) : compareValues(childValue(child), bound);
    }

    private Object childValue(Map.Entry<String, Object> child) {
        return child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get(orderByChild) : null;
    }

    // Firebase's value order: none, booleans, numbers, text, then objects
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null || a instanceof Map) {
            return rank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof Boolean ? ((Boolean) a).compareTo((Boolean) b) : ((String) a).compareTo((String) b);
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }

    private static Integer asNumber(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
