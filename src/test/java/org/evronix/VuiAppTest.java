/*
 * Drives the app under Robolectric from its launcher intent through typing on the start screen, QR
 * scanning and the web page screen, then checks the rules for links, watched values and kept
 * pages. Helpers start screens the way Android does: launch resolves the launcher intent, and next
 * takes the intent the previous screen actually started and builds that activity, so each job
 * passes through the real startActivity calls. Static state in VuiImeView, VuiActivity and
 * VuiWebActivity outlives a test, so @After empties the edit queue, clears delivered values and
 * drops any kept page, while @Before gives each test a back-facing camera. The start field is
 * shared by the scan calls within one test, so every QR result lands on the same status line.
 */
package org.evronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One test a job, from the job's real start, then the rules each part rests on. */
@RunWith(RobolectricTestRunner.class)
public class VuiAppTest {
    private static final String HOME = "https://app.example.com/giris";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void backCamera() {
        // Both the camera feature and a camera with id 0 are needed; noCameraEndsAtOnce removes
        // each in turn.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After public void clearStatics() {
        // Runs after every test so that queued ops, status values and a kept WebView cannot leak
        // into the next one; the empty result passed to deliver does not match "qr.ok", so
        // dropKept is called directly.
        VuiImeView.take();
        VuiActivity.deliver("", "");
        VuiActivity.publishWebValue("");
        VuiWebActivity.dropKept(false);
    }

    // ---- helpers: start screens as Android does, read what they show

    private VuiActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest's launcher entry is the start screen.
        assertEquals(VuiActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VuiActivity.class, intent).setup().get();
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's list, so a second call for the
        // same start returns null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The controller is returned unbuilt so that a caller can add extras before setup, as
        // openShowsTypedPageFullScreen does.
        return Robolectric.buildActivity(type, intent);
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The walk is depth first with the parent before its children, so the list follows layout
        // order; view() and status() depend on that order.
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static <T extends View> T view(Activity activity, Class<T> type) {
        // The first match in layout order; for TextView on the start screen this is the address
        // field, because it is added before the buttons and the status line.
        return views(activity.findViewById(android.R.id.content), type).get(0);
    }

