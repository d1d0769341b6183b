/* Stand-in for play-services-auth's GooglePlayServicesAvailabilityException, named by GoogleAccountCredential. */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message, null);
    }

    /**
     * Always 1 in this stub, unlike the real exception, which reports the connection status code
     * it was built with.
     */
    public int getConnectionStatusCode() {
        return 1;
    }
}
