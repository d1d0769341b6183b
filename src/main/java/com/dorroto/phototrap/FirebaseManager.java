/*
 * Wraps Firebase Auth, Remote Config and Realtime Database behind static fields that every
 * instance shares. Each result goes to the single static listener through queryPurchases with a
 * key: "isAuthenticated" carries the uid or an empty string, "remoteConfigIsFetched" and
 * "isConnectedToDatabase" carry booleans, and "dataChanged" carries the text of a message. The
 * callbacks call the listener, so setListener must come before signIn, fetchRemoteConfig or
 * listenForMessages. signOut clears the references, so the next listenForMessages attaches a fresh
 * connection watcher.
 */
package com.dorroto.phototrap;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class FirebaseManager {
    public static FirebaseAuth auth;
    public static FirebaseRemoteConfig remoteConfig;
    public static DatabaseReference usersRef;
    public static DatabaseReference connectedRef;
    /**
     * The uid of the last successful sign-in; it is not cleared by a failed sign-in or by signOut.
     */
    public static String userId;
    public static boolean connected;
    /**
     * Static, so setListener on any instance replaces the receiver of every instance's callbacks.
     */
    public static PurchaseQueryListener listener;
    public static DatabaseReference pushRef;

    public FirebaseManager (Context context) {
        // Replaced on every construction, while remoteConfig is kept once it has been created.
        auth = FirebaseAuth.getInstance();
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
    }

    public void signIn(String email, String password){
        if (auth != null) {
            auth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (listener != null) {
                                // The listener gets the uid on success and an empty string on
                                // failure, so an empty string means the user is not signed in.
                                if (task.isSuccessful()) {
                                    userId = task.getResult().getUser().getUid();
                                    listener.queryPurchases("isAuthenticated", userId);
                                } else {
                                    task.getException().getMessage();
                                    listener.queryPurchases("isAuthenticated", "");
                                }
                            }
                        }
                    });
        }
        else{
            listener.queryPurchases("isAuthenticated", "");
        }
    }

    public void fetchRemoteConfig(){
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder configSettings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder();
        // Fetches within 60 seconds of the last successful one are answered from Remote Config's
        // cache instead of the server.
        configSettings.setMinimumFetchIntervalInSeconds(60);
        remoteConfig.setConfigSettingsAsync(configSettings.build());
        remoteConfig.fetch()
        .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()){
                    // signOut may have nulled remoteConfig while the fetch was pending; the
                    // listener then gets false even though the fetch succeeded.
                    if (remoteConfig != null){
                        // activate() returns its own task, which nothing waits for, so the
                        // listener is told true as soon as the fetch itself succeeds.
                        remoteConfig.activate();
                        listener.queryPurchases("remoteConfigIsFetched", true);
                    }
                    else {
                        listener.queryPurchases("remoteConfigIsFetched", false);
                    }
                }
                else {
                    listener.queryPurchases("remoteConfigIsFetched", false);
                }
            }
        });
    }

    public DatabaseReference listenForMessages(String userId){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        usersRef = database.getReference("users");
        pushRef = database.getReference("pushnotifications");
        // The user's messages node is emptied before the listener is attached.
        usersRef.child(userId).child("messages").removeValue();

        ValueEventListener messagesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String message = dataSnapshot.getValue(String.class);
                // An empty or removed node yields null, and null is not passed on, so clearing a
                // message does not reach the listener.
                if (message != null) {
                    listener.queryPurchases("dataChanged", message);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        usersRef.child(userId).child("messages").addValueEventListener(messagesListener);

        // Attached at most once until signOut nulls connectedRef, however often listenForMessages
        // is called.
        if (connectedRef == null) {
            connectedRef = database.getReference(".info/connected");
            connectedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // ".info/connected" is the Realtime Database's own path for this client's
                    // connection state.
                    connected = snapshot.getValue(Boolean.class);
                    if (connected) {
                        listener.queryPurchases("isConnectedToDatabase", true);
                    } else {
                        listener.queryPurchases("isConnectedToDatabase", false);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        // This is the root "users" reference, not the user's messages child.
        return usersRef;
    }

    public void setListener(PurchaseQueryListener listener){
        FirebaseManager.listener = listener;
    }

    public void signOut() {
        if (auth != null) {
            auth.signOut();
        }
        // Clearing connectedRef lets the next listenForMessages attach the connection watcher
        // again, and fetchRemoteConfig or a new instance recreates remoteConfig.
        usersRef = null;
        connectedRef = null;
        remoteConfig = null;
    }
}
