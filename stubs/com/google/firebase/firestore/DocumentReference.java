// Stand-in for Cloud Firestore's document reference over the in-memory store: set replaces the
// document and tells its listeners, as a change made on the server would.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        synchronized (firestore) {
            firestore.listenersOf(path).add(listener);
            deliver(listener, new DocumentSnapshot(firestore.documents.get(path)));
        }
        return new ListenerRegistration() {
            @Override
            public void remove() {
                synchronized (firestore) {
                    firestore.listenersOf(path).remove(listener);
                }
            }
        };
    }

    /**
     * set returns nothing in this stub, unlike Cloud Firestore, where it returns a Task that tells
     * when the write has finished.
     */
    public void set(Map<String, Object> data) {
        synchronized (firestore) {
            Map<String, Object> document = new HashMap<>(data);
            firestore.documents.put(path, document);
            List<EventListener<DocumentSnapshot>> listeners = new ArrayList<>(firestore.listenersOf(path));
            for (EventListener<DocumentSnapshot> listener : listeners) {
                deliver(listener, new DocumentSnapshot(document));
            }
        }
    }

    private static void deliver(EventListener<DocumentSnapshot> listener, DocumentSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(snapshot, null);
            }
        });
    }
}
