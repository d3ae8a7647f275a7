/*
 * Tests of the Html35544 web screen. Each test launches the screen through the manifest's launcher
 * entry, as Android starts an app, and then drives it by calling its WebViewClient,
 * WebChromeClient and download listener directly. Robolectric shadows record the last loaded URL,
 * the activities started, and the toasts and dialogs shown, and the tests check these records. The
 * cases cover the start page and title, navigation extras and restored state, how each kind of
 * link is handled, load errors and the retry dialog, the refresh item, back navigation, downloads,
 * geolocation, storage quota, a crashed renderer and permission results.
 */
package com.cyritix.top60simpleringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Html35544Test {
    /**
     * The bundled start page as an asset URL; the launcher test also opens the asset to show that
     * it exists.
     */
    private static final String PAGE = "file:///android_asset/Html35544/index.html";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from launch so that a test can recreate or pause the same activity.
     */
    private ActivityController<? extends android.app.Activity> controller;

    /** Starts the manifest's launcher activity as Android does: created, started and resumed. */
    private Html35544 launch(Bundle extras) throws Exception {
        // The package manager is queried for MAIN and LAUNCHER in this package, so the test
        // follows whatever the manifest declares, and the first match is used.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, launcher.activityInfo.name);
        if (extras != null)
            intent.putExtras(extras);
        controller = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class), intent).setup();
        // The cast fails the test if the launcher is any screen other than Html35544.
        return (Html35544) controller.get();
    }

    /**
     * The client the activity set on its WebView, read from the shadow so that tests can call its
     * callbacks directly.
     */
    private static WebViewClient client(Html35544 activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void launcherShowsTitleAndPage() throws Exception {
        Html35544 activity = launch(null);
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // Printed only as test output; the assertions below do the checking.
        System.out.println("title: " + activity.getTitle() + "\nurl: " + url);
        assertEquals("Top 60 Simple Ringtones", activity.getActionBar().getTitle().toString());
        assertEquals(PAGE, url);
        // Opening the asset throws if the start page is not bundled.
        activity.getAssets().open("Html35544/index.html").close();
    }

    @Test
    public void navigationPageAndSavedStateChooseWhatLoads() throws Exception {
        Bundle extras = new Bundle();
        // NAVIGATION_PAGE is a path under the screen's asset folder, and it is appended to that
        // folder.
        extras.putString("com.cyritix.top60simpleringtones.NAVIGATION_PAGE", "/more.html");
        assertEquals("file:///android_asset/Html35544/more.html", shadowOf(launch(extras).webView).getLastLoadedUrl());

        Html35544 activity = launch(null);
        // A page pushed into history survives recreate, so the restored state, not the start page,
        // decides what is shown.
        shadowOf(activity.webView).pushEntryToHistory("https://example.com/a");
        controller.recreate();
        assertEquals("https://example.com/a", ((Html35544) controller.get()).webView.getUrl());
    }

    @Test
    public void telLinkOpensTheDialer() throws Exception {
        Html35544 activity = launch(null);
        // Returning true keeps the WebView from loading the tel link; a dial intent with the same
        // URI is started instead.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "tel:5551234"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void linksGoToTheAppsThatViewThem() throws Exception {
        Html35544 activity = launch(null);
        // Each link is paired with the action its intent must carry: sms and smsto use SENDTO and
        // the others VIEW, and the intent's data is always the link itself.
        String[][] links = {
                {"sms:5551234", Intent.ACTION_SENDTO}, {"smsto:5551234", Intent.ACTION_SENDTO},
                {"mailto:a@example.com", Intent.ACTION_VIEW}, {"geo:1,2", Intent.ACTION_VIEW},
                {"market://details?id=x", Intent.ACTION_VIEW}, {"vnd.youtube:abc", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, link[0]));
            Intent started = shadowOf(app).getNextStartedActivity();
            // The link is the assertion message, so a failure names the link.
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // about:blank replays the last link
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertEquals("vnd.youtube:abc", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void webLinksLoadInPlaceAndAboutBlankReloadsThem() throws Exception {
        Html35544 activity = launch(null);
        // An https link returns false, so the WebView loads it itself and no activity starts.
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, "https://example.com/"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // This about:blank reloads the last link, which here was the https one.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertEquals("https://example.com/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void andromoLinksOpenAppScreens() throws Exception {
        Html35544 activity = launch(null);
        // An andromo link names a screen class followed by a page path, and the path is passed on
        // as NAVIGATION_PAGE.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "andromo://Html35544/more.html"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(Html35544.class.getName(), screen.getComponent().getClassName());
        assertEquals("/more.html", screen.getStringExtra("com.cyritix.top60simpleringtones.NAVIGATION_PAGE"));

        // An unknown screen starts nothing and shows a toast with the full link, but the link is
        // still reported as handled.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "andromo://NoSuchScreen"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Failed to open andromo://NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksThatNoAppTakesShowTheirToast() throws Exception {
        Html35544 activity = launch(null);
        // With checkActivities on, starting an activity that no app resolves throws, and the
        // screen answers each such link with its own toast.
        shadowOf(app).checkActivities(true);
        String[][] links = {{"tel:1", "No dialer is available."}, {"sms:1", "No app found to open this link."},
                {"mailto:a@example.com", "No email client is configured."},
                {"geo:1,2", "No app found to open this map location."},
                {"market://details?id=x", "No app found to open this store link."}};
        for (String[] link : links) {
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, link[0]));
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failedLoadShowsTheDialogAndRetryReloads() throws Exception {
        Html35544 activity = launch(null);
        client(activity).onPageStarted(activity.webView, PAGE, null);
        // a subresource error raises nothing
        client(activity).onReceivedError(activity.webView, -2, "offline", "https://example.com/img.png");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An error for the page itself, unlike the subresource error above, replaces the page with
        // about:blank and shows the dialog.
        client(activity).onReceivedError(activity.webView, -2, "offline", PAGE);
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        // The positive button retries, loading the failed page again once the looper runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());

        client(activity).onReceivedError(activity.webView, -2, "offline", PAGE);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the dialog, and the blank page stays.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void failedLoadWhilePausedShowsNoDialog() throws Exception {
        Html35544 activity = launch(null);
        client(activity).onPageStarted(activity.webView, PAGE, null);
        // Pausing before the error shows that the dialog appears only while the screen is resumed.
        controller.pause();
        client(activity).onReceivedError(activity.webView, -2, "offline", PAGE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refreshReloadsTheFailedPageAndShowsProgress() throws Exception {
        Html35544 activity = launch(null);
        // The refresh item exists once launch has made the options menu.
        assertNotNull(activity.refreshItem);
        client(activity).onPageStarted(activity.webView, PAGE, null);
        // While a page loads, the refresh item's action view is a progress bar, and it is cleared
        // when the page finishes.
        assertTrue(activity.refreshItem.getActionView() instanceof ProgressBar);
        client(activity).onPageFinished(activity.webView, PAGE);
        assertNull(activity.refreshItem.getActionView());

        client(activity).onReceivedError(activity.webView, -2, "offline", PAGE);
        // After an error, refresh loads the failed page and not about:blank.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryBeforeLeaving() throws Exception {
        Html35544 activity = launch(null);
        shadowOf(activity.webView).pushEntryToHistory("https://example.com/a");
        shadowOf(activity.webView).pushEntryToHistory("https://example.com/b");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries, the back key goes to the earlier one and the screen stays;
        // onBackPressed then finishes it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("https://example.com/a", activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsGoToAnAppForTheirTypeElseTheUrlOpens() throws Exception {
        Html35544 activity = launch(null);
        String url = "https://example.com/ring.mp3";
        // Without activity checks, the download goes to an intent carrying both the URL and its
        // MIME type.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", "", "audio/mpeg", 10);
        Intent typed = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse(url), typed.getData());
        assertEquals("audio/mpeg", typed.getType());

        // With checks on, only a browser for https is added, so the typed intent finds no app and
        // the plain URL is opened without a type.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter webPages = new IntentFilter(Intent.ACTION_VIEW);
        webPages.addDataScheme("https");
        webPages.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, webPages);
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", "", "audio/mpeg", 10);
        Intent plain = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse(url), plain.getData());
        assertNull(plain.getType());
    }

    @Test
    public void geolocationIsDeniedQuotaDoublesAndACrashDropsTheWebView() throws Exception {
        Html35544 activity = launch(null);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // With geolocation off, the prompt is answered at once with allow false.
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false), answers);

        long[] quota = new long[1];
        // The new quota is twice the estimated size: 2 × 5,000,000 = 10,000,000, while the current
        // quota passed in is 0.
        chrome.onExceededDatabaseQuota(PAGE, "db", 0, 5_000_000, 0, newQuota -> quota[0] = newQuota);
        assertEquals(10_000_000, quota[0]);

        WebView crashed = activity.webView;
        // On a renderer crash the handler returns true, destroys the WebView and clears the field.
        assertTrue(client(activity).onRenderProcessGone(crashed, null));
        assertNull(activity.webView);
        assertTrue(shadowOf(crashed).wasDestroyCalled());

        // Without a WebView, the back key and back press still work and finish the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionResultAnswersAPendingPromptOnce() throws Exception {
        Html35544 activity = launch(null);
        // geolocationEnabled is private, so it is set by reflection to reach the permission path.
        java.lang.reflect.Field enabled = Html35544.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.setBoolean(activity, true);
        List<Boolean> answers = new ArrayList<>();
        shadowOf(activity.webView).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answers.add(allow));
        // The prompt waits on a permission request with code 1 and gives no answer yet.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(answers.isEmpty());

        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        int granted = PackageManager.PERMISSION_GRANTED;
        // With fine location granted but coarse denied, the prompt is answered false and then
        // cleared, so the second, fully granted result gives no second answer.
        activity.onRequestPermissionsResult(1, permissions, new int[]{granted, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, permissions, new int[]{granted, granted});
        assertEquals(List.of(false), answers);
    }
}
