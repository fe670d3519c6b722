/*
 * Stand-in for Firebase's Realtime Database client (see FirebaseDatabase): a read that setReadable denies.
 */
package com.google.firebase.database;

/**
 * Carries no code or message, unlike Firebase's.
 */
public class DatabaseError {
}
