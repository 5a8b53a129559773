/*
 * Shows the page named by the URL extra in a full-window WebView and passes values read from it to
 * VuiActivity.publishWebValue. onCreate reads the extras, may first run a script on the page's
 * origin, and sets up the WebView; the watch expression is read every 1.5 s while resumed, after
 * each page load and on pause, only on the home host. Links on the home host or site load in
 * place; others open another app on a user gesture or are dropped. releaseView parks the WebView
 * in static fields for a later activity with the same URL, and dropKept destroys it.
 */
package org.evronix;

import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.common.net.InternetDomainName;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class VuiWebActivity extends Activity {

    /**
     * Read once in onCreate: the URL is required, script and watch are optional, only "landscape"
     * changes orientation, and fullscreen defaults to false.
     */
    public static final String EXTRA_URL = "org.evronix.web.url";
    public static final String EXTRA_SCRIPT = "org.evronix.web.script";
    public static final String EXTRA_WATCH = "org.evronix.web.watch";
    public static final String EXTRA_ORIENTATION = "org.evronix.web.orientation";
    public static final String EXTRA_FULLSCREEN = "org.evronix.web.fullscreen";

    /**
     * Equals the #0b0c10 background of the script page built in onCreate.
     */
    private static final int BACKGROUND = Color.rgb(11, 12, 16);
    private static final long WATCH_INTERVAL_MS = 1500;

    // A WebView parked after the activity finishes, reused when the same URL is
    // opened again.
    private static WebView kept;
    /**
     * A new activity reuses the kept view only when its URL matches this string exactly.
     */
    private static String keptUrl;
    private static MutableContextWrapper keptContext;
    /**
     * The live activity, set in onCreate and cleared in releaseView, so dropKept can reach it.
     */
    private static VuiWebActivity shown;

    /**
     * Wraps this activity as the WebView's context so the base can be swapped later without
     * rebuilding the view.
     */
    private MutableContextWrapper context;
    private WebView web;
    private FrameLayout root;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private String url = "";
    /**
     * The home host and its registrable domain decide what leaveApp and KeptClient let load.
     */
    private String homeHost = "";
    private String homeSite = "";
    /**
     * Set by dropKept so releaseView destroys this WebView instead of parking it.
     */
    private boolean discard;
    private String watch = "";
    private boolean fullscreen;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so one post in onResume starts a chain that lasts until
     * removed.
     */
    private final Runnable watcher = new Runnable() {
        @Override
        public void run() {
            readWatch();
            handler.postDelayed(this, WATCH_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent intent = getIntent();
        String target = intent.getStringExtra(EXTRA_URL);
        if (target == null || target.isEmpty()) {
            finish();
            return;
        }
        url = target;
        shown = this;
        String script = intent.getStringExtra(EXTRA_SCRIPT);
        watch = intent.getStringExtra(EXTRA_WATCH);
        if ("landscape".equals(intent.getStringExtra(EXTRA_ORIENTATION))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        fullscreen = intent.getBooleanExtra(EXTRA_FULLSCREEN, false);
        // Normalized because readWatch calls watch.isEmpty().
        if (watch == null) watch = "";

        Uri home = Uri.parse(url);
        homeHost = home.getHost() != null ? home.getHost() : "";
        homeSite = siteOf(homeHost);

        getWindow().getDecorView().setBackgroundColor(BACKGROUND);
        root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND);
        root.setFitsSystemWindows(true);

        // Reuse the kept WebView only for the same URL; otherwise destroy it.
        WebView reuse = null;
        if (kept != null) {
            if (url.equals(keptUrl)) {
                reuse = kept;
                context = keptContext;
                context.setBaseContext(this);
            } else {
                // Only one slot exists, so a parked view for another URL is destroyed.
                kept.destroy();
            }
            // Cleared in both cases, so a parked view belongs to at most one activity.
            kept = null;
            keptContext = null;
            keptUrl = null;
        }
        if (reuse != null) {
            web = reuse;
        } else {
            context = new MutableContextWrapper(this);
            web = new WebView(context);
            web.setBackgroundColor(BACKGROUND);
        }
        // releaseView removed a reused view from its old layout, which addView needs since a view
        // has one parent at a time.
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, false);

        // Also replaces the KeptClient that a reused view carried while parked.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return leaveApp(request.getUrl(), request.hasGesture());
            }

            // Older WebViews call only this overload.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This overload has no gesture flag, so every such link counts as user-initiated.
                return leaveApp(Uri.parse(url), true);
            }

            @Override
            public void onPageFinished(WebView view, String loaded) {
                readWatch();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view is shown; a second request is turned down at once through
                // its own callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                root.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });

        // A reused view already holds its page and is not reloaded; otherwise restoreState
        // returning null means nothing was restored, so the URL loads fresh.
        if (reuse != null) {
            readWatch();
        } else if (saved == null || web.restoreState(saved) == null) {
            if (script == null || script.isEmpty()) {
                web.loadUrl(url);
            } else {
                // Run the script on the page's origin first, then navigate to the page.
                String base = originOf(home) + "/";
                // The newline keeps a trailing line comment in the script from swallowing the
                // catch, script errors are ignored, location.replace keeps this page out of
                // history, and JSONObject.quote makes the URL a quoted string literal.
                String html = "<!doctype html><meta charset=\"utf-8\"><body style=\"background:#0b0c10\">"
                    + "<script>try{" + script + "\n}catch(e){}"
                    + "location.replace(" + JSONObject.quote(url) + ");</script>";
                web.loadDataWithBaseURL(base, html, "text/html", "utf-8", null);
            }
        }
    }

    // The registrable domain by the public suffix list, so example.co.uk and not co.uk; a host
    // without one, such as an IP address, is its own site.
    private static String siteOf(String host) {
        try {
            InternetDomainName name = InternetDomainName.from(host);
            // isUnderPublicSuffix is false for a public suffix itself, such as "co.uk", and for
            // names without a known suffix; from throws on strings that are not valid domain
            // names.
            return name.isUnderPublicSuffix() ? name.topPrivateDomain().toString() : host;
        } catch (IllegalArgumentException e) {
            return host;
        }
    }

    private static String originOf(Uri uri) {
        StringBuilder origin = new StringBuilder()
            .append(uri.getScheme()).append("://").append(uri.getHost());
        // getPort is -1 when the URI names no port, so the default port is left out.
        if (uri.getPort() > 0) origin.append(':').append(uri.getPort());
        return origin.toString();
    }

    // Pages on the home host or site stay in the WebView; outside links go to
    // another app. True means the WebView does not load the URL.
    private boolean leaveApp(Uri uri, boolean userGesture) {
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
        boolean httpLink = scheme.equals("http") || scheme.equals("https");
        if (httpLink && !host.isEmpty()) {
            // The dot makes "cdn.example.co.uk" match the site "example.co.uk" but not
            // "otherexample.co.uk".
            if (host.equals(homeHost) || host.equals(homeSite) || host.endsWith("." + homeSite)) {
                return false;
            }
        }
        // about:, data: and blob: URLs load in place.
        if (scheme.equals("about") || scheme.equals("data") || scheme.equals("blob")) {
            return false;
        }
        // Outside http(s) links and mailto may go to another app; any other scheme, such as tel:,
        // is neither loaded nor opened.
        if ((httpLink && !host.isEmpty()) || scheme.equals("mailto")) {
            // Only a user gesture may open another app.
            if (userGesture) {
                try {
                    Intent open = new Intent(Intent.ACTION_VIEW, uri);
                    open.addCategory(Intent.CATEGORY_BROWSABLE);
                    // With component and selector cleared, only action, data and the browsable
                    // category choose the receiving app.
                    open.setComponent(null);
                    open.setSelector(null);
                    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(open);
                } catch (RuntimeException e) {
                    // No app can handle the link.
                }
            }
        }
        // Every URL that reaches here stays out of the WebView, whether or not another app opened
        // it.
        return true;
    }

    private void readWatch() {
        if (web == null || watch.isEmpty()) return;
        String current = web.getUrl();
        if (current == null) return;
        String host = Uri.parse(current).getHost();
        // Only evaluate the watch expression on the home host.
        if (host == null || !host.equalsIgnoreCase(homeHost)) return;
        // The value is turned into a string; null, undefined or a thrown error all come back as
        // null.
        String script = "(function(){try{var v=(" + watch + ");return v==null?null:String(v);}catch(e){return null;}})()";
        web.evaluateJavascript(script, result -> {
            // evaluateJavascript hands back the result JSON-encoded, so a JavaScript null arrives
            // as the text "null".
            if (result == null || result.equals("null")) return;
            try {
                // Brackets let JSONArray decode the encoded string; e.g. the result "\"42\""
                // yields 42.
                JSONArray values = new JSONArray("[" + result + "]");
                if (!values.isNull(0)) VuiActivity.publishWebValue(values.getString(0));
            } catch (Exception e) {
                // Malformed results are ignored.
            }
        });
    }

    private void hideCustomView() {
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a custom view, then steps back in history, and only then leaves the
        // activity.
        if (customView != null) {
            hideCustomView();
        } else if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // Hide the system bars; in sticky immersive mode a swipe shows them briefly.
    private void applyFullscreen() {
        // Runs on resume and each time the window regains focus, so the bars are hidden again.
        if (!fullscreen) return;
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyFullscreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFullscreen();
        if (web != null) web.onResume();
        // Removing first keeps at most one watcher pending however often onResume runs.
        handler.removeCallbacks(watcher);
        handler.postDelayed(watcher, WATCH_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(watcher);
        readWatch();
        if (web != null) web.onPause();
        CookieManager.getInstance().flush();
        // When finishing, the view is released here; the later call in onDestroy finds web null
        // and returns at once.
        if (isFinishing()) releaseView();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (web != null) web.saveState(out);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(watcher);
        // When not finishing, as on a configuration change, the view is parked too and the
        // recreated activity with the same URL picks it up.
        releaseView();
        super.onDestroy();
    }

    // Parks the WebView for reuse unless it was discarded or one is already
    // kept; otherwise destroys it.
    private void releaseView() {
        // Only this activity clears shown, so a newer activity's entry is left alone.
        if (shown == this) shown = null;
        if (web == null) return;
        hideCustomView();
        root.removeView(web);
        // Parks only when not discarded and the slot is free; otherwise the view is destroyed.
        if (!discard && kept == null && context != null) {
            // The kept WebView must not hold on to this activity.
            context.setBaseContext(getApplicationContext());
            // Drops the chrome client, whose callbacks use this activity's fields; the new client
            // holds only two strings.
            web.setWebChromeClient(null);
            web.setWebViewClient(new KeptClient(homeHost, homeSite));
            kept = web;
            keptContext = context;
            keptUrl = url;
        } else {
            web.destroy();
        }
        web = null;
    }

    // Destroys the kept WebView and marks the shown one to be destroyed too,
    // optionally finishing its activity.
    static void dropKept(boolean closeActivity) {
        if (kept != null) {
            kept.destroy();
            kept = null;
            keptContext = null;
            keptUrl = null;
        }
        if (shown != null) {
            // The shown activity's view is then destroyed on release rather than parked;
            // closeActivity also finishes it now.
            shown.discard = true;
            if (closeActivity) shown.finish();
        }
    }

    // Blocks navigation away from the home site while the WebView is parked.
    private static final class KeptClient extends WebViewClient {
        private final String host;
        private final String site;

        KeptClient(String host, String site) {
            this.host = host;
            this.site = site;
        }

        /**
         * About, data and blob URLs load, as do http(s) URLs on the home host or site; everything
         * else is dropped, and unlike leaveApp nothing opens in another app.
         */
        private boolean drop(Uri uri) {
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
            String target = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
            if (scheme.equals("about") || scheme.equals("data") || scheme.equals("blob")) {
                return false;
            }
            return !((scheme.equals("http") || scheme.equals("https")) && !target.isEmpty()
                && (target.equals(host) || target.equals(site) || target.endsWith("." + site)));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return drop(request.getUrl());
        }

        // Older WebViews call only this overload.
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return drop(Uri.parse(url));
        }
    }
}
