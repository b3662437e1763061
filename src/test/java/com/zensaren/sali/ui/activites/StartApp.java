/*
 * Launches the app once for a fully set-up user and prints the state instead of asserting it. It
 * fills the school, user and branch-office documents and queues two popups, then builds whichever
 * activity the package's launch intent names and casts it to StatsActivity. After waiting for the
 * token and a popup, it prints the screen's state and the screens started so far, then taps the
 * avatar and the Gallery tab and prints what each one starts.
 */
package com.zensaren.sali.ui.activites;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.sali.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

import java.util.LinkedList;

/**
 * The start: runs the app under Robolectric, its host here, for a signed-in user whose school
 * server is the stand-in on loopback, and prints what the stats screen shows. Not part of the
 * test run: README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SchoolServer server = new SchoolServer();
        int id = TestSchool.signIn(server.getDomain());
        // The school's domain is the server's own address, so the page and both popups point at
        // it. Status S in each document keeps the screen open.
        TestSchool.setDocument("schools", id, "domain", server.getDomain(), "logo", "3", "version", "4", "status", "S");
        TestSchool.setDocument("users", id, "feed", "S", "notification", "S", "status", "S", "popup", "S");
        TestSchool.setDocument("branchOffices", id, "feed", "S", "notification", "S", "status", "S", "contact", "office@school.example");
        // The first popup has multiUser N and no data. The second has multiUser S and data {}.
        server.addPopup(String.valueOf(id), new JSONObject().put("title", "Welcome").put("url", server.getDomain() + "welcome").put("multiUser", "N"));
        server.addPopup(String.valueOf(id), new JSONObject().put("title", "Exams").put("url", server.getDomain() + "exams").put("multiUser", "S").put("data", "{}"));

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zensaren.sali");
        // Taking the class from the launch intent, not naming StatsActivity, also checks that the
        // launcher opens the stats screen: the cast fails if it opens any other screen.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        StatsActivity activity = (StatsActivity) Robolectric.buildActivity(screen, launch).setup().get();
        // The result of await is ignored, so printing goes on even if the token or the popup never
        // arrives.
        TestSchool.await(() -> server.getDevice(String.valueOf(id)) != null && shadowOf(activity).peekNextStartedActivity() != null);

        AHBottomNavigation bottomBar = activity.findViewById(R.id.ahnavigation);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bottomBar.getItemsCount(); i++) {
            // The current tab's title is wrapped in brackets. With tab 0 current, the line
            // therefore starts with the first title bracketed and every other title separated by a
            // space.
            tabs.append(i == bottomBar.getCurrentItem() ? " [" : " ").append(bottomBar.getItem(i).getTitle(activity))
                    .append(i == bottomBar.getCurrentItem() ? "]" : "");
        }
        System.out.println("Title:    '" + activity.getSupportActionBar().getTitle() + "'");
        System.out.println("Page:     " + shadowOf((WebView) activity.findViewById(R.id.web_tareas)).getLastLoadedUrl());
        System.out.println("Tabs:    " + tabs);
        // The regex keeps only the uri= value from the controller's text, up to the next comma or
        // closing brace.
        System.out.println("Avatar:   " + ((SimpleDraweeView) activity.findViewById(R.id.current_user)).getController().toString().replaceAll(".*uri=([^,}]*).*", "$1"));
        printStarted(activity);
        System.out.println("Server's token for user " + id + ": " + server.getDevice(String.valueOf(id)));

        System.out.println("Tapping the avatar:");
        activity.findViewById(R.id.current_user).performClick();
        printStarted(activity);
        System.out.println("Tapping the Gallery tab:");
        // Selecting tab 2 goes through the tab listener, as a tap would.
        bottomBar.setCurrentItem(2);
        printStarted(activity);
        server.stop();
    }

    /**
     * Drains the started intents, which come newest first, and addFirst reverses them so they
     * print in the order they were started. Only intents with a url extra also print their title
     * and url.
     */
    private static void printStarted(Activity activity) {
        LinkedList<Intent> inOrder = new LinkedList<>();
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            inOrder.addFirst(started);
        }
        for (Intent started : inOrder) {
            System.out.println("Started:  " + started.getComponent().getShortClassName()
                    + (started.hasExtra("url") ? " title=" + started.getStringExtra("title") + " url=" + started.getStringExtra("url") : ""));
        }
    }
}
