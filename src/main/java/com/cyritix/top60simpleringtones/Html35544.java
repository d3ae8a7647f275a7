/*
 * Hosts one WebView screen that loads a bundled asset page or a page named by a string resource,
 * sends non-web links to other apps by URI scheme, and shows a retry dialog when the current page
 * fails to load. PageWebViewClient keeps two URLs. currentUrl is set as each real page starts and
 * is used by refresh and retry. lastUrl records the last URI the router allowed or handed off, and
 * is replayed when a navigation to about:blank arrives. ChromeWebClient answers geolocation
 * prompts and stores a pending callback and origin in activity fields, which
 * onRequestPermissionsResult completes. onPause and onResume keep the WebView, cookie syncing and
 * the resumed flag, which gates the error dialog, in step.
 */
package com.cyritix.top60simpleringtones;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html35544 extends AndromoActivity {
    WebView webView;
    MenuItem refreshItem;
    private String currentUrl;
    private boolean resumed;
    int windowColor = Color.WHITE;
    private int requestCode = -1;
    /**
     * Requested as a pair with request code 1, and onRequestPermissionsResult matches on that same
     * code.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private boolean useCustomSchemes = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so a menu created during a load can
     * show the spinner right away.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * A pending geolocation request is held here between the prompt and the asynchronous
     * permission result, and both fields are cleared once it is answered.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it reflectively. It does
     * nothing when the view has been destroyed and nulled, and it swallows lookup or invocation
     * failures.
     */
    private void invokeWebViewMethod(String method) {
        if (webView == null)
            return;
        try {
            WebView.class.getMethod(method).invoke(webView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) { }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, and
     * turns load errors into a retry dialog.
     */
    final class PageWebViewClient extends WebViewClient {

        /**
         * Replayed by the about:blank branch of onLoadingIntentUri, so every branch that hands a
         * URI off or lets one load updates it first.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL is the page being shown, so errors for any other URL,
         * such as embedded resources, are ignored. The page is swapped for about:blank to hide the
         * error page. The dialog is skipped while the activity is paused or finishing.
         */
        private void showConnectionError(final WebView view, String url) {

            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html35544.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // onPageStarted ignores about:blank, so currentUrl still names the
                            // page that failed and Retry reloads it.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded in lastUrl and cancelled by returning true; any
            // other URL goes through the shared router.
            if (url != null && !url.equals(""))
                return onLoadingIntentUri(view, Uri.parse(url));
            lastUrl = url;
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback with the same routing, taking the URI directly from the request.
            return onLoadingIntentUri(view, request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            // Both error callbacks funnel into showConnectionError with the failing URL as a
            // string.
            showConnectionError(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // A WebView whose renderer is gone cannot be reused, so it is destroyed and nulled;
            // returning true reports the loss as handled. Later null checks on webView in refresh,
            // back, pause, resume and state saving rely on this.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank placeholder never overwrites currentUrl, which keeps refresh and retry
            // aimed at the real page.
            if (!url.equals("about:blank"))
                currentUrl = url;
            pageLoading = true;
            // Puts a spinner in place of the refresh item while the page loads.
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Clearing the action view brings back the normal refresh item.
            if (refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, null);
            // Flushes cookies set by the page to storage.
            CookieSyncManager.getInstance().sync();
            // Once the error placeholder has loaded, history is wiped, so the back key cannot step
            // back into the failed page and the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Launches an activity for the action and URI and returns true on success. On any
         * exception it returns false and shows the toast resource, unless errorMessage is 0.
         * Callers ignore the result and treat the link as handled either way.
         */
        private boolean startIntentAction(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0)
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like startIntentAction, but the intent is built by IntentHelper from the URI and scheme,
         * and it always toasts on failure.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load.
         * Order matters. Andromo URIs are checked first, then the fixed schemes. When
         * useCustomSchemes is true, everything left over, including about:blank and asset URLs,
         * falls into the custom-scheme branch, so the last three branches run only when it is
         * false.
         */
        private boolean onLoadingIntentUri(WebView view, Uri uri) {

            boolean result;

            String scheme = uri.getScheme();
            String url = uri.toString();

            //handle Andromo intents first...
            if (UriHelper.isAndromoUri(uri)) {
                // A failed Andromo URI still counts as handled, so it never loads in the page;
                // only a toast reports the failure.
                if (!IntentHelper.handleAndromoUri(Html35544.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                result = true;
            } else {
                if ("tel".equals(scheme)) {
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing a
                    // call. The link is consumed even when no dialer exists.
                    startIntentAction(Intent.ACTION_DIAL, IntentFactory.appendBackAction(UriHelper.getDialUri(uri), 5432), R.string.dialer_not_available);
                    result = true;
                } else if (!useCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchUriIntent(IntentFactory.appendBackAction(uri, 5432), scheme);
                    result = true;
                } else if ("mailto".equals(scheme)) {
                    startIntentAction(Intent.ACTION_VIEW, IntentFactory.appendBackAction(uri, 5418), R.string.no_email_clients_configured);
                    result = true;
                } else if ("geo".equals(scheme)) {
                    startIntentAction(Intent.ACTION_VIEW, IntentFactory.appendBackAction(uri, 5418), R.string.no_app_found_to_open_map_location);
                    result = true;
                } else if ("market".equals(scheme)) {
                    startIntentAction(Intent.ACTION_VIEW, IntentFactory.appendBackAction(uri, 5432), R.string.no_app_found_to_open_market_link);
                    result = true;
                } else if ("vnd.youtube".equals(scheme)) {
                    startIntentAction(Intent.ACTION_VIEW, IntentFactory.appendBackAction(uri, 5383), R.string.no_app_found_to_open_url);
                    result = true;
                } else if (useCustomSchemes) {
                    Uri customUri = null;
                    String customUrl = null;
                    try {
                        if (UriHelper.isWebUri(uri)) {
                            lastUrl = url;
                            result = false;
                        } else {
                            customUri = IntentFactory.toExternalUri(uri);
                            customUrl = customUri.toString();
                            try {
                                IntentHelper.openUrl(view.getContext(), customUrl);
                            } catch (android.content.ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = customUrl;
                            result = true;//Even failing to launch an app for a blocked scheme stops the URL from being processed in the WebView.
                        }
                    } catch (Exception e) {
                        if (UriHelper.isWebUri(uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                    UriHelper.shortenDisplayUrl(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                        } else if (customUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                    UriHelper.getDisplayUrl(customUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = customUrl;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                    UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                        }
                        result = true;
                    }
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    result = false;//don't process URL in WebView
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean hasAndromoIntent = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        hasAndromoIntent = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                    }
                    if (hasAndromoIntent)
                        onLoadingIntentUri(view, lastUri);
                    else
                        view.loadUrl(lastUrl);
                    result = true;//Stop 'about:blank' from being processed in the WebView and displayed
                } else {
                    // Every other URL, such as http when custom schemes are off, loads normally
                    // and becomes lastUrl.
                    lastUrl = url;
                    result = false;
                }
            }
            return result;
        }
    }

    /**
     * Grows web database quotas and answers page geolocation prompts using the app's runtime
     * location permissions.
     */
    final class ChromeWebClient extends WebChromeClient {

        @Override
        @SuppressWarnings("deprecation")
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimate of 5 MB yields a 10 MB quota; the
            // current and total usage are not considered.
            long newMaxQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newMaxQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Each answer passes retain=false, so the WebView does not remember the grant and the
            // page prompts again on its next request.
            if (geolocationEnabled) {
                // With both permissions already held, the origin is granted at once.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html35544.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html35544.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored for the asynchronous result. A second prompt before the result
                    // arrives replaces the pending one.
                    geolocationCallback = callback;
                    geolocationOrigin = origin;
                    // When the system advises a rationale, a dialog explains it first. OK requests
                    // the permissions, while Cancel or dismissing the dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html35544.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html35544.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html35544.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        String message = getString(R.string.location_permission_request);

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html35544.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, onClickListener);
                        builder.setNegativeButton(android.R.string.cancel, onClickListener);
                        // Covers dismissal by back or an outside tap, so the page is never left
                        // waiting for an answer.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        });
                        builder.create().show();
                    } else {
                        // No rationale is needed, so the request goes straight out and the result
                        // arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html35544.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html35544_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // windowColor starts as white, so on create it is replaced by the value from
        // WindowColorHelper.
        if (windowColor ==  Color.WHITE)
            windowColor = WindowColorHelper.getWindowColor(this);

        setToolbarTitle(R.string.Html35544_activity_title);
        
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        // Both clients are attached before any load, so the first navigation is already routed and
        // watched.
        webView.setWebChromeClient(new ChromeWebClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from its package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // These settings exist only from Lollipop on. They allow mixed secure and insecure content
        // in compatibility mode and accept third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives built-in zoom, zoom support, overview mode and the wide viewport
        // together. With the on-screen controls hidden, only pinch zoom remains.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        //Do not display zoom controls...only pinch...
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that can view the URL with its MIME type. If none exists,
        // IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.cyritix.top60simpleringtones.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String assetFileName = "file:///android_asset/Html35544";
            navigationPage = assetFileName.concat(navigationPage);
            webView.loadUrl(navigationPage);
        } else if (savedInstanceState == null) {
            navigationPage = getString(R.string.Html35544_webview_content);
            webView.loadUrl(navigationPage);
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes WebView history into the bundle for the restore branch in onCreate. It is skipped
        // once the view has been destroyed.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can swap the spinner in and out. A load that began before the
        // menu existed gets its spinner here.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            updateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A ProgressBar action view replaces the refresh item while a page loads.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading currentUrl instead of calling reload() returns to the real page even
                // when the blank error placeholder is showing. reload() is used only before any
                // page has started.
                if (webView != null) {
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's own history first and leaves the screen only when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing. Clearing resumed stops connection-error dialogs
        // while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: it resumes the WebView and cookie syncing and allows dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Handled here only while a geolocation request is pending; otherwise the result
                // falls through to super. Empty grantResults, as from an interrupted request,
                // count as denied. The fields are cleared after the callback runs so a late result
                // cannot answer it twice.
                if (geolocationCallback != null && geolocationOrigin != null) {
                    boolean allGranted = grantResults.length > 0;
                    if (allGranted) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    }
                    geolocationCallback.invoke(geolocationOrigin, allGranted, false);
                    geolocationCallback = null;
                    geolocationOrigin = null;
                    return;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
