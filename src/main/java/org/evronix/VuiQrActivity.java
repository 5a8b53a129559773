/*
 * Runs a full-screen QR scanner on the legacy Camera API and reports exactly one outcome through
 * VuiActivity.deliver as a result key plus text: "qr.ok" with the decoded text, or "qr.cancel",
 * "qr.denied" or "qr.nocamera" with empty text. onCreate builds the view stack and settles the
 * camera permission, either straight away, through an explanation card, or through the system
 * dialog. startCamera runs only once the permission is granted and the preview surface exists, so
 * onResume, surfaceCreated and the permission answer all call it and whichever comes last opens
 * the camera. Frames are pulled one at a time with a one-shot callback, decoded with ZXing on a
 * background HandlerThread, and the result is handed back to the main thread, which either
 * finishes or asks for the next frame. The finished flag makes sure only one result is ever
 * delivered.
 */
package org.evronix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Bilgisayardaki giriş QR kodunu kamerayla okur ve sonucu {@link VuiActivity#deliver} ile teslim eder. */
public class VuiQrActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Matched in onRequestPermissionsResult so that answers to any other request are ignored.
     */
    private static final int REQUEST_CAMERA = 4402;
    private static final int BG = 0xFF0F1714;
    private static final int ACCENT = 0xFF6CBF82;
    private static final int ACCENT_DARK = 0xFF2F6B43;

    private FrameLayout root;
    private SurfaceView preview;
    private Viewfinder viewfinder;
    private TextView hint, torch, cancel, izinDugme, izinAciklama;
    private LinearLayout izinKarti;
    private Camera camera;
    /**
     * cameraId stays -1 until backCamera picks a camera. frames counts decoded frames and chooses
     * between a center crop and the full frame in onPreviewFrame.
     */
    private int cameraId = -1, displayDegrees, previewWidth, previewHeight, frames;
    /**
     * sorduk becomes true once the permission dialog has been answered. finished blocks a second
     * delivery. decoding is true while a frame is out on the decode thread, so only one decode
     * runs at a time.
     */
    private boolean surfaceReady, permitted, sorduk, finished, decoding, torchOn, autoFocusLoop;
    /**
     * Created in onResume and quit in onPause. onPreviewFrame reads the handler into a local once,
     * so a null here just drops the frame.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Filled once in onCreate and passed to every QRCodeReader.decode call.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the user lines up the code, because no touch input is
        // expected during a scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Kamera önizlemesi.
        preview = new SurfaceView(this);
        // Children of a FrameLayout draw in the order they are added, so the preview goes first
        // and everything after it draws on top. The CENTER gravity lets fillWithPreview make the
        // preview larger than the screen and crop it evenly on both sides.
        root.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        viewfinder = new Viewfinder(this);
        root.addView(viewfinder, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        hint = new TextView(this);
        hint.setText("Bilgisayardaki Tornenia giriş QR kodunu çerçevenin içine al");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        hint.setGravity(Gravity.CENTER);
        hint.setShadowLayer(dp(6), 0, dp(1), 0xCC000000);
        hint.setPadding(dp(24), dp(56), dp(24), 0);
        root.addView(hint, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // The torch button stays hidden until startCamera confirms that the opened camera supports
        // FLASH_MODE_TORCH.
        torch = pill("Fener", 0x99000000, 0x66FFFFFF);
        torch.setContentDescription("Feneri aç kapat");
        torch.setOnClickListener(v -> toggleTorch());
        torch.setVisibility(View.GONE);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tlp.bottomMargin = dp(112);
        root.addView(torch, tlp);

        cancel = pill("İptal", 0x99000000, 0x66FFFFFF);
        cancel.setContentDescription("Taramayı iptal et");
        cancel.setOnClickListener(v -> finishWith("qr.cancel", ""));
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        clp.bottomMargin = dp(48);
        root.addView(cancel, clp);

        // The card is added last so it covers the preview and every control when it is shown. It
        // also swallows touches.
        buildIzinKarti();
        setContentView(root);
        // Registering here causes surfaceCreated to run later and set surfaceReady. startCamera
        // waits for that flag.
        preview.getHolder().addCallback(this);

        // A device with no camera at all finishes at once. finishWith sets finished, so onDestroy
        // does not report a second result.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            finishWith("qr.nocamera", "");
            return;
        }
        // If the permission is already granted, the camera opens once the surface is ready.
        // Otherwise the user sees either the explanation card or the system dialog.
        if (izinVar()) {
            permitted = true;
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            // Daha once reddedildi ama kalicilastirilmadi: kullaniciyi bilgilendiren karti goster.
            izinKartiGoster(false);
        } else {
            // Ilk sorgu (veya sessizce reddedilmis): bilgilendirme kartini bekletmeden sistem penceresine in.
            izinIste();
        }
    }

    private boolean izinVar() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void izinIste() {
        requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    /** Izin kartini gosterir; permanentlyDenied ise dugme ayarlara yonlendirir. */
    private void izinKartiGoster(boolean permanentlyDenied) {
        // permanentlyDenied chooses both the text and the button action, which is either opening
        // the app settings or asking again.
        izinAciklama.setText(permanentlyDenied
                ? "Kamera izni kapalı. Giriş QR kodunu okutabilmek için Ayarlar > İzinler > Kamera'yı aç; izni verdikten sonra bu ekrana dönmen yeterli."
                : "Bilgisayardaki giriş QR kodunu okutmak için kameraya ihtiyacımız var. Kamera yalnızca bu ekran açıkken çalışır, görüntü telefondan hiçbir yere gönderilmez.");
        izinDugme.setText(permanentlyDenied ? "Ayarları aç" : "İzin ver");
        // The listener is replaced on every call, so it always reflects the latest denial state.
        izinDugme.setOnClickListener(v -> {
            if (permanentlyDenied) ayarlariAc(); else izinIste();
        });
        izinKarti.setVisibility(View.VISIBLE);
        hint.setVisibility(View.GONE);
        viewfinder.setVisibility(View.GONE);
        torch.setVisibility(View.GONE);
        // The torch is hidden here but not restored by izinKartiGizle. startCamera sets its
        // visibility again from the camera's flash support.
        cancel.setVisibility(View.GONE);
    }

    private void izinKartiGizle() {
        izinKarti.setVisibility(View.GONE);
        hint.setVisibility(View.VISIBLE);
        viewfinder.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);
    }

    /**
     * If the settings screen cannot be opened, the RuntimeException is swallowed and the user
     * stays on the card.
     */
    private void ayarlariAc() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /** Izin sonucu: verildiyse karti kaldir ve kamerayi ac; verilmediyse izin kartini goster. */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request from izinIste is handled here.
        if (requestCode != REQUEST_CAMERA) return;
        // Set on the answer, so onResume shows no card while the system dialog is still open.
        sorduk = true;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permitted = true;
            izinKartiGizle();
            startCamera();
        } else {
            // After a denial, a false rationale means the system will no longer show the dialog,
            // so the card switches to the "open settings" form. A rationale that is still true
            // keeps the card offering "İzin ver".
            izinKartiGoster(!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
        }
    }

    /** Kamera izni istenirken gosterilen karti kurar. */
    private void buildIzinKarti() {
        izinKarti = new LinearLayout(this);
        izinKarti.setOrientation(LinearLayout.VERTICAL);
        izinKarti.setGravity(Gravity.CENTER);
        izinKarti.setBackgroundColor(BG);
        izinKarti.setPadding(dp(32), dp(32), dp(32), dp(32));
        izinKarti.setVisibility(View.GONE);
        izinKarti.setClickable(true); // arkadaki kamera onizlemesine dokunusu yut

        // Draws the card icon: a faintly tinted circle, four corner brackets on a square inset by
        // 26% of the view's shorter side, and a horizontal line across the middle.
        View ikon = new View(this) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF r = new RectF();
            @Override protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight(), size = Math.min(w, h);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0x1A6CBF82);
                canvas.drawCircle(w / 2f, h / 2f, size / 2f, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(size * 0.06f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(ACCENT);
                float inset = size * 0.26f, arm = size * 0.12f;
                r.set(inset, inset, w - inset, h - inset);
                // Each bracket arm stops one stroke width short of the corner point, so the two
                // round caps at a corner do not overlap.
                canvas.drawLine(r.left, r.top + arm, r.left, r.top + p.getStrokeWidth(), p);
                canvas.drawLine(r.left + p.getStrokeWidth(), r.top, r.left + arm, r.top, p);
                canvas.drawLine(r.right - arm, r.top, r.right - p.getStrokeWidth(), r.top, p);
                canvas.drawLine(r.right, r.top + p.getStrokeWidth(), r.right, r.top + arm, p);
                canvas.drawLine(r.left, r.bottom - arm, r.left, r.bottom - p.getStrokeWidth(), p);
                canvas.drawLine(r.left + p.getStrokeWidth(), r.bottom, r.left + arm, r.bottom, p);
                canvas.drawLine(r.right - arm, r.bottom, r.right - p.getStrokeWidth(), r.bottom, p);
                canvas.drawLine(r.right, r.bottom - p.getStrokeWidth(), r.right, r.bottom - arm, p);
                // The middle line is inset 1.2 arm lengths from each side so it stays clear of the
                // brackets.
                canvas.drawLine(r.left + arm * 1.2f, r.centerY(), r.right - arm * 1.2f, r.centerY(), p);
            }
        };
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(96), dp(96));
        ilp.bottomMargin = dp(20);
        izinKarti.addView(ikon, ilp);

        TextView baslik = new TextView(this);
        baslik.setText("Kamera izni gerekli");
        baslik.setTextColor(Color.WHITE);
        baslik.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        baslik.setGravity(Gravity.CENTER);
        izinKarti.addView(baslik);

        izinAciklama = new TextView(this);
        izinAciklama.setTextColor(0xFFB9C6BD);
        izinAciklama.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        izinAciklama.setGravity(Gravity.CENTER);
        izinAciklama.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alp.topMargin = dp(10);
        alp.bottomMargin = dp(28);
        izinKarti.addView(izinAciklama, alp);

        // The text and click action of izinDugme are set again by izinKartiGoster each time the
        // card is shown.
        izinDugme = pill("İzin ver", ACCENT_DARK, ACCENT);
        izinDugme.setTextColor(Color.WHITE);
        izinKarti.addView(izinDugme, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView vazgec = pill("Vazgeç", Color.TRANSPARENT, 0x33FFFFFF);
        // Leaving from the card reports "qr.denied" rather than "qr.cancel".
        vazgec.setOnClickListener(v -> finishWith("qr.denied", ""));
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vlp.topMargin = dp(12);
        izinKarti.addView(vazgec, vlp);

        root.addView(izinKarti, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds a rounded TextView button with the given fill and a 1dp stroke. A 24dp corner radius
     * on a view at least 48dp tall gives fully round ends.
     */
    private TextView pill(String text, int fill, int stroke) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(48));
        t.setPadding(dp(32), dp(12), dp(32), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fill);
        bg.setStroke(dp(1), stroke);
        bg.setCornerRadius(dp(24));
        t.setBackground(bg);
        t.setFocusable(true); // D-pad/kumandayla da ulasilabilir kalsin
        t.setClickable(true);
        return t;
    }

    @Override protected void onResume() {
        super.onResume();
        // This is paired with onPause, which quits the thread and nulls it, so each resume starts
        // a fresh decode thread.
        if (decodeThread == null) {
            decodeThread = new HandlerThread("vui-qr-decode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        // Covers a permission granted in Settings while the activity was in the background.
        // izinKartiGizle uncovers the preview and startCamera below opens the camera.
        if (!permitted && izinVar()) {
            // Izin Ayarlar ekranindan verilip geri donulduyse karti kaldir; kamera asagida acilir.
            permitted = true;
            izinKartiGizle();
        } else if (!permitted && sorduk && izinKarti.getVisibility() != View.VISIBLE) {
            izinKartiGoster(!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
        }
        // Always called, because startCamera itself returns early unless permitted and
        // surfaceReady are both set.
        startCamera();
    }

    @Override protected void onPause() {
        // The camera is released before the decode thread quits, so no new frames are requested
        // while the thread is going away.
        stopCamera();
        if (decodeThread != null) {
            decodeThread.quitSafely();
            decodeThread = null;
            decodeHandler = null;
        }
        // Cleared so the decoding guard in onPreviewFrame starts open when the camera is
        // restarted.
        decoding = false;
        super.onPause();
    }

    @Override public void onBackPressed() {
        // Geri tuşu: izin varsa iptal, yoksa izin reddi bildirilir.
        finishWith(permitted ? "qr.cancel" : "qr.denied", "");
    }

    /** Sonuç bildirilmeden kapanırsa çağırana iptal bildirilir. */
    @Override protected void onDestroy() {
        // If finishWith already ran, finished is set and nothing is delivered twice. Otherwise the
        // caller gets "qr.cancel".
        if (!finished) {
            finished = true;
            VuiActivity.deliver("qr.cancel", "");
        }
        // stopCamera does nothing when the camera is already null, so calling it again after
        // finishWith is harmless.
        stopCamera();
        super.onDestroy();
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // The surface may appear before or after the permission is granted. Setting the flag and
        // calling startCamera here covers the case where the surface comes last.
        surfaceReady = true;
        startCamera();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview display is gone, so the camera is released. The next surfaceCreated opens it
        // again.
        surfaceReady = false;
        stopCamera();
    }

    private void startCamera() {
        // The camera != null check makes repeated calls from onResume, surfaceCreated and the
        // permission result open the camera only once.
        if (camera != null || finished || !permitted || !surfaceReady || isFinishing()) return;
        try {
            cameraId = backCamera();
            camera = cameraId >= 0 ? Camera.open(cameraId) : null; // getNumberOfCameras()==0 de null gelir
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            finishWith("qr.nocamera", "");
            return;
        }
        // Failures while configuring are ignored, and the camera keeps its default parameters.
        try {
            Camera.Parameters p = camera.getParameters();
            Camera.Size s = choosePreviewSize(p.getSupportedPreviewSizes());
            if (s != null) p.setPreviewSize(s.width, s.height);
            List<String> f = p.getSupportedFocusModes();
            // Focus modes are tried in order: continuous picture, then continuous video, then
            // plain auto. Only auto needs the manual refocus loop. If none is supported, the
            // default focus mode is kept.
            autoFocusLoop = false;
            if (f != null && f.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (f != null && f.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (f != null && f.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocusLoop = true;
            }
            camera.setParameters(p);
        } catch (RuntimeException ignored) {
        }
        // The size is read back from the camera rather than taken from choosePreviewSize, because
        // setParameters may have failed. decode relies on these values matching the frame buffer.
        Camera.Size s = camera.getParameters().getPreviewSize();
        previewWidth = s.width;
        previewHeight = s.height;
        displayDegrees = displayOrientation();
        camera.setDisplayOrientation(displayDegrees);
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            finishWith("qr.nocamera", "");
            return;
        }
        // A newly opened camera starts with the flash off, so the flag and the label are reset to
        // match.
        torchOn = false;
        torch.setText("Fener");
        torch.setVisibility(torchVar() ? View.VISIBLE : View.GONE);
        fillWithPreview();
        viewfinder.animasyonBasla();
        // The first autofocus pass waits 300ms after startPreview. refocus then keeps repeating
        // itself.
        if (autoFocusLoop) main.postDelayed(refocus, 300);
        // Starts the one-frame-at-a-time decode loop.
        requestFrame();
    }

    private void stopCamera() {
        // The refocus loop and the viewfinder animation are stopped even when no camera is open.
        main.removeCallbacks(refocus);
        if (viewfinder != null) viewfinder.animasyonDur();
        if (camera == null) return;
        try {
            // The one-shot callback is cleared before stopPreview so no frame arrives for a camera
            // that is being released.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
        } catch (RuntimeException ignored) {
        }
        camera.release();
        camera = null;
        torchOn = false; // kamera gitti; bir sonraki açılışta fener kapalı başlasın
    }

    private boolean torchVar() {
        if (camera == null) return false;
        try {
            List<String> m = camera.getParameters().getSupportedFlashModes();
            return m != null && m.contains(Camera.Parameters.FLASH_MODE_TORCH);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * torchOn is flipped before setParameters. If applying it throws, the flag falls back to false
     * and the label is left as it was.
     */
    private void toggleTorch() {
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            torchOn = !torchOn;
            p.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            torch.setText(torchOn ? "Fener açık" : "Fener");
        } catch (RuntimeException e) {
            torchOn = false;
        }
    }

    /**
     * Returns the first back-facing camera. Without one it returns index 0 if any camera exists,
     * and -1 if there are none.
     */
    private static int backCamera() {
        int n = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i;
        }
        return n > 0 ? 0 : -1;
    }

    /**
     * Picks the size whose pixel count is closest to 1280x720 (921,600 pixels), skipping any size
     * above 1920x1080. For example, from 1920x1080, 1280x960 and 640x480 it picks 1280x960, which
     * is 307,200 pixels away, over 640x480 at 614,400. Ties keep the earlier size.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) return null;
        Camera.Size best = null;
        long target = 1280L * 720L, bestDiff = Long.MAX_VALUE;
        for (Camera.Size s : sizes) {
            long pixels = (long) s.width * s.height;
            if (pixels > 1920L * 1080L) continue;
            long diff = Math.abs(pixels - target);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = s;
            }
        }
        return best != null ? best : sizes.get(0); // tüm boyutlar büyükse listedeki ilkini kullan.
    }

    /**
     * Turns the screen rotation and the camera sensor's mounting angle into the angle the preview
     * must be rotated by. A back camera mounted at 90 with the screen at ROTATION_0 gives
     * (90-0+360)%360 = 90. The front camera's formula also makes up for the mirrored preview.
     */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void fillWithPreview() {
        // Posted so the work runs after layout, when root has a real size. Until then the size
        // check returns early.
        root.post(() -> {
            int vw = root.getWidth(), vh = root.getHeight();
            if (vw <= 0 || vh <= 0 || previewWidth <= 0 || previewHeight <= 0) return;
            boolean swap = displayDegrees == 90 || displayDegrees == 270;
            float pw = swap ? previewHeight : previewWidth, ph = swap ? previewWidth : previewHeight;
            // Using max instead of min makes the preview cover the whole screen and crops the
            // overflow. Example: root 1080x2340 with 1280x720 rotated 90 gives pw=720 and ph=1280,
            // so scale = max(1.5, 1.828) = 1.828 and the view is 1316x2340, about 118px cut from
            // each side.
            float scale = Math.max(vw / pw, vh / ph);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(pw * scale), Math.round(ph * scale), Gravity.CENTER);
            preview.setLayoutParams(lp);
        });
    }

    /**
     * Only used in FOCUS_MODE_AUTO. It triggers autofocus every 2 seconds and ignores the result.
     * stopCamera removes it, and it stops itself once the camera is gone or the scan is finished.
     */
    private final Runnable refocus = new Runnable() {
        @Override public void run() {
            if (camera == null || finished) return;
            try {
                camera.autoFocus((ok, cam) -> {
                });
            } catch (RuntimeException ignored) {
            }
            main.postDelayed(this, 2000);
        }
    };

    /**
     * A one-shot callback delivers a single frame. The next frame is asked for only after the
     * previous decode comes back, so frames never queue up behind a slow decode.
     */
    private void requestFrame() {
        if (camera != null && !finished) {
            try {
                camera.setOneShotPreviewCallback(this);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override public void onPreviewFrame(byte[] data, Camera camera) {
        Handler h = decodeHandler;
        // Frames are dropped when the scan is finished, when there is no decode thread, or while a
        // decode is still running.
        if (finished || data == null || h == null || decoding) return;
        decoding = true;
        // The size is copied into locals so the background task uses the dimensions that belong to
        // this frame.
        int width = previewWidth, height = previewHeight;
        // For example, frames 0 and 1 use the center crop, frame 2 uses the full frame, and so on.
        boolean center = (frames++ % 3) != 2; // her üç karenin ikisinde merkez bölge, üçüncüsünde tam kare
        h.post(() -> {
            String text = decode(data, width, height, center);
            // The result comes back to the main thread so that decoding, the views and the camera
            // are only touched there.
            main.post(() -> {
                decoding = false;
                if (text != null) okundu(text);
                else requestFrame();
            });
        });
    }

    /**
     * On success it stops the camera, switches the viewfinder to its success state, hides the
     * controls and vibrates, then reports the text after 420ms.
     */
    private void okundu(String text) {
        if (finished) return;
        stopCamera();
        viewfinder.basarili();
        hint.setText("Kod okundu");
        torch.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        titret();
        // Başarı görünümünün fark edilmesi için kısa bir bekleme; veri bundan etkilenmez.
        main.postDelayed(() -> finishWith("qr.ok", text), 420);
    }

    /**
     * Gives a 40ms buzz, using VibrationEffect from API 26 and the older call below that. A
     * missing vibrator or an exception is ignored.
     */
    private void titret() {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(40);
        } catch (RuntimeException ignored) {
        }
    }

    private String decode(byte[] data, int width, int height, boolean centerBand) {
        // The check needs at least width*height bytes, the luminance plane at the start of the
        // preview buffer that PlanarYUVLuminanceSource reads.
        if (width <= 0 || height <= 0 || data.length < width * height) return null;
        // The center crop is a square 4/5 of the shorter side. For 1280x720 that gives side = 576
        // at left 352 and top 72. Because the crop is square and centered, the camera's rotation
        // does not change what it covers.
        int side = centerBand ? Math.min(width, height) * 4 / 5 : 0;
        LuminanceSource source;
        try {
            // Önizleme tamponu döndürülmemiş kamera düzenindedir.
            source = centerBand
                    ? new PlanarYUVLuminanceSource(data, width, height, (width - side) / 2, (height - side) / 2, side, side, false)
                    : new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        } catch (IllegalArgumentException e) {
            // A crop that falls outside the buffer makes the constructor throw, and the frame is
            // treated as unread.
            return null;
        }
        QRCodeReader reader = new QRCodeReader();
        // The inverted source lets light-on-dark codes decode as well.
        LuminanceSource[] sources = new LuminanceSource[] {source, source.invert()}; // normal + ters
        for (LuminanceSource current : sources) {
            try {
                Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(current)), hints);
                if (result != null && result.getText() != null) return result.getText();
            } catch (ReaderException notThis) {
                // Bu kaynakta kod bulunamadı; sıradakini dene.
            } finally {
                // The reader is reset after every attempt so state from the normal pass does not
                // carry into the inverted pass.
                reader.reset();
            }
        }
        return null;
    }

    /**
     * Delivers first, then releases the camera and closes. finished makes later calls, including
     * the one in onDestroy, do nothing.
     */
    private void finishWith(String result, String data) {
        if (finished) return;
        finished = true;
        VuiActivity.deliver(result, data);
        stopCamera();
        finish();
    }

    /**
     * Converts density-independent pixels to whole pixels for the current display. For example,
     * 24dp on a screen with density 3.0 gives 72px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * Dims everything outside a centered rounded square 70% of the view's shorter side, then draws
     * a scan sweep while running or a tinted fill after a successful read, with corner brackets on
     * top.
     */
    private static final class Viewfinder extends View {
        private final Paint dim = new Paint();
        private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint flash = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path hole = new Path();
        private final RectF box = new RectF();
        /**
         * calisiyor drives the sweep and the redraw loop. okundu switches to the success fill.
         * basladi is the time the sweep phase is measured from.
         */
        private boolean calisiyor, okundu;
        private long basladi;

        Viewfinder(Activity activity) {
            super(activity);
            dim.setColor(0xA6000000);
            corner.setColor(ACCENT);
            corner.setStyle(Paint.Style.STROKE);
            corner.setStrokeCap(Paint.Cap.ROUND);
            corner.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics()));
            line.setStyle(Paint.Style.FILL);
            flash.setStyle(Paint.Style.FILL);
            flash.setColor(0x3D6CBF82);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void animasyonBasla() {
            okundu = false;
            calisiyor = true;
            // Resetting the start time makes each new sweep begin at the top of the box.
            basladi = System.currentTimeMillis();
            postInvalidateOnAnimation();
        }

        void animasyonDur() {
            calisiyor = false;
            postInvalidate();
        }

        void basarili() {
            okundu = true;
            // Turning off calisiyor ends the self-rescheduling redraw in onDraw, so the success
            // fill stays on screen without further animation.
            calisiyor = false;
            postInvalidate();
        }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            float size = Math.min(w, h) * 0.70f;
            box.set((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
            float radius = size * 0.06f;
            hole.reset();
            // With EVEN_ODD, the inner rounded rect cuts a hole in the full-view rect, so the dim
            // paint covers only the area outside the box.
            hole.setFillType(Path.FillType.EVEN_ODD);
            hole.addRect(0, 0, w, h, Path.Direction.CW);
            hole.addRoundRect(box, radius, radius, Path.Direction.CW);
            c.drawPath(hole, dim);
            if (okundu) {
                c.drawRoundRect(box, radius, radius, flash);
            } else if (calisiyor) {
                // phase goes from 0 to 1 every 2000ms, and the triangle formula moves the line
                // down during the first second and back up during the second. At 500ms and at
                // 1500ms alike the line sits halfway down the box.
                float phase = ((System.currentTimeMillis() - basladi) % 2000) / 2000f;
                float y = box.top + box.height() * (phase < 0.5f ? phase * 2f : (1f - phase) * 2f);
                float trail = size * 0.18f;
                // The gradient fades from transparent at the tail to bright green at the line. The
                // trail rectangle is clipped so it never rises above the top of the box.
                line.setShader(new LinearGradient(0, y - trail, 0, y + trail / 4f,
                        new int[]{Color.TRANSPARENT, 0x4D6CBF82, 0xCC8FE0A3}, null, Shader.TileMode.CLAMP));
                c.drawRect(box.left, Math.max(box.top, y - trail), box.right, y, line);
                // The shader is cleared so the next frame starts from a plain paint and builds a
                // new gradient for the new y position.
                line.setShader(null);
            }
            float arm = size * 0.16f;
            c.drawLine(box.left, box.top + arm, box.left, box.top + radius, corner);
            c.drawLine(box.left + radius, box.top, box.left + arm, box.top, corner);
            c.drawLine(box.right - arm, box.top, box.right - radius, box.top, corner);
            c.drawLine(box.right, box.top + radius, box.right, box.top + arm, corner);
            c.drawLine(box.left, box.bottom - arm, box.left, box.bottom - radius, corner);
            c.drawLine(box.left + radius, box.bottom, box.left + arm, box.bottom, corner);
            c.drawLine(box.right - arm, box.bottom, box.right - radius, box.bottom, corner);
            c.drawLine(box.right, box.bottom - radius, box.right, box.bottom - arm, corner);
            // While the sweep runs, every drawn frame schedules the next one. animasyonDur and
            // basarili end the loop by clearing calisiyor.
            if (calisiyor) postInvalidateOnAnimation();
        }
    }
}
