/*
 * Stand-in for Firebase's Realtime Database client (see FirebaseDatabase): the in-memory tree never fails.
 */
package com.google.firebase.database;

public class DatabaseError {
}
