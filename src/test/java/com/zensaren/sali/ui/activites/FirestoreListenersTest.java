/*
 * Checks how the stats screen reacts when the school, user and branch-office documents change:
 * versions, statuses and the contact. Each test signs in through TestSchool, opens StatsActivity,
 * then writes a document and idles the main looper so the screen's listener has already run when
 * the asserts read the preferences, the dialogs or the started activities. The preferences read
 * back are the keys SettingsManager uses, such as fbVersion, fbContact and hasBlocked.
 */
package com.zensaren.sali.ui.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirestoreListenersTest {

    /**
     * Setup takes the screen through create, start and resume, so its listeners are in place
     * before any document is written.
     */
    private static StatsActivity open() {
        return Robolectric.buildActivity(StatsActivity.class).setup().get();
    }

    /**
     * Writes a school document with the given version and status and a fixed domain and logo. It
     * then idles the main looper so the change has been handled when this returns.
     */
    private static void setSchool(int id, String version, String status) {
        TestSchool.setDocument("schools", id, "domain", "https://school.example/", "logo", "3", "version", version, "status", status);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstSchoolVersionIsStoredAndALaterOnePrompts() {
        int id = TestSchool.signIn("https://school.example/");
        // Starting from version 0 makes 7 the first version the screen sees rather than a later
        // one.
        TestSchool.preferences().edit().putInt("fbVersion", 0).apply();
        open();

        // From 0, version 7 is simply stored and no dialog appears. The later 8 shows the update
        // prompt but leaves 7 stored until the prompt is answered.
        setSchool(id, "7", "S");
        assertEquals(7, TestSchool.preferences().getInt("fbVersion", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        setSchool(id, "8", "S");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(7, TestSchool.preferences().getInt("fbVersion", 0));
    }

    @Test
    public void updatePromptStoresTheVersionWhenTapped() {
        int id = TestSchool.signIn("https://school.example/");
        open();
        setSchool(id, "5", "S");

        // The prompt is the latest dialog, and tapping its positive button is what stores 5 as
        // fbVersion.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, TestSchool.preferences().getInt("fbVersion", 0));
    }

    @Test
    public void schoolStatusNLogsOutAndBBlocks() {
        int id = TestSchool.signIn("https://school.example/");
        StatsActivity activity = open();
        // Status N clears every preference, as logout does, but leaves the screen open. Status B
        // instead sets hasBlocked, starts BlockedActivity and finishes the screen.
        setSchool(id, "4", "N");
        assertTrue(TestSchool.preferences().getAll().isEmpty());
        assertEquals(false, activity.isFinishing());

        // Signing in again refills the preferences that the N status cleared, and a fresh screen
        // is opened for the B case.
        id = TestSchool.signIn("https://school.example/");
        activity = open();
        setSchool(id, "4", "B");
        assertTrue(TestSchool.preferences().getBoolean("hasBlocked", false));
        assertEquals(BlockedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyedScreenNoLongerListens() {
        int id = TestSchool.signIn("https://school.example/");
        // The screen is destroyed before the document is written, so a B status must no longer
        // reach it and hasBlocked stays false.
        Robolectric.buildActivity(StatsActivity.class).setup().destroy();
        setSchool(id, "4", "B");
        assertEquals(false, TestSchool.preferences().getBoolean("hasBlocked", false));
    }

    @Test
    public void missingSchoolDocumentOrFieldChangesNothing() {
        int id = TestSchool.signIn("https://school.example/");
        StatsActivity activity = open();
        // Opening with no school document logs two Crashlytics entries: first a message starting
        // with Code 602, then a throwable whose message starts with Code 601.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).msg.startsWith("Code 602 - School"));
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(1).throwable.getMessage().startsWith("Code 601"));

        // This document has no logo field, and the test expects it to be ignored as a whole:
        // fbVersion keeps the 4 it held after sign-in, no prompt appears and the screen is not
        // finished.
        TestSchool.setDocument("schools", id, "domain", "https://school.example/", "version", "9", "status", "B");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, TestSchool.preferences().getInt("fbVersion", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(false, activity.isFinishing());
    }

    @Test
    public void branchOfficeContactFollowsTheDocument() {
        int id = TestSchool.signIn("https://school.example/");
        StatsActivity activity = open();

        // A B status on the branch office blocks the screen just as a school B does, and its
        // contact field is copied into fbContact.
        TestSchool.setDocument("branchOffices", id, "feed", "S", "notification", "S", "status", "B", "contact", "desk@school.example");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("desk@school.example", TestSchool.preferences().getString("fbContact", ""));
        assertEquals(BlockedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
