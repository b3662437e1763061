package com.zensaren.sali.ui.activites;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start share: a signed-in user, and waiting for replies from other threads.
 */
final class TestSchool {

    private static int lastId = 100;

    /**
     * Stores what sign-in leaves for a user. Each user gets ids of its own, so that the listeners
     * of screens opened before never hear its documents.
     */
    static int signIn(String domain) {
        // Ids rise from 101 with each call and are never reused while the class is loaded.
        int id = ++lastId;
        preferences().edit()
                .putInt("idSchool", id).putInt("idBranchOffice", id).putInt("idParentUser", id)
                .putInt("idChildUser", id + 1000).putString("fbDomain", domain)
                .putString("fbLogo", "3").putString("fbAvatar", "5").putString("avatarStatus", "S")
                .putInt("fbVersion", 4).putString("fbContact", "office@school.example").apply();
        return id;
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Sets a document as the school's Firestore would, from field names and values in turn.
     */
    static void setDocument(String collection, int id, String... fieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        // Names and values alternate; an odd count throws on the last name.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            data.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        FirebaseFirestore.getInstance().collection(collection).document(String.valueOf(id)).set(data);
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most, while the server's
     * replies come in on Volley's threads.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs the snapshot and reply callbacks posted to the main thread, so the
            // check sees them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        // Timed out; the condition never held within ten seconds.
        return false;
    }
}
