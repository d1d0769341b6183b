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

public class FirebaseHelper {
    public static FirebaseAuth auth;
    public static FirebaseRemoteConfig remoteConfig;
    public static DatabaseReference usersRef;
    public static DatabaseReference connectedRef;
    public static String userId;
    public static boolean connected;
    public static PurchaseQueryListener listener;
    public static DatabaseReference pushRef;

    public FirebaseHelper (Context context) {
        auth = FirebaseAuth.getInstance();
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.e();
        }
    }

    public void signIn(String email, String password){
        if (auth != null) {
            auth.g(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (listener != null) {
                                if (task.r()) {
                                    userId = task.n().getUser().getUid();
                                    listener.queryPurchases("isAuthenticated", userId);
                                } else {
                                    task.m().getMessage();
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
            remoteConfig = FirebaseRemoteConfig.e();
        }
        com.google.firebase.remoteconfig.o.b_2 configSettings = new com.google.firebase.remoteconfig.o.b_2();
        configSettings.d(60);
        remoteConfig.r(configSettings.c());
        remoteConfig.b()
        .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.r()){
                    if (remoteConfig != null){
                        remoteConfig.a();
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
        FirebaseDatabase database = FirebaseDatabase.b();
        usersRef = database.e("users");
        pushRef = database.e("pushnotifications");
        usersRef.j(userId).j("messages").m();

        ValueEventListener messagesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String message = dataSnapshot.getValue(String.class);
                if (message != null) {
                    listener.queryPurchases("dataChanged", message);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        usersRef.j(userId).j("messages").c(messagesListener);

        if (connectedRef == null) {
            connectedRef = database.e(".info/connected");
            connectedRef.c(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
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
        return usersRef;
    }

    public void setListener(PurchaseQueryListener listener){
        FirebaseHelper.listener = listener;
    }

    public void signOut() {
        if (auth != null) {
            auth.h();
        }
        usersRef = null;
        connectedRef = null;
        remoteConfig = null;
    }
}
