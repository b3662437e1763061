/*
 * Shows a statistics page inside a WebView, framed by a themed toolbar with the school logo and
 * user avatar and by a bottom navigation bar. onCreate wires the views, toolbar, bottom bar and
 * WebView, then attaches Firestore snapshot listeners to the school, parent user and branch office
 * documents, and finally registers the push token. Those listeners can log the user out, send them
 * to the blocked screen, prompt an in-app update or open popup pages fetched over Volley. The
 * WebView client, the retry button and childChange share two flags that decide when the
 * request-error layout is hidden. SettingsManager holds the shared state: ids, theme, language,
 * stored Firebase values and the switch flags that onResume checks.
 */
package com.zensaren.sali.ui.activites;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.crashlytics.android.Crashlytics;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zensaren.sali.R;
import com.zensaren.sali.manager.SettingsManager;
import com.zensaren.sali.services.MyApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener registrations and error flags belong to one instance; restarts through finish and
 * startActivity create a new instance, and onDestroy detaches this instance's listeners.
 */
public class StatsActivity extends AppCompatActivity {

    /**
     * Created first in onCreate and read throughout, so it must exist before the theme, views or
     * listeners are set up; it supplies ids, theme, language, stored Firebase values and the
     * switch flags.
     */
    SettingsManager settingsManager;

