package com.zensaren.sali.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.zensaren.sali.R;

/**
 * The user's stored settings, as sign-in leaves them in the app's preferences, and the WebView and
 * bottom bar setup that the screens share.
 */
public class SettingsManager {

    /**
     * Every key this class reads or writes lives in this one file, so logout() clears all of them
     * at once.
     */
    private static final String PREFERENCES = "settings";

    // Schemes that a WebView cannot show, so links with them are not loaded in the page.
    private static final String[] URL_PREFIXES = {"tel:", "mailto:", "sms:", "geo:", "intent:"};

    private final Context context;
    private final SharedPreferences preferences;

    public SettingsManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A stored theme of "D" is the dark theme. Anything else, or none, is the light one.
     */
    public int getTheme() {
        // The match is case-sensitive: "d" gives the light theme. The "" default keeps equals()
        // off null when no theme is stored.
        return preferences.getString("theme", "").equals("D") ? R.style.DarkTheme : R.style.LightTheme;
    }

    /**
     * The ids read 0 until sign-in stores them, and getUrlParams() then sends zeros.
     */
    public int getIdSchool() {
        return preferences.getInt("idSchool", 0);
    }

    public int getIdBranchOffice() {
        return preferences.getInt("idBranchOffice", 0);
    }

    public int getIdParentUser() {
        return preferences.getInt("idParentUser", 0);
    }

    public int getIdChildUser() {
        return preferences.getInt("idChildUser", 0);
    }

    public String getFbDomain() {
        return preferences.getString("fbDomain", "");
    }

    public String getFbLogo() {
        return preferences.getString("fbLogo", "");
    }

    public String getFbAvatar() {
        return preferences.getString("fbAvatar", "");
    }

    public String getAvatarStatus() {
        return preferences.getString("avatarStatus", "");
    }

    /**
     * 0 means no version is stored yet. The school listener stores the first version it sees and
     * prompts on a later one.
     */
    public int getFbVersion() {
        return preferences.getInt("fbVersion", 0);
    }

    public void setFbVersion(int version) {
        preferences.edit().putInt("fbVersion", version).apply();
    }

    public String getFbContact() {
        return preferences.getString("fbContact", "");
    }

    public void setFbContact(String contact) {
        preferences.edit().putString("fbContact", contact).apply();
    }

    public String getToken() {
        return preferences.getString("token", "");
    }

    public void setToken(String token) {
        preferences.edit().putString("token", token).apply();
    }

    public void setHasBlocked(boolean hasBlocked) {
        preferences.edit().putBoolean("hasBlocked", hasBlocked).apply();
    }

    /**
     * The stats screen clears each switch flag to false once it has acted on it on resume.
     */
    public boolean getHasChildSwitch() {
        return preferences.getBoolean("hasChildSwitch", false);
    }

    public void setHasChildSwitch(boolean hasChildSwitch) {
        preferences.edit().putBoolean("hasChildSwitch", hasChildSwitch).apply();
    }

    public boolean getHasSchoolSwitch() {
        return preferences.getBoolean("hasSchoolSwitch", false);
    }

    public void setHasSchoolSwitch(boolean hasSchoolSwitch) {
        preferences.edit().putBoolean("hasSchoolSwitch", hasSchoolSwitch).apply();
    }

    public boolean getHasLanguageSwitch() {
        return preferences.getBoolean("hasLanguageSwitch", false);
    }

    public void setHasLanguageSwitch(boolean hasLanguageSwitch) {
        preferences.edit().putBoolean("hasLanguageSwitch", hasLanguageSwitch).apply();
    }

    public boolean getHasThemeSwitch() {
        return preferences.getBoolean("hasThemeSwitch", false);
    }

    public void setHasThemeSwitch(boolean hasThemeSwitch) {
        preferences.edit().putBoolean("hasThemeSwitch", hasThemeSwitch).apply();
    }

    /**
     * The stored language code, or an empty string when the user chose none.
     */
    public String getLanguage() {
        return preferences.getString("language", "");
    }

    /**
     * True when no language is stored or the stored one is the configuration's.
     */
    public boolean hasCorrectLanguage() {
        String language = getLanguage();
        // Only the language part is compared, so a stored "es" matches a configuration of "es" in
        // any country.
        return language.isEmpty() ||
                language.equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * The query string that tells the school's pages who is signed in and which child is current.
     */
    public String getUrlParams() {
        // Example, with ids 3, 3, 3 and 1003:
        // "?idSchool=3&idBranchOffice=3&idParentUser=3&idChildUser=1003". The leading "?" means it
        // goes after a path with no query of its own.
        return "?idSchool=" + getIdSchool() + "&idBranchOffice=" + getIdBranchOffice() +
                "&idParentUser=" + getIdParentUser() + "&idChildUser=" + getIdChildUser();
    }

    /**
     * True for the URLs whose scheme a WebView cannot show.
     */
    public boolean hasUrlPrefix(String url) {
        for (String prefix : URL_PREFIXES) {
            // The match is case-sensitive, so "TEL:" does not match. A null url throws here.
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns on JavaScript and storage, then loads the path with the URL parameters. A path that is
     * not an absolute URL gets the configured domain in front. The other arguments are the
     * screens' own and are not read here.
     */
    public WebView setUpWebView(WebView webView, String mode, String option, String path, String extra) {
        // Both are set before loadUrl so that the first page already has JavaScript and storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The parameters are added first. Validity is then judged on the path alone, e.g.
        // "app/aalex-stats.php" becomes the domain followed by "app/aalex-stats.php?idSchool=…".
        // The domain must end in "/".
        String myUrl = path + getUrlParams();
        if (!URLUtil.isValidUrl(path)) {
            myUrl = getFbDomain() + myUrl;
        }
        webView.loadUrl(myUrl);
        return webView;
    }

    /**
     * Adds the five tabs in the screens' order and selects the given one without calling the
     * tab listener.
     */
    public AHBottomNavigation setUpBottomBar(AHBottomNavigation bottomNavigation, int position) {
        // Positions 0 to 4 are what setCurrentItem and the screens' tab listeners use. Reordering
        // these changes which screen each position opens.
        bottomNavigation.addItem(new AHBottomNavigationItem(R.string.tab_stats, R.drawable.ic_tab_stats, R.color.colorActive));
        bottomNavigation.addItem(new AHBottomNavigationItem(R.string.tab_functions, R.drawable.ic_tab_functions, R.color.colorActive));
        bottomNavigation.addItem(new AHBottomNavigationItem(R.string.tab_gallery, R.drawable.ic_tab_gallery, R.color.colorActive));
        bottomNavigation.addItem(new AHBottomNavigationItem(R.string.tab_main, R.drawable.ic_tab_main, R.color.colorActive));
        bottomNavigation.addItem(new AHBottomNavigationItem(R.string.tab_contact, R.drawable.ic_tab_contact, R.color.colorActive));
        bottomNavigation.setAccentColor(ContextCompat.getColor(context, R.color.colorActive));
        // With true, this screen's own tab would fire the listener during setup and start a
        // screen.
        bottomNavigation.setCurrentItem(position, false);
        return bottomNavigation;
    }

    /**
     * Clears the stored session, so the user has to sign in again.
     */
    public void logout() {
        // The theme and language are cleared too, so getTheme() gives the light theme afterwards.
        preferences.edit().clear().apply();
    }

    public void displayError(String error) {
        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
    }
}
