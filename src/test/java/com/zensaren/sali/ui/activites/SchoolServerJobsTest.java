/*
 * Tests the requests the stats screen makes to the school server at the signed-in domain: fetching
 * popups, showing request errors and sending the device token. Signing in with SchoolServer's
 * domain points the screen at that server. The replies arrive off the main thread, so each check
 * waits through TestSchool.await before reading the result, and every test stops the servers it
 * started.
 */
package com.zensaren.sali.ui.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zensaren.sali.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class SchoolServerJobsTest {

    /**
     * The screen is opened first. Only then does the user document's popup field become S, and
     * that change is what makes the screen ask the server for popups.
     */
    private static StatsActivity openWithPopups(int id) {
        StatsActivity activity = Robolectric.buildActivity(StatsActivity.class).setup().get();
        TestSchool.setDocument("users", id, "feed", "S", "notification", "S", "status", "S", "popup", "S");
        return activity;
    }

    @Test
    public void eachPopupOpensAWebScreen() throws Exception {
        SchoolServer server = new SchoolServer();
        int id = TestSchool.signIn(server.getDomain());
        // Two popups for this user: the first has data x and no multiUser, the second has
        // multiUser N and a JSON null as its data.
        server.addPopup(String.valueOf(id), new JSONObject().put("title", "Fees").put("url", "https://school.example/fees").put("data", "x"));
        server.addPopup(String.valueOf(id), new JSONObject()
                .put("title", "Exams").put("url", "https://school.example/exams").put("multiUser", "N").put("data", JSONObject.NULL));
        StatsActivity activity = openWithPopups(id);

        // Started intents are read newest first, so the first one read belongs to the second
        // popup. It carries multiUser N and isPopup S, and its null data arrives as an empty
        // string. The next intent read is the first popup, with data x.
        assertTrue(TestSchool.await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("N", popup.getStringExtra("multiUser"));
        assertEquals("S", popup.getStringExtra("isPopup"));
        assertEquals("", popup.getStringExtra("data"));
        assertEquals("x", shadowOf(activity).getNextStartedActivity().getStringExtra("data"));

        // Building WebActivity from the popup's intent shows the popup's title and loads its url.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, popup).setup().get();
        assertEquals("Exams", web.getTitle().toString());
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://school.example/exams", shadowOf(page).getLastLoadedUrl());
        server.stop();
    }

    @Test
    public void popupErrorsAreShown() throws Exception {
        SchoolServer server = new SchoolServer();
        openWithPopups(TestSchool.signIn(server.getDomain()));
        // With no popups stored for this user, the server's reply is shown as a toast starting
        // with No popups.
        assertTrue(TestSchool.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No popups"));
        server.stop();

        // Binding port 0 and then closing the socket gives a port where nothing listens, so the
        // request cannot connect and the error screen must appear.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        StatsActivity activity = openWithPopups(TestSchool.signIn("http://127.0.0.1:" + closedPort + "/"));
        View errorScreen = activity.findViewById(R.id.errorScreen);
        assertTrue(TestSchool.await(() -> errorScreen.getVisibility() == View.VISIBLE));
    }

    @Test
    public void newTokenIsSentOnceAndStored() throws Exception {
        SchoolServer server = new SchoolServer();
        int id = TestSchool.signIn(server.getDomain());
        Robolectric.buildActivity(StatsActivity.class).setup();

        // With no stored token, the screen gets a token, stores it, and posts it to the server
        // with os Android, where it is kept under the user's id.
        assertTrue(TestSchool.await(() -> !TestSchool.preferences().getString("token", "").isEmpty()));
        JSONObject device = server.getDevice(String.valueOf(id));
        assertEquals(TestSchool.preferences().getString("token", ""), device.getString("token"));
        assertEquals("Android", device.getString("os"));

        // The token is already stored when fbDomain moves to a second server, so the new screen
        // sends nothing there and this await returns false.
        SchoolServer next = new SchoolServer();
        TestSchool.preferences().edit().putString("fbDomain", next.getDomain()).apply();
        Robolectric.buildActivity(StatsActivity.class).setup();
        assertFalse(TestSchool.await(() -> next.getDevice(String.valueOf(id)) != null));
        server.stop();
        next.stop();
    }
}
