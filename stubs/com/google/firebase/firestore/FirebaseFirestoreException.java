// Stand-in for Cloud Firestore's listener error. The in-memory store raises none.
package com.google.firebase.firestore;

/**
 * Extends Exception here; Firestore's extends FirebaseException.
 */
public class FirebaseFirestoreException extends Exception {
}
