/*
 * Tests what the stats screen shows when it opens, and where its avatar and bottom-bar tabs lead.
 * The expected values come from TestSchool's ids: the school, the branch office and the parent
 * share the id signIn returns, and the child's id is that id plus 1000.
 */
package com.zensaren.sali.ui.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.sali.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsScreenTest {

    @Test
    public void opensWithTitleAvatarAndStatsPage() {
        int id = TestSchool.signIn("https://school.example/");
        TestSchool.preferences().edit().putString("theme", "D").apply();
        StatsActivity activity = Robolectric.buildActivity(StatsActivity.class).setup().get();

        // With theme D stored, the screen must use DarkTheme. The test checks this through the
        // colorPrimary that the theme resolves.
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF263238, primary.data);
        assertEquals(" Stats", activity.getSupportActionBar().getTitle());
        SimpleDraweeView avatar = activity.findViewById(R.id.current_user);
        // The avatar is chosen by child id, so for sign-in id 7 the image is
        // avatars/1007.png?upd=5.
        assertTrue(avatar.getController().toString().contains(
                "https://storage.example/media/avatars/" + (id + 1000) + ".png?upd=5"));
        WebView webView = activity.findViewById(R.id.web_tareas);
        // The page is the domain plus app/aalex-stats.php, followed by getUrlParams. For id 7 the
        // query is ?idSchool=7&idBranchOffice=7&idParentUser=7&idChildUser=1007.
        assertEquals("https://school.example/app/aalex-stats.php?idSchool=" + id + "&idBranchOffice=" + id
                + "&idParentUser=" + id + "&idChildUser=" + (id + 1000), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        View progress = activity.findViewById(R.id.progress_container);
        // The progress container stays visible at 99 and is hidden only at 100.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 99);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void bottomBarTabsOpenTheirScreens() {
        // The tabs are in setUpBottomBar's order. Tab 0 is null because the stats tab is already
        // selected, so selecting it starts nothing and the screen stays open.
        Class<?>[] screens = {null, FunctionsActivity.class, GalleryActivity.class, MainActivity.class, ContactActivity.class};
        for (int tab = 0; tab < screens.length; tab++) {
            // Each tab gets a new sign-in and a new screen, since every tab after the first
            // finishes the screen.
            TestSchool.signIn("https://school.example/");
            StatsActivity activity = Robolectric.buildActivity(StatsActivity.class).setup().get();
            AHBottomNavigation bottomBar = activity.findViewById(R.id.ahnavigation);
            assertEquals(5, bottomBar.getItemsCount());
            assertEquals(0, bottomBar.getCurrentItem());

            bottomBar.setCurrentItem(tab);
            if (screens[tab] == null) {
                assertNull(shadowOf(activity).getNextStartedActivity());
                assertEquals(false, activity.isFinishing());
            } else {
                assertEquals(screens[tab].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                assertTrue(activity.isFinishing());
            }
        }
    }

    @Test
    public void avatarOpensSettings() {
        TestSchool.signIn("https://school.example/");
        StatsActivity activity = Robolectric.buildActivity(StatsActivity.class).setup().get();

        activity.findViewById(R.id.current_user).performClick();

        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