    private static TextView text(Activity activity, String text) {
        return views(activity.findViewById(android.R.id.content), TextView.class).stream()
                .filter(v -> text.contentEquals(v.getText())).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    /** The start screen's field after its queue is drained; and its status line, the last text. */
    private static String field(VuiActivity start) {
        // Advancing 100 ms lets the 50 ms edit poll run at least once, so queued ops are applied
        // before the field is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view(start, TextView.class).getText().toString();
    }

    private static String status(VuiActivity start) {
        List<TextView> texts = views(start.findViewById(android.R.id.content), TextView.class);
        // The status line is the last TextView because onCreate adds it last.
        return texts.get(texts.size() - 1).getText().toString();
    }

    // ---- start screen and keyboard

    @Test public void startScreenFromLauncher() {
        assertEquals("Tornenia", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        VuiActivity start = launch();
        text(start, "QR ile giriş");
        text(start, "Aç");
        assertEquals("Hazır", status(start));
    }

    @Test public void typingFillsFieldAndEnterOpensPage() {
        VuiActivity start = launch();
        VuiImeView ime = view(start, VuiImeView.class);
        // Checks that a tap focuses the view and shows the soft keyboard.
        ime.performClick();
        assertTrue(ime.isFocused());
        assertTrue(shadowOf((InputMethodManager) start.getSystemService(Activity.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        InputConnection ic = ime.onCreateInputConnection(new EditorInfo());
        ic.commitText("https://app.example", 1);
        ic.setComposingText("/p", 1);
        ic.setComposingText("/pa", 1);
        ic.deleteSurroundingText(1, 0);
        ic.commitText("/p", 1);
        // The composing updates and the one-character delete leave a single "/p" after the
        // committed prefix.
        assertEquals("https://app.example/p", field(start));
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // Draining the queue applies the Done action, and that is what starts the page screen.
        field(start);
        assertEquals("https://app.example/p", next(start, VuiWebActivity.class).getIntent().getStringExtra(VuiWebActivity.EXTRA_URL));
    }

    @Test public void keyEventsAndComposingRules() {
        VuiActivity start = launch();
        VuiImeView ime = view(start, VuiImeView.class);
        InputConnection ic = ime.onCreateInputConnection(new EditorInfo());
        ic.commitText("ab\uD83D\uDE00", 1);
        // "ab" plus an emoji; one delete key removes the whole surrogate pair, leaving "ab".
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)); // removes the whole emoji
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        ic.commitText("\uD83D\uDE00", 1);
        // Two UTF-16 units remove the re-added emoji, leaving "ab" again.
        ic.deleteSurroundingText(2, 0); // the IME counts the emoji in UTF-16 units
        ic.setComposingText("z", 1);
        // The key commits the composing "z" and adds "c", giving "abzc"; the composing "w" then
        // makes "abzcw".
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C)); // a key ends composing
        ic.setComposingText("w", 1);
        for (int key : new int[] {KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_TAB}) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        // Shift and Tab add no text, and Tab starts no activity.
        assertEquals("abzcw", field(start));
        assertNull(shadowOf(start).getNextStartedActivity());

        // A tap and a new connection each start composing afresh, so no committed text is removed.
        ic.setComposingText("de", 1);
        ime.performClick();
        ic.setComposingText("x", 1);
        ic = ime.onCreateInputConnection(new EditorInfo());
        ic.setComposingText("y", 1);
        // Delete removes only the composing "y", so "de" and "x" stay committed.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("abzcwdex", field(start));
        // Nine units are more than the eight characters, so the field is cleared rather than
        // failing; Enter then opens with an empty address.
        ic.deleteSurroundingText(9, 0);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("", field(start));
        assertEquals("", next(start, VuiWebActivity.class).getIntent().getStringExtra(VuiWebActivity.EXTRA_URL));
    }

    /**
     * Checks that every kind disables the extract and fullscreen keyboard UI and asks for a Done
     * action, except multiline, which asks for none; returns the info so the caller can check
     * inputType.
     */
    private static EditorInfo editor(VuiImeView ime, int kind) {
        ime.kind = kind;
        EditorInfo info = new EditorInfo();
        ime.onCreateInputConnection(info);
        int flags = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        assertEquals(flags, info.imeOptions & flags);
        assertEquals(kind == VuiImeView.KIND_MULTILINE ? EditorInfo.IME_ACTION_NONE : EditorInfo.IME_ACTION_DONE,
                info.imeOptions & EditorInfo.IME_MASK_ACTION);
        return info;
    }

    @Test public void keyboardKindPerField() {
        VuiImeView ime = view(launch(), VuiImeView.class);
        assertTrue(ime.onCheckIsTextEditor());
        int text = InputType.TYPE_CLASS_TEXT;
        // The start screen sets KIND_TEXT, which maps to a plain text class with no flags.
        assertEquals(text, editor(ime, ime.kind).inputType);
        assertEquals(text | InputType.TYPE_TEXT_VARIATION_PASSWORD, editor(ime, VuiImeView.KIND_PASSWORD).inputType);
        assertEquals(text | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                editor(ime, VuiImeView.KIND_MULTILINE).inputType);
        assertEquals(InputType.TYPE_CLASS_NUMBER, editor(ime, VuiImeView.KIND_NUMBER).inputType);
        assertEquals(text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, editor(ime, VuiImeView.KIND_EMAIL).inputType);
    }

    // ---- QR scan

    private VuiActivity start;

    /** From the start screen's "QR ile giriş", with a back camera; the surface is created. */
    private ActivityController<VuiQrActivity> scan(boolean granted, boolean rationale) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale);
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        if (start == null) start = launch();
        VuiActivity.deliver("", "");
        text(start, "QR ile giriş").performClick();
        ActivityController<VuiQrActivity> scanner = next(start, VuiQrActivity.class).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view(scanner.get(), SurfaceView.class)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return scanner;
    }

    private static Camera camera(VuiQrActivity scanner) {
        // Reads the scanner's private camera field; everyThirdFrameIsReadWholeAndInvertedToo
        // treats a non-null camera as meaning no code has been read yet.
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /** A 640x480 preview frame with a 240 px code at left, top; inverted draws it light on dark. */
    private static byte[] frame(String text, boolean inverted, int left, int top) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // Sized as a 640x480 YUV 4:2:0 frame; only the luma bytes are filled, and the chroma half
        // stays zero.
        byte[] yuv = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            int x = i % 640 - left, y = i / 640 - top;
            boolean dark = x >= 0 && y >= 0 && x < 240 && y < 240 && code.get(x, y);
            // Dark modules become 0 and everything else 255, swapped when inverted; with left 200
            // and top 120 the code covers x 200 to 439 and y 120 to 359.
            yuv[i] = (byte) (dark != inverted ? 0 : 255);
        }
        return yuv;
    }

    /** Feeds a frame to the camera, runs the decode thread, then the main thread. */
    private static void feed(VuiQrActivity scanner, byte[] frame) {
        shadowOf(camera(scanner)).invokePreviewCallback(frame);
        // The decode thread runs before the main looper so that anything it posts back is there
        // when the main thread idles.
        shadowOf(ReflectionHelpers.<HandlerThread>getField(scanner, "decodeThread").getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void scannedCodeReachesStartScreen() throws Exception {
        VuiQrActivity scanner = scan(true, false).get();
        feed(scanner, frame("login:abc", false, 200, 120));
        text(scanner, "Kod okundu");
        // A successful read shows "Kod okundu" and vibrates for 40 ms.
        assertEquals(40, shadowOf((Vibrator) app.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        // The main looper is advanced 420 ms before the start screen's status is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(420));
        assertEquals("qr.ok: login:abc", status(start));
    }

    @Test public void everyThirdFrameIsReadWholeAndInvertedToo() throws Exception {
        VuiQrActivity scanner = scan(true, false).get();
        // Placed at x 0 to 239 and y 240 to 479, the lower-left corner, drawn light on dark.
        byte[] corner = frame("köşe", true, 0, 240); // outside the centre band
        feed(scanner, corner);
        feed(scanner, corner);
        // Two frames are not enough; the third one produces the read.
        assertNotNull("read too early", camera(scanner));
        feed(scanner, corner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(420));
        assertEquals("qr.ok: köşe", status(start));
    }

    @Test public void scanEndingsAndTorch() {
        ActivityController<VuiQrActivity> scanner = scan(true, false);
        // The camera reports no torch mode, so the torch button stays hidden.
        assertEquals(View.GONE, text(scanner.get(), "Fener").getVisibility()); // this camera has no torch
        text(scanner.get(), "İptal").performClick();
        assertEquals("qr.cancel", status(start));
        assertTrue(scanner.get().isFinishing());
        scan(true, false).get().onBackPressed();
        assertEquals("qr.cancel", status(start));
        // Tearing the scanner down without any button still reports qr.cancel, which shows because
        // scan had cleared the status first.
        scan(true, false).pause().stop().destroy();
        assertEquals("qr.cancel", status(start));
        // Without permission, both back and "Vazgeç" report qr.denied.
        scan(false, false).get().onBackPressed();
        assertEquals("qr.denied", status(start));
        text(scan(false, true).get(), "Vazgeç").performClick();
        assertEquals("qr.denied", status(start));

        Camera probe = Camera.open(0);
        Camera.Parameters params = probe.getParameters();
        // The test relies on these flash modes being what the next scan's camera reports, so the
        // torch button appears.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        probe.setParameters(params);
        probe.release();
        VuiQrActivity torch = scan(true, false).get();
        text(torch, "Fener").performClick();
        assertEquals(View.VISIBLE, text(torch, "Fener açık").getVisibility());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(torch).getParameters().getFlashMode());
    }

    /**
     * A missing camera feature and a feature with no camera info each make the scanner finish at
     * once with qr.nocamera.
     */
    @Test public void noCameraEndsAtOnce() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertTrue(scan(true, false).get().isFinishing());
        assertEquals("qr.nocamera", status(start));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.clearCameraInfo();
        assertTrue(scan(true, false).get().isFinishing());
        assertEquals("qr.nocamera", status(start));
    }

    @Test public void permissionCard() {
        VuiQrActivity scanner = scan(false, true).get();
        // While the permission card is shown the cancel button is hidden; a granted result brings
        // it back and starts the preview.
        assertEquals(View.GONE, text(scanner, "İptal").getVisibility());
        text(scanner, "İzin ver").performClick();
        int request = shadowOf(scanner).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        String[] camera = {Manifest.permission.CAMERA};
        shadowOf(app).grantPermissions(camera);
        scanner.onRequestPermissionsResult(request, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, text(scanner, "İptal").getVisibility());
        assertTrue(shadowOf(camera(scanner)).isPreviewing());

        scanner = scan(false, false).get();
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode, camera,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Without a rationale, a denial leads to "Ayarları aç", which opens the app's details page
        // in system settings.
        text(scanner, "Ayarları aç").performClick();
        Intent settings = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    // ---- web page

    private Intent page(String url) {
        return new Intent(app, VuiWebActivity.class).putExtra(VuiWebActivity.EXTRA_URL, url);
    }

    private static ActivityController<VuiWebActivity> open(Intent intent) {
        // Builds the page screen directly, without a start screen in front of it.
        return Robolectric.buildActivity(VuiWebActivity.class, intent).setup();
    }

    private static WebView web(ActivityController<VuiWebActivity> page) {
        return view(page.get(), WebView.class);
    }

    private static void close(ActivityController<VuiWebActivity> page) {
        // Finishing before the lifecycle teardown makes destroy run on a finishing activity, as it
        // does when the page is left.
        page.get().finish();
        page.pause().stop().destroy();
    }

    private static WebResourceRequest request(String url, boolean gesture) {
        // A main-frame GET that is not a redirect; the gesture flag is what linkRules varies.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void openShowsTypedPageFullScreen() {
        VuiActivity start = launch();
        view(start, VuiImeView.class).onCreateInputConnection(new EditorInfo()).commitText(HOME, 1);
        field(start);
        text(start, "Aç").performClick();
        ActivityController<VuiWebActivity> page = next(start, VuiWebActivity.class);
        // Extras are added to the started intent before setup: landscape gives SENSOR_LANDSCAPE,
        // and fullscreen sets the hide-bars and immersive sticky flags.
        page.getIntent().putExtra(VuiWebActivity.EXTRA_ORIENTATION, "landscape").putExtra(VuiWebActivity.EXTRA_FULLSCREEN, true);
        page.setup();
        assertEquals(HOME, shadowOf(web(page)).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.get().getRequestedOrientation());
        int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(bars, page.get().getWindow().getDecorView().getSystemUiVisibility() & bars);
    }

    @Test public void pageWithoutUrlOrWithScript() {
        // Both a missing and an empty address finish the page screen at once.
        assertTrue(open(new Intent(app, VuiWebActivity.class)).get().isFinishing());
        assertTrue(open(page("")).get().isFinishing());
        String url = "https://app.example.com:8443/a?b=1";
        WebView web = web(open(page(url).putExtra(VuiWebActivity.EXTRA_SCRIPT, "localStorage.t='1'")));
        assertNull(shadowOf(web).getLastLoadedUrl());
        // With a script, nothing is loaded by URL; HTML is loaded with the URL's scheme, host and
        // port as base, dropping path and query.
        assertEquals("https://app.example.com:8443/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The script must come before the location.replace of the JSON-quoted address.
        assertTrue(html, html.indexOf("localStorage.t='1'") < html.indexOf("location.replace(" + JSONObject.quote(url) + ")"));
    }

    @Test public void backHidesVideoThenGoesBackInHistory() {
        ActivityController<VuiWebActivity> page = open(page(HOME));
        WebChromeClient chrome = shadowOf(web(page)).getWebChromeClient();
        int[] hidden = new int[2];
        View video = new View(page.get());
        chrome.onShowCustomView(video, () -> hidden[0]++);
        // A second custom view is refused at once through its own hide callback while the first
        // one stays attached.
        chrome.onShowCustomView(new View(page.get()), () -> hidden[1]++); // one at a time
        assertTrue(video.isAttachedToWindow());
        assertEquals(1, hidden[1]);
        // Back first hides the video, then goes back in history when it can, and only then
        // finishes.
        page.get().onBackPressed();
        assertFalse(video.isAttachedToWindow());
        assertEquals(1, hidden[0]);
        shadowOf(web(page)).setCanGoBack(true);
        page.get().onBackPressed();
        assertEquals(1, shadowOf(web(page)).getGoBackInvocations());
        shadowOf(web(page)).setCanGoBack(false);
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
    }

    @Test public void linkRules() {
        ActivityController<VuiWebActivity> page = open(page(HOME));
        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (String stays : new String[] {"https://app.example.com/x", "http://example.com/", "https://cdn.example.com/v",
                "about:blank", "data:text/html,hi", "blob:https://app.example.com/1"}) {
            assertFalse(stays, client.shouldOverrideUrlLoading(web, request(stays, true)));
        }
        for (String blocked : new String[] {"https://other.org/", "mailto:a@b.c", "intent://x", "javascript:alert(1)"}) {
            assertTrue(blocked, client.shouldOverrideUrlLoading(web, request(blocked, false)));
        }
        // Without a gesture, foreign sites and other schemes are blocked; a file URL is blocked
        // even with one, and none of these starts an activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("file:///sdcard/a", true)));
        assertNull(shadowOf(page.get()).getNextStartedActivity());

        // With a gesture, a foreign link is handed to a browsable ACTION_VIEW; the String overload
        // hands mailto out without one.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.org/", true)));
        Intent out = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.org/", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.c"));
        assertEquals("mailto:a@b.c", shadowOf(page.get()).getNextStartedActivity().getDataString());

        web = web(open(page("https://app.example.co.uk/"))); // a site under a two-part public suffix
        client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.example.co.uk/", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.co.uk/", false)));
    }

    @Test public void watchedValueShowsOnStartScreen() {
        VuiActivity start = launch();
        WebView web = web(open(page(HOME).putExtra(VuiWebActivity.EXTRA_WATCH, "window.deger")));
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.deger"));
        // The callback gets a JSON-encoded string; it is shown unquoted as "Sayfa: 42".
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"42\"");
        assertEquals("Sayfa: 42", status(start));
    }

    @Test public void watchRunsOnTimerAndPauseOnlyOnHomeHost() {
        VuiActivity start = launch();
        ActivityController<VuiWebActivity> page = open(page(HOME).putExtra(VuiWebActivity.EXTRA_WATCH, "window.deger"));
        WebView web = web(page);
        // After 1500 ms the watch script has run with no onPageFinished, so a timer drives it as
        // well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.deger"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{bozuk");
        // A JSON null and unparseable text both leave the status at "Hazır".
        assertEquals("Hazır", status(start));

        // Evaluating "0" marks the point, so a later watch evaluation can be told apart.
        web.evaluateJavascript("0", null);
        page.pause();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.deger"));
        page.resume();
        // Once the page moves off the home host, the timer no longer evaluates the watch and "0"
        // stays the last script.
        web.loadUrl("https://other.org/");
        web.evaluateJavascript("0", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("0", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void finishedPageIsKeptForSameUrlOnly() {
        ActivityController<VuiWebActivity> first = open(page(HOME));
        WebView web = web(first);
        close(first);
        // While parked, it stays on the home site and opens nothing.
        WebViewClient parked = shadowOf(web).getWebViewClient();
        // The parked WebView's client still lets home-site and about:blank loads through and
        // blocks foreign links even with a gesture; nothing is started on the application either.
        assertFalse(parked.shouldOverrideUrlLoading(web, request("https://cdn.example.com/", false)));
        assertFalse(parked.shouldOverrideUrlLoading(web, "about:blank"));
        assertTrue(parked.shouldOverrideUrlLoading(web, request("https://other.org/", true)));
        assertTrue(parked.shouldOverrideUrlLoading(web, "mailto:a@b.c"));
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityController<VuiWebActivity> again = open(page(HOME));
        // Reopening the same address reuses the parked WebView, and closing again still does not
        // destroy it.
        assertSame(web, web(again));
        close(again);
        assertFalse(shadowOf(web).wasDestroyCalled());
        // A different address gets a new WebView, and the parked one is destroyed.
        assertNotSame(web, web(open(page("https://other.org/"))));
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test public void newQrLoginDropsKeptAndShownPages() {
        ActivityController<VuiWebActivity> kept = open(page("https://old.example.com/"));
        WebView parked = web(kept);
        close(kept);
        ActivityController<VuiWebActivity> shown = open(page(HOME));
        WebView web = web(shown);
        // A new QR login destroys the parked WebView and finishes the page that is showing; its
        // WebView is destroyed at teardown, and the next open builds a new one.
        VuiActivity.deliver("qr.ok", "yeni");
        assertTrue(shadowOf(parked).wasDestroyCalled());
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNotSame(web, web(open(page(HOME))));
    }
}