    Toolbar myToolbar;
    AHBottomNavigation bottomNavigation;
    Button retryBtn;
    WebView webView;
    ProgressBar progressbar_webView;
    LinearLayout container_progress;
    SimpleDraweeView current_user;
    FirebaseFirestore db;
    /**
     * These registrations are kept so that onDestroy can detach the snapshot listeners; each is
     * assigned once, in setUpFirebase.
     */
    ListenerRegistration schoolListener;
    ListenerRegistration userListener;
    ListenerRegistration branchOfficeListener;
    private WebView mWebView = null;
    private LinearLayout mlLayoutRequestError = null;
    /**
     * Built in setUpWebView; hideErrorLayout posts to it, so the WebView must be set up before any
     * page can finish loading with the reload flag set.
     */
    private Handler mhErrorLayoutHide = null;
    /**
     * Set by onReceivedError and cleared after retry or childChange starts a load; while it is
     * true, a finished page leaves the error layout visible.
     */
    private boolean mbErrorOccured = false;
    /**
     * Marks a load that retry or childChange started; onPageFinished hides the error layout only
     * for such loads and then clears the flag.
     */
    private boolean mbReloadPressed = false;
    /**
     * Shown when the popup request fails.
     */
    private View errorScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings manager must exist before setTheme, and setTheme must run before
        // setContentView so that the inflated views pick up the theme.
        settingsManager = new SettingsManager(this);
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_stats);
        // Views are looked up before any setup method runs, because each of those methods reads
        // the view fields.
        linkViews();
        setUpToolbar();
        // Position 0 is this screen's tab; the listener set there navigates only for positions 1
        // to 4.
        setUpBottomBar(0);
        setUpWebView();
        setUpFirebase();
        // When the stored language does not match, setLocale updates the resources and restarts
        // the activity; finish does not stop this method, so getToken still runs for the instance
        // that is closing.
        if (!settingsManager.hasCorrectLanguage()) {
            setLocale(settingsManager.getLanguage());
        }
        // Token registration runs last and asynchronously, and it posts to the server only when
        // the token has changed.
        getToken();
    }

    private void linkViews() {
        myToolbar = findViewById(R.id.my_toolbar);
        bottomNavigation = findViewById(R.id.ahnavigation);
        retryBtn = findViewById(R.id.btnRetry);
        webView = findViewById(R.id.web_tareas);
        progressbar_webView = findViewById(R.id.progressbar_calificaciones);
        container_progress = findViewById(R.id.progress_container);
        mlLayoutRequestError = findViewById(R.id.lLayoutRequestError);
        current_user = findViewById(R.id.current_user);
        errorScreen = findViewById(R.id.errorScreen);

        // The retry button reloads the current page through retry, which also arms the reload flag
        // used to hide the error layout.
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }

    public void setUpToolbar() {
        // The toolbar context gets the light action bar overlay only for the light app theme and
        // the dark overlay for every other theme, so the toolbar widgets match its background.
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme ?
                R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(" " + getResources().getString(R.string.stats_title));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The logo path is built from the school id, with the stored logo value as an upd query
        // parameter, so a changed value produces a different URI for the image pipeline.
        Uri logoPath = Uri.parse("https://storage.example/media/images/logos/logo-small-" + settingsManager.getIdSchool() + ".png?upd=" + settingsManager.getFbLogo());
        // Passing 0 for both sizes skips the resize step in insertLogoInToolbar.
        insertLogoInToolbar(StatsActivity.this, logoPath, 0, 0);

        String current_avatar_status = settingsManager.getAvatarStatus();
        // Avatar status S selects the child's own image, named by the child id with the stored
        // avatar value as the upd parameter; any other status falls back to 0.png. For example,
        // child 42 with avatar value 3 gives 42.png?upd=3.
        String current_avatar_name = (current_avatar_status.equals("S")) ?
                settingsManager.getIdChildUser() + ".png" + "?upd=" + settingsManager.getFbAvatar() :
                "0.png";
        Uri uri = Uri.parse("https://storage.example/media/avatars/" + current_avatar_name);

        current_user.setImageURI(uri);
        // Tapping the avatar opens settings; when this screen returns, onResume acts on the switch
        // flags held in the settings manager.
        current_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(StatsActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Fetches the image through the Fresco pipeline and sets it as the action bar icon; the
     * subscriber runs on the UI-thread executor, so setIcon is called on the main thread.
     */
    public void insertLogoInToolbar(Context context, Uri urlImage, int requestWidth, int requestHeight) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(urlImage);
        // Resize options are applied only when both dimensions are positive; a zero or negative
        // value in either dimension means the image is requested without a resize.
        if (requestWidth > 0 && requestHeight > 0) {
            builder.setResizeOptions(new ResizeOptions(requestWidth, requestHeight));
        }
        ImageRequest imageRequest = builder.build();
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, context);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                // Only the final result is used; an intermediate result from a progressive fetch
                // is ignored, and the source stays open until it finishes.
                if (dataSource.isFinished() && bitmap != null) {
                    // A copy is made because the pipeline owns the delivered bitmap and the data
                    // source is closed right after, so the icon must not reference the pipeline's
                    // bitmap.
                    BitmapDrawable logoIcon = new BitmapDrawable(getResources(), Bitmap.createBitmap(bitmap));
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setIcon(logoIcon);
                    }
                    dataSource.close();
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                // The failed source is closed to release it, and the toolbar is left without a
                // logo icon.
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Firestore must be assigned before the three listener methods run, because each of them reads
     * db; each listener stays attached until onDestroy.
     */
    public void setUpFirebase() {
        db = FirebaseFirestore.getInstance();
        getSchoolFirebase();
        getUserFirebase();
        getBranchOfficeFirebase();

    }

    public void getSchoolFirebase() {
        // The listener fires once with the current document and again on every change, so the
        // version and status checks repeat on each update.
        schoolListener = db.collection("schools").document(String.valueOf(settingsManager.getIdSchool()))
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        try {

                            // A listener error is logged with the parent user and school ids, and
                            // the callback ends without touching the settings.
                            if (e != null) {
                                String error = " firestore expection";
                                Crashlytics.log("Code 603 - User " + settingsManager.getIdParentUser() + " - School " + settingsManager.getIdSchool() + error);
                                Crashlytics.logException(e);
                                return;
                            }

                            // A missing document is turned into an exception so that it reaches
                            // the catch below, which logs the 602 message with this 601 text
                            // carried by the exception.
                            if (snapshot == null || !snapshot.exists()) {
                                String error = "Code 601 - School 1 - Firebase document does not exist ";
                                throw new NullPointerException(error);
                            }

                            Log.d("Current data: ", snapshot.getData() + "");

                            // All four fields must be present: get returns null for an absent
                            // field, toString then throws, and the catch skips the version and
                            // status checks. A non-numeric version fails the same way in parseInt.
                            String domain = snapshot.get("domain").toString().trim();
                            String logo = snapshot.get("logo").toString().trim();
                            int version = Integer.parseInt(snapshot.get("version").toString());
                            String status = snapshot.get("status").toString().trim();

                            // A stored version of 0 means none has been saved yet, so the first
                            // value is stored silently, and any later mismatch opens the update
                            // dialog. For example, stored 0 with document 7 saves 7, while stored
                            // 6 with document 7 shows the dialog. The stored value changes only
                            // when the user taps update, so every snapshot until then shows the
                            // dialog again.
                            if (settingsManager.getFbVersion() != version) {
                                if (settingsManager.getFbVersion() != 0) {
                                    updateApp(version);
                                } else {
                                    settingsManager.setFbVersion(version);
                                }
                            }
                            // Status N logs the user out; status B marks the account blocked,
                            // opens the blocked screen and finishes this one. Any other value
                            // leaves the screen as it is.
                            if (status.equals("N")) {
                                settingsManager.logout();
                            } else if (status.equals("B")) {
                                settingsManager.setHasBlocked(true);
                                Intent intent = new Intent(StatsActivity.this, BlockedActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        } catch (Exception ex) {
                            String error = "Code 602 - School 1 - Firebase value in school document is null";
                            Crashlytics.log(error);
                            Crashlytics.logException(ex);
                        }
                    }
                });
    }

    public void getUserFirebase() {
        // Listens to the document keyed by the parent user id and follows the same error,
        // missing-document and logging pattern as the school listener.
        userListener = db.collection("users").document(String.valueOf(settingsManager.getIdParentUser()))
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        try {

                            if (e != null) {
                                String error = " - firestore expection";
                                Crashlytics.log("Code 603 - User " + settingsManager.getIdParentUser() + error);
                                Crashlytics.logException(e);
                                return;
                            }
                            if (snapshot == null || !snapshot.exists()) {
                                String error = "Code 601 - User " + settingsManager.getIdParentUser() + " - Firebase document does not exist ";
                                throw new NullPointerException(error);
                            }
                            Log.d("Current data: ", snapshot.getData() + "");

                            // All four fields must be present; a missing one throws in toString,
                            // and both the popup check and the status check are skipped.
                            String feed = snapshot.get("feed").toString().trim();
                            String notification = snapshot.get("notification").toString().trim();
                            String status = snapshot.get("status").toString().trim();
                            String getPopup = snapshot.get("popup").toString().trim();

                            // Popup S requests the pending popups from the server, and this
                            // happens again on every snapshot that still has S.
                            if (getPopup.equals("S")) {
                                fetchPopup();
                            }

                            // This follows the same rule as the school document: N logs out, and B
                            // sets the blocked flag and leaves for the blocked screen.
                            if (status.equals("N")) {
                                settingsManager.logout();
                            } else if (status.equals("B")) {
                                settingsManager.setHasBlocked(true);
                                Intent intent = new Intent(StatsActivity.this, BlockedActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        } catch (Exception ex) {
                            String error = "Code 602 - User " + settingsManager.getIdParentUser() + " - Firebase value in user document is null";
                            Crashlytics.log(error);
                            Crashlytics.logException(ex);
                        }
                    }
                });
    }

    public void getBranchOfficeFirebase() {
        // Listens to the document keyed by the stored branch office id, with the same error and
        // missing-document handling as the other two listeners.
        branchOfficeListener = db.collection("branchOffices").document(String.valueOf(settingsManager.getIdBranchOffice()))
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        try {

                            if (e != null) {
                                String error = "Code 603 - Branch office " + settingsManager.getIdBranchOffice() + " - firestore expection";
                                Crashlytics.log(error);
                                Crashlytics.logException(e);
                                return;
                            }
                            if (snapshot == null || !snapshot.exists()) {
                                String error = "Code 601 - Branch Office " + settingsManager.getIdBranchOffice() + " - Firebase document does not exist ";
                                throw new NullPointerException(error);
                            }
                            Log.d("Current data: ", snapshot.getData() + "");


                            // All four fields must exist; a missing one throws before the contact
                            // update and the status check.
                            String feed = snapshot.get("feed").toString().trim();
                            String notification = snapshot.get("notification").toString().trim();
                            String status = snapshot.get("status").toString().trim();
                            String contact = snapshot.get("contact").toString().trim();

                            // The stored contact is written only when it differs, so an unchanged
                            // snapshot causes no write.
                            if ((!settingsManager.getFbContact().equals(contact))) {
                                settingsManager.setFbContact(contact);
                            }

                            // This follows the same status rule as the school and user documents.
                            if (status.equals("N")) {
                                settingsManager.logout();
                            } else if (status.equals("B")) {
                                settingsManager.setHasBlocked(true);
                                Intent intent = new Intent(StatsActivity.this, BlockedActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        } catch (Exception ex) {
                            String error = "Code 602 - Branch office " + settingsManager.getIdBranchOffice() + " - Firebase value in branch office document is null";
                            Crashlytics.log(error);
                            Crashlytics.logException(ex);
                        }
                    }
                });
    }

    /**
     * Posts the parent user id as JSON to the popup endpoint under the stored domain and hands the
     * response to parsePopup.
     */
    private void fetchPopup() {

        Map<String, String> params = new HashMap();

        params.put("idParentUser", String.valueOf(settingsManager.getIdParentUser()));
        JSONObject parameters = new JSONObject(params);

        // The path is appended directly to the stored domain, so the domain must end with a slash
        // for the URL to be well formed.
        String URL = settingsManager.getFbDomain() + "api/v2/popup/get/";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                URL, parameters, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                VolleyLog.d("CallHttp", "Response: " + response.toString());
                if (!response.toString().isEmpty()) {
                    parsePopup(response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error:", "" + error.getMessage());
                // A failed request shows the full error screen, not the request-error layout that
                // the WebView client uses.
                errorScreen.setVisibility(View.VISIBLE);
            }
        });
        // The request joins the app-wide Volley queue, whose listeners are delivered on the main
        // thread, so they may change views directly.
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void parsePopup(JSONObject response) {
        String title, url, multiUser, data;

        try {
            // An error object takes precedence over data: its detail string is shown through the
            // settings manager and no popup opens.
            if (response.has("error")) {
                JSONObject errorOb = response.getJSONObject("error");
                String error = errorOb.getString("detail");
                settingsManager.displayError(error);

            } else if (response.has("data")) {

                JSONArray mensajes = response.getJSONArray("data");
                // Each entry of data opens its own WebActivity, so a response with three entries
                // starts three activities in order, with the last one on top.
                for (int i = 0; i < mensajes.length(); i++) {
                    JSONObject notification = (JSONObject) mensajes.get(i);

                    // isNull is true for both a JSON null and a missing key, so getString is only
                    // reached for keys that are present, and an absent title, url or multiUser
                    // becomes a null extra.
                    title = (notification.isNull("title")) ? null : notification.getString("title");
                    url = (notification.isNull("url")) ? null : notification.getString("url");
                    multiUser = (notification.isNull("multiUser")) ? null : notification.getString("multiUser");
                    data = (notification.isNull("data")) ? null : notification.getString("data");

                    Intent i2 = new Intent(StatsActivity.this, WebActivity.class);
                    i2.putExtra("multiUser", multiUser);
                    i2.putExtra("title", title);
                    i2.putExtra("url", url);
                    i2.putExtra("isPopup", "S");

                    // data is never passed as null; a missing or null value becomes an empty
                    // string.
                    if (data != null) {
                        i2.putExtra("data", data);
                    } else {
                        i2.putExtra("data", "");
                    }
                    startActivity(i2);
                }
            }

        } catch (JSONException e) {
            // Malformed JSON stops the loop at the bad entry; popups already started for earlier
            // entries stay open.
            e.printStackTrace();
            String error = "Code 700 - User " + settingsManager.getIdParentUser() + " - Malformed notifications JSON";
            Crashlytics.log(error);
            Crashlytics.logException(e);
        }

    }

    /**
     * Shows a dialog whose update button records the version and starts an immediate Play in-app
     * update when one is available; dismissing the dialog stores nothing, so the next school
     * snapshot asks again.
     */
    public void updateApp(final int version) {
        AlertDialog alertDialog = new AlertDialog.Builder(StatsActivity.this).create();
        alertDialog.setTitle(getResources().getString(R.string.main_update_version_title));
        alertDialog.setMessage(getResources().getString(R.string.main_update_version_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.general_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The version is stored before availability is checked, so the prompt does not
                // return for this version even when no update is reported.
                settingsManager.setFbVersion(version);
                AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(StatsActivity.this);
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                    // The flow starts only when an update is available and the immediate type is
                    // allowed; otherwise nothing further happens once the dialog closes.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                        try {
                            // The school version is used as the request code for the update flow's
                            // result.
                            appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    StatsActivity.this,
                                    version);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    public void setUpWebView() {

        // The settings manager prepares the view for the stats page path and returns the WebView
        // that the rest of this class uses.
        webView = settingsManager.setUpWebView(webView, "D", "N", "app/aalex-stats.php", null);

        webView.setWebViewClient(new myWebclient());

        // The progress overlay is hidden only at 100 percent; retry, childChange and link handling
        // show it again.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    progressbar_webView.setVisibility(View.GONE);
                    container_progress.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Without the storage permission, this tap only shows the permission dialog; the
                // download is not queued, and the link must be tapped again after the permission
                // is granted.
                if (checkPermissions()) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    // Forward the WebView session cookie to the download request
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(getResources().getString(R.string.web_downloading));
                    // The file name comes from the URL, the content disposition and the MIME type,
                    // and the same name is used for the notification title and for the file in the
                    // public Downloads folder.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    // The system notification stays visible while the file downloads and after it
                    // completes.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.web_downloading), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The handler that hides the error layout is created here, so hideErrorLayout depends on
        // setUpWebView having run.
        mhErrorLayoutHide = getErrorLayoutHideHandler();

    }

    /**
     * Returns true when writing to external storage is allowed. Before Android M, permissions are
     * granted at install, so the check is skipped. From M on, a missing grant shows a dialog whose
     * button requests the permission with request code 1, and the method returns false at once,
     * before the user answers.
     */
    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                        .setTitle(getResources().getString(R.string.web_permission_title))
                        .setMessage(getResources().getString(R.string.web_permission_msg))
                        .setPositiveButton(getResources().getString(R.string.web_check_permissions), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                requestPermissions(permissions, 1);
                            }
                        })
                        .show();
                // The button can be looked up only after show, which creates the dialog's views.
                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(StatsActivity.this, R.color.colorActive));
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Shows the progress overlay and reloads; the reload flag lets onPageFinished hide the error
     * layout once the page loads without error. The error flag is cleared after reload is called,
     * which still comes before the asynchronous load reports back.
     */
    public void retry() {
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;
        webView.reload();
        mbErrorOccured = false;
    }

    /**
     * Reloads the stats page with the settings manager's current URL parameters after the child
     * was switched.
     */
    public void childChange() {
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;
        // The URL parameters are appended directly to the page path, so they must carry their own
        // separator.
        String myUrl = "app/aalex-stats.php" + settingsManager.getUrlParams();
        // The stored domain is prefixed when the page path is not a complete URL, giving loadUrl
        // an absolute address.
        if (!URLUtil.isValidUrl("app/aalex-stats.php")) {
            myUrl = settingsManager.getFbDomain() + myUrl;
        }
        webView.loadUrl(myUrl);
        mbErrorOccured = false;

    }

    /**
     * Drives the error layout from load results and keeps navigation inside this WebView.
     */
    public class myWebclient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // A page that finishes after an error in the same load leaves the layout up. The
            // reload flag is cleared only on a clean finish, so after a failed retry the next
            // successful finish can still hide the layout.
            if (mbErrorOccured == false && mbReloadPressed == true) {
                hideErrorLayout();
                mbReloadPressed = false;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error marks the load as failed and shows the error layout immediately.
            mbErrorOccured = true;
            showErrorLayout();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs without the settings manager's prefix load in this view with the progress
            // overlay shown; a prefixed URL returns true, so the WebView does not load it.
            if (!settingsManager.hasUrlPrefix(url)) {
                progressbar_webView.setVisibility(View.VISIBLE);
                container_progress.setVisibility(View.VISIBLE);
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                return true;
            }
        }
    }

    private void showErrorLayout() {
        mlLayoutRequestError.setVisibility(View.VISIBLE);
    }

    private void hideErrorLayout() {
        // The layout is hidden 200 ms later through the handler; the handler never reads the
        // message code.
        mhErrorLayoutHide.sendEmptyMessageDelayed(10000, 200L);
    }

    private Handler getErrorLayoutHideHandler() {
        // The callback ignores the message content, always hides the layout and returns true to
        // mark the message handled.
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                mlLayoutRequestError.setVisibility(View.GONE);
                return true;
            }
        });
    }

    private void setUpBottomBar(int position) {
        // Tabs 1 to 4 start their target screen without a transition and finish this one, so these
        // screens replace each other instead of stacking; selecting tab 0, this screen, does
        // nothing.
        settingsManager.setUpBottomBar(bottomNavigation, position).setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                if (position == 3) {
                    Intent intent = new Intent(StatsActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Calling overridePendingTransition right after startActivity removes the
                    // switch animation.
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } else if (position == 1) {
                    Intent intent = new Intent(StatsActivity.this, FunctionsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } else if (position == 2) {
                    Intent intent = new Intent(StatsActivity.this, GalleryActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                } else if (position == 4) {
                    Intent intent = new Intent(StatsActivity.this, ContactActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
                return true;
            }
        });
    }

    /**
     * Registers the device's Firebase instance token with the server, together with the SDK level,
     * manufacturer, model and OS name; nothing is sent when the token is empty or equal to the
     * stored one.
     */
    public void getToken() {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            // A failed token fetch is only logged, and registration waits for the
                            // next start of this screen.
                            Log.w("Error:", "getInstanceId failed", task.getException());
                            return;
                        }

                        String token = task.getResult().getToken();
                        if (!token.isEmpty() && !token.equals(settingsManager.getToken())) {

                            String version = String.valueOf(Build.VERSION.SDK_INT);
                            String brand = Build.MANUFACTURER;
                            String model = Build.MODEL;

                            Map<String, String> params = new HashMap();
                            params.put("idUser", String.valueOf(settingsManager.getIdParentUser()));
                            params.put("token", token);
                            params.put("version", version);
                            params.put("brand", brand);
                            params.put("model", model);
                            params.put("os", "Android");

                            JSONObject parameters = new JSONObject(params);

                            String URL = settingsManager.getFbDomain() + "api/v2/token/upd/";

                            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                                    URL, parameters, new com.android.volley.Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {

                                    VolleyLog.d("CallHttp", "Response: " + response.toString());
                                    if (!response.toString().isEmpty()) {
                                        // The token is stored only after a response arrives, so a
                                        // failed request keeps the old value and the token is sent
                                        // again on the next launch.
                                        settingsManager.setToken(token);
                                    }
                                }
                            }, new com.android.volley.Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    VolleyLog.d("Error:", "" + error.getMessage());
                                }
                            });
                            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; when none is left, it opens the main screen and
        // finishes this one instead of returning to the previous activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            Intent intent = new Intent(StatsActivity.this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes this screen, and the event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the avatar URI with the same S rule as setUpToolbar after a child switch; any
     * failure, such as a null status, is logged instead of escaping onResume.
     */
    private void updateAvatar() {
        try {
            SimpleDraweeView current_user = findViewById(R.id.current_user);
            String current_avatar_status = settingsManager.getAvatarStatus();
            String current_avatar_name = (current_avatar_status.equals("S")) ?
                    settingsManager.getIdChildUser() + ".png" + "?upd=" + settingsManager.getFbAvatar() :
                    "0.png";
            current_user.setImageURI(Uri.parse("https://storage.example/media/avatars/" + current_avatar_name));

        } catch (Exception e) {
            String error = "Code 701 - User " +
                    settingsManager.getIdParentUser() + " - On resume activity failed (after settings activity) in updateAvatar()";
            Crashlytics.log(error);
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void setLocale(String lang) {
        // An empty code is ignored. Otherwise the resource configuration gets the new locale,
        // using setLocale from Android N onward and the locale field before that.
        if (!lang.equals("")) {
            Locale myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(myLocale);
            } else {
                conf.locale = myLocale;
            }
            res.updateConfiguration(conf, dm);
            // finish followed by startActivity replaces this instance with a fresh one that
            // inflates its views and strings under the new locale.
            Intent refresh = new Intent(StatsActivity.this, StatsActivity.class);
            finish();
            startActivity(refresh);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The child switch flag is cleared before acting, so the reload and avatar refresh happen
        // once per switch.
        if (settingsManager.getHasChildSwitch()) {
            settingsManager.setHasChildSwitch(false);
            childChange();
            updateAvatar();
        }
        // A school, language or theme change needs a full rebuild, so all three flags are cleared
        // together and the activity restarts with its own intent, letting onCreate reapply the
        // theme, locale and listeners.
        if (settingsManager.getHasSchoolSwitch() ||
                settingsManager.getHasLanguageSwitch() || settingsManager.getHasThemeSwitch()) {
            settingsManager.setHasSchoolSwitch(false);
            settingsManager.setHasLanguageSwitch(false);
            settingsManager.setHasThemeSwitch(false);
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        // The Firestore listeners end with this screen, so a finished screen gets no more
        // snapshots and a restart does not add a second set.
        schoolListener.remove();
        userListener.remove();
        branchOfficeListener.remove();
        super.onDestroy();
    }
}
