/*
 * Tests the jobs the stats page's WebView does besides showing the page: downloads, load errors
 * and retries, links it must not load, back navigation, and the reloads or restarts that the
 * switch flags ask for. Each test builds StatsActivity after a sign-in, then drives the page's
 * WebViewClient, WebChromeClient or DownloadListener by hand through their shadows. The switch
 * tests change the preferences while the screen is running, and then pause and resume it, so the
 * resume step is what reads them.
 */
package com.zensaren.sali.ui.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.sali.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    /**
     * A single file URL serves both as a download and as an ordinary link. Its last segment,
     * report.pdf, is what the download's title and destination must end with.
     */
    private static final String FILE = "https://school.example/files/report.pdf";

    /**
     * Signs in before each build so every screen starts from fresh preferences. The controller is
     * returned for the tests that pause and resume the screen.
     */
    private static ActivityController<StatsActivity> start() {
        TestSchool.signIn("https://school.example/");
        return Robolectric.buildActivity(StatsActivity.class).setup();
    }

    private static StatsActivity open() {
        return start().get();
    }

    private static WebView page(StatsActivity activity) {
        return activity.findViewById(R.id.web_tareas);
    }

    @Test
    public void downloadAsksForPermissionThenEnqueues() {
        StatsActivity activity = open();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // This cookie is set for the file's URL and must come back as the download request's
        // cookie header.
        CookieManager.getInstance().setCookie(FILE, "session=abc");

        // Without the storage permission, the download only asks for it: a dialog titled Storage
        // permission appears and no request reaches the DownloadManager.
        shadowOf(page(activity)).getDownloadListener().onDownloadStart(FILE, "SchoolAgent", "", "application/pdf", 10);
        assertEquals("Storage permission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // Once the permission is granted, the same call enqueues exactly one request. It carries
        // the stored cookie and the user agent passed in, takes its title from the last path
        // segment, and saves under Download. A toast then reports the download.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(page(activity)).getDownloadListener().onDownloadStart(FILE, "SchoolAgent", "", "application/pdf", 10);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", "SchoolAgent")));
        assertEquals("report.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().toString().endsWith("Download/report.pdf"));
        assertEquals("Downloading file…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retryAfterALoadErrorHidesItOnACleanFinish() {
        StatsActivity activity = open();
        WebView webView = page(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View error = activity.findViewById(R.id.lLayoutRequestError);

        // A load error shows the error layout. Retry then reloads the page once and brings the
        // progress container back.
        client.onReceivedError(webView, -2, "offline", FILE);
        assertEquals(View.VISIBLE, error.getVisibility());
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_container).getVisibility());
        // Because this error happens during the retry, the layout stays visible even after the
        // page finishes and 200 ms pass.
        client.onReceivedError(webView, -2, "offline", FILE);
        client.onPageFinished(webView, FILE);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, error.getVisibility());

        // A retry that gets no error hides the layout only after a delay: it is still visible at
        // 199 ms and gone at 200 ms.
        activity.findViewById(R.id.btnRetry).performClick();
        client.onPageFinished(webView, FILE);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertEquals(View.VISIBLE, error.getVisibility());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void prefixedLinksStayOutOfThePage() {
        StatsActivity activity = open();
        WebView webView = page(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Progress 100 hides the progress container first, so the later checks can show which link
        // turns it back on.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);

        // The tel: scheme is in SettingsManager's URL_PREFIXES, so its loading is overridden and
        // the progress container stays hidden. The ordinary file URL is not overridden: it is
        // loaded in the page and the progress container shows again.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_container).getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(webView, FILE));
        assertEquals(FILE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_container).getVisibility());
    }

    @Test
    public void backStepsThroughThePageThenOpensMain() {
        StatsActivity activity = open();
        // With history, a back press steps the page back once and keeps the screen open. Without
        // history, back opens MainActivity and finishes the screen.
        shadowOf(page(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(page(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        StatsActivity other = open();
        // The action bar's home item finishes the screen as well.
        other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(other.isFinishing());
    }

    @Test
    public void childSwitchReloadsTheStatsPageAndAvatar() {
        ActivityController<StatsActivity> controller = start();
        StatsActivity activity = controller.get();
        // Setting the flag and then pausing and resuming makes the screen reload the stats page
        // for child 42 and show that child's avatar. It also clears the flag and keeps the screen
        // open.
        TestSchool.preferences().edit().putInt("idChildUser", 42).putBoolean("hasChildSwitch", true).apply();
        controller.pause().resume();

        assertTrue(shadowOf(page(activity)).getLastLoadedUrl().matches("https://school.example/app/aalex-stats.php\\?.*&idChildUser=42"));
        SimpleDraweeView avatar = activity.findViewById(R.id.current_user);
        assertTrue(avatar.getController().toString().contains("avatars/42.png?upd=5"));
        assertFalse(TestSchool.preferences().getBoolean("hasChildSwitch", true));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void schoolLanguageOrThemeSwitchRestarts() {
        // Each of these three flags makes resume restart the screen: it finishes, starts
        // StatsActivity again, and clears the flag it acted on.
        for (String flag : new String[]{"hasSchoolSwitch", "hasLanguageSwitch", "hasThemeSwitch"}) {
            ActivityController<StatsActivity> controller = start();
            StatsActivity activity = controller.get();
            TestSchool.preferences().edit().putBoolean(flag, true).apply();
            controller.pause().resume();

            assertTrue(activity.isFinishing());
            assertEquals(StatsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertFalse(TestSchool.preferences().getBoolean(flag, true));
        }
    }

    @Test
    public void storedLanguageIsAppliedAfterARestart() {
        TestSchool.signIn("https://school.example/");
        // A stored language that differs from the configuration's makes the first screen finish at
        // once. Building that screen's started intent gives a screen whose title is in the stored
        // language, and that screen stays open.
        TestSchool.preferences().edit().putString("language", "es").apply();
        ActivityController<StatsActivity> first = Robolectric.buildActivity(StatsActivity.class).setup();
        assertTrue(first.get().isFinishing());

        StatsActivity restarted = Robolectric.buildActivity(StatsActivity.class,
                shadowOf(first.get()).getNextStartedActivity()).setup().get();
        assertEquals(" Estadísticas", restarted.getSupportActionBar().getTitle());
        assertFalse(restarted.isFinishing());
    }
}
