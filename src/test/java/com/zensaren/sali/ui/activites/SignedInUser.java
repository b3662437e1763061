package com.zensaren.sali.ui.activites;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensaren.sali.manager.SettingsManager;

import org.robolectric.RuntimeEnvironment;

/**
 * Stores what sign-in leaves for a user. Each user gets ids of its own, so that the listeners of
 * screens opened before never hear its documents.
 */
final class SignedInUser {

    private static int lastId = 100;

    static int signIn(String domain) {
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
                .getSharedPreferences(SettingsManager.PREFERENCES, Context.MODE_PRIVATE);
    }
}
