package com.dorroto.phototrap;

/**
 * Receives results from the cloud and billing helpers: "isAuthenticated" (user id, or "" on
 * failure), "remoteConfigIsFetched" (Boolean), "dataChanged" (the new message) and
 * "isConnectedToDatabase" (Boolean).
 */
public interface PurchaseQueryListener {
    void queryPurchases(String key, Object value);
}
