// Stand-in for Cloud Firestore, which is not served here: an in-memory document store for this
// process. Documents are fed with DocumentReference.set, and each snapshot listener gets the
// document's state on the main thread when it is added and after every set, until it is removed.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    final Map<String, Map<String, Object>> documents = new HashMap<>();
    final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    /**
     * No FirebaseApp needed here; Firestore's getInstance throws without one.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    List<EventListener<DocumentSnapshot>> listenersOf(String path) {
        if (!listeners.containsKey(path)) {
            listeners.put(path, new ArrayList<>());
        }
        return listeners.get(path);
    }
}
