/* Stand-in for play-services-auth's GoogleAuthException (Google sign-in is not available here). */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
