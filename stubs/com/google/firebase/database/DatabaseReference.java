/* Stand-in for firebase-database's DatabaseReference (not served here): a path in FirebaseDatabase. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Map;

public class DatabaseReference {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public void removeValue() {
        setValue(null, null);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    /**
     * The store is updated at once under the database lock, but listeners hear of it only later on
     * the main looper, so a test must idle the main looper to see callbacks.
     */
    public void setValue(Object value, final CompletionListener listener) {
        synchronized (database) {
            if (value == null) database.values.remove(path);
            else database.values.put(path, value);
        }
        final DataSnapshot snapshot = new DataSnapshot(value);
        final DatabaseReference ref = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only listeners registered on exactly this path are told, unlike Firebase, where
                // a change also reaches listeners on parent paths; the entry and listener lists
                // are copied so callbacks may add listeners meanwhile.
                for (Map.Entry<String, java.util.List<ValueEventListener>> entry : new ArrayList<>(database.listeners.entrySet())) {
                    if (entry.getKey().equals(path)) {
                        for (ValueEventListener l : new ArrayList<>(entry.getValue())) l.onDataChange(snapshot);
                    }
                }
                // The error is always null here, since this stub never refuses a write; Firebase
                // passes a DatabaseError when a write fails.
                if (listener != null) listener.onComplete(null, ref);
            }
        });
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (database) {
            java.util.List<ValueEventListener> list = database.listeners.get(path);
            if (list == null) database.listeners.put(path, list = new ArrayList<>());
            list.add(listener);
            // The snapshot is taken under the same lock as the registration, so the first callback
            // holds the value stored at that moment, even if a later setValue changes it before
            // the post runs.
            snapshot = new DataSnapshot(database.values.get(path));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
        return listener;
    }
}
