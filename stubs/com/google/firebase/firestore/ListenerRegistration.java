// Stand-in for Cloud Firestore's listener registration: what addSnapshotListener hands back.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    /** Stops the listener; it gets no further snapshots. */
    void remove();
}
