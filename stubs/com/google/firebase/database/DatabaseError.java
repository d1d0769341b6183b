/* Stand-in for firebase-database's DatabaseError (not served here); the in-memory database never fails. */
package com.google.firebase.database;

public class DatabaseError {
}
