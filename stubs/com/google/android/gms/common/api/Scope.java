/* Stand-in for play-services' Scope (Google sign-in is not available here): an OAuth scope name. */
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
