/*
 * Stand-in for Firebase's Realtime Database client (see FirebaseDatabase): one place in the tree.
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastKeyTime;
    private static long keysInLastTime;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null, null, -1);
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path.isEmpty() ? name : path + "/" + name);
    }

    /**
     * A new child whose key is made from the current time, and sorts after every key made before it
     */
    public DatabaseReference push() {
        return child(newKey());
    }

    private static synchronized String newKey() {
        long now = System.currentTimeMillis();
        if (now > lastKeyTime) {
            lastKeyTime = now;
            keysInLastTime = 0;
        } else {
            keysInLastTime++;
        }
        // 8 characters of the time in milliseconds, then 12 that count the keys made in that millisecond
        return encode(lastKeyTime, 8) + encode(keysInLastTime, 12);
    }

    private static String encode(long value, int length) {
        StringBuilder chars = new StringBuilder();
        for (int i = length - 1; i >= 0; i--) {
            chars.append(KEY_CHARS.charAt((int) (value >>> (6 * i)) & 63));
        }
        return chars.toString();
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The one write: a map, text, number or boolean; null removes what is there
     */
    public void setValue(Object value) {
        database.set(path, value);
    }
}
