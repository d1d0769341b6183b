/*
 * Stand-in for play-services-auth's GoogleAuthUtil (Google sign-in cannot complete here: no Play
 * services). It hands out a token only for the account signed in through the GoogleSignIn
 * stand-in, and refuses every other account.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        return getToken(context, account.name, scope);
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (signedIn == null || !signedIn.getEmail().equals(accountName)) {
            throw new GoogleAuthException("No signed-in Google account " + accountName);
        }
        return "token:" + accountName + ":" + scope;
    }

    public static void clearToken(Context context, String token) {
    }
}
