/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database, not served
 * here). Values live in memory in this process; listeners are called on the main thread when a
 * value under their path changes. ".info/connected" is always true.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    final Map<String, Object> values = new HashMap<>();
    final Map<String, java.util.List<ValueEventListener>> listeners = new HashMap<>();

    private FirebaseDatabase() {
        values.put(".info/connected", Boolean.TRUE);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
