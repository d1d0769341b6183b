/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here).
 * A plain sign-in service: an e-mail with a non-empty password signs in as a user whose id is
 * made from the e-mail; anything else fails. No server is asked.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            currentUser = null;
            return Tasks.forException(new IllegalArgumentException("The e-mail or password is wrong."));
        }
        final FirebaseUser user = new FirebaseUser(Integer.toHexString(email.toLowerCase().hashCode()), email);
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void signOut() {
        currentUser = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
