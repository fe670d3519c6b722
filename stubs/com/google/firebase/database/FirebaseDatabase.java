/*
 * Stand-in for Firebase's Realtime Database client and its server, neither of which can be had here.
 * It holds one JSON tree in memory: the file that the system property firebase.database.json names,
 * else an empty tree. DatabaseReference.setValue is its one write. As the real client does, it calls
 * the listeners on the main thread, after the call that asked has returned. As the server's security
 * rules can, setReadable denies reads at and below a path: they are cancelled.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private Object root;// a leaf (String, Long, Double, Boolean) or a map in key order; never changed in place
    private final List<ChildListener> childListeners = new ArrayList<>();
    private final Set<String> unreadable = new HashSet<>();

    private static class ChildListener {
        final Query query;
        final ChildEventListener listener;
        Map<String, Object> children = new LinkedHashMap<>();// what the listener has been told of

        ChildListener(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String file = System.getProperty("firebase.database.json");
            if (file != null) {
                try {
                    instance.root = normalize(fromJson(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))));
                } catch (IOException | JSONException e) {
                    throw new IllegalStateException("can't read " + file, e);
                }
            }
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized Object get(String path) {
        Object node = root;
        for (String name : names(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
        }
        return node;
    }

    synchronized void set(String path, Object value) {
        root = put(root, names(path), 0, normalize(value));
        for (ChildListener childListener : childListeners) {
            dispatch(childListener);
        }
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        ChildListener childListener = new ChildListener(query, listener);
        childListeners.add(childListener);
        dispatch(childListener);
    }

    synchronized void removeChildListener(ChildEventListener listener) {
        for (Iterator<ChildListener> i = childListeners.iterator(); i.hasNext(); ) {
            if (i.next().listener == listener) {
                i.remove();
            }
        }
    }

    public synchronized void setReadable(String path, boolean readable) {
        if (readable) {
            unreadable.remove(path);
        } else {
            unreadable.add(path);
        }
    }

    synchronized boolean isReadable(String path) {
        for (String denied : unreadable) {
            if (path.equals(denied) || path.startsWith(denied + "/")) {
                return false;
            }
        }
        return true;
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // tells the listener how the children of its query have changed since it was last told
    private void dispatch(final ChildListener childListener) {
        final Map<String, Object> before = childListener.children;
        final Map<String, Object> after = childListener.query.result(get(childListener.query.path));
        childListener.children = after;
        post(new Runnable() {
            @Override
            public void run() {
                for (String key : before.keySet()) {
                    if (!after.containsKey(key)) {
                        childListener.listener.onChildRemoved(new DataSnapshot(key, before.get(key)));
                    }
                }
                String previous = null;
                // Only adds and changes are told; onChildMoved is never called, unlike Firebase,
                // which calls it when a child's place in the order changes.
                for (Map.Entry<String, Object> child : after.entrySet()) {
                    DataSnapshot dataSnapshot = new DataSnapshot(child.getKey(), child.getValue());
                    if (!before.containsKey(child.getKey())) {
                        childListener.listener.onChildAdded(dataSnapshot, previous);
                    } else if (!before.get(child.getKey()).equals(child.getValue())) {
                        childListener.listener.onChildChanged(dataSnapshot, previous);
                    }
                    previous = child.getKey();
                }
            }
        });
    }

    private static String[] names(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    // a copy of the node with the value at names[i..]; empty maps are dropped, as Firebase drops them
    private static Object put(Object node, String[] names, int i, Object value) {
        if (i == names.length) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(Query.KEY_ORDER);
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        Object child = put(map.get(names[i]), names, i + 1, value);
        if (child == null) {
            map.remove(names[i]);
        } else {
            map.put(names[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    // the value as the tree holds it: maps in key order without empty parts, whole numbers as Long
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        // A List stays one leaf here, unlike Firebase, which stores it as children keyed 0, 1, 2
        // and so on.
        if (!(value instanceof Map)) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(Query.KEY_ORDER);
        for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
            Object childValue = normalize(child.getValue());
            if (childValue != null) {
                map.put(String.valueOf(child.getKey()), childValue);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        }
        if (!(json instanceof JSONObject)) {
            return json;
        }
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(((JSONObject) json).get(key)));
        }
        return map;
    }
}
