/*
 * Builds the start screen in code: an address text with a VuiImeView laid over it to take keyboard
 * input, a button that starts VuiQrActivity, a button that starts VuiWebActivity with the typed
 * address, and a status line. While the activity is resumed, a main-thread runnable polls
 * VuiImeView every 50 ms and replays its queued ops onto the field, so the field changes only
 * between onResume and onPause. Other screens report through the static deliver and
 * publishWebValue methods, which store values in static fields and redraw whichever instance is
 * registered in shown. onResume redraws from the same fields, so a value stored while no start
 * screen was registered still appears once one resumes.
 */
package org.evronix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Başlangıç ekranı: adres alanı, QR ile giriş ve sayfayı açma. Alan {@link VuiImeView} üzerinden
 * yazılır; QR sonucu ve sayfadan izlenen değer durum satırında gösterilir.
 */
public class VuiActivity extends Activity {
    /**
     * Poll period for the edit runnable; the tests idle the main looper 100 ms before reading the
     * field, so at least one poll has run.
     */
    private static final long EDITS_INTERVAL_MS = 50;

    // Latest values handed in by the other screens; kept while no start screen is shown.
    private static String result = "", resultData = "", webValue = "";
    /**
     * Set at the end of onCreate, so the newest start screen is the one refreshed; onDestroy
     * clears it only when it still points at itself.
     */
    private static VuiActivity shown;

    private TextView field, status;
    private VuiImeView ime;
    /**
     * Last editsVersion already applied; take() is called only when the version differs, so an
     * unchanged version costs one comparison per poll.
     */
    private int seenEdits;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable edits = new Runnable() {
        @Override public void run() {
            // The runnable reposts itself after every run, whether or not anything changed, until
            // onPause removes it.
            int version = VuiImeView.editsVersion();
            if (version != seenEdits) {
                seenEdits = version;
                for (String op : VuiImeView.take()) apply(op);
            }
            handler.postDelayed(this, EDITS_INTERVAL_MS);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);

        // The field only shows the text; the VuiImeView on top of it takes the keyboard.
        FrameLayout box = new FrameLayout(this);
        field = new TextView(this);
        field.setHint("Adres");
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        field.setSingleLine(true);
        field.setPadding(dp(8), dp(12), dp(8), dp(12));
        box.addView(field, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ime = new VuiImeView(this);
        ime.kind = VuiImeView.KIND_TEXT;
        ime.setContentDescription("Adres");
        // Every touch is consumed, and ACTION_UP becomes performClick, so taps and accessibility
        // clicks both end up in edit() through the click listener.
        ime.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP) v.performClick();
            return true;
        });
        ime.setOnClickListener(v -> edit());
        box.addView(ime, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(box, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button qr = new Button(this);
        qr.setText("QR ile giriş");
        qr.setOnClickListener(v -> startActivity(new Intent(this, VuiQrActivity.class)));
        root.addView(qr, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button open = new Button(this);
        open.setText("Aç");
        open.setOnClickListener(v -> open());
        root.addView(open, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        status = new TextView(this);
        status.setPadding(0, dp(12), 0, 0);
        root.addView(status, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        shown = this;
    }

    private void edit() {
        // Resetting composing first means a tap starts a new composition, so a later composing
        // update cannot replace text that was already committed.
        ime.resetComposing();
        ime.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // showSoftInput is skipped when the service is missing; the view still has focus.
        if (imm != null) imm.showSoftInput(ime, 0);
    }

    /** Applies one VuiImeView op to the field: t inserts, dN removes N code points, k66 opens. */
    private void apply(String op) {
        // An empty op is ignored; otherwise charAt(0) would throw.
        if (op.isEmpty()) return;
        String text = field.getText().toString();
        switch (op.charAt(0)) {
            case 't':
                field.setText(text + op.substring(1));
                break;
            case 'd':
                // The count is clamped to the field's code points, so deleting more than there is
                // empties the field instead of throwing: with "abc" and "d9", n is 3 and
                // offsetByCodePoints(3, -3) is 0, leaving "". Counting code points keeps a
                // surrogate pair such as an emoji whole.
                int n = Math.min(Integer.parseInt(op.substring(1)), text.codePointCount(0, text.length()));
                field.setText(text.substring(0, text.offsetByCodePoints(text.length(), -n)));
                break;
            // Any other k code, and any unknown first character, leaves the field unchanged.
            case 'k':
                // Tab (k61) has no other field to move to.
                if (op.equals("k66")) open();
                break;
        }
    }

    private void open() {
        // The raw field text is passed even when empty; the receiving screen decides what to do
        // with it.
        startActivity(new Intent(this, VuiWebActivity.class)
                .putExtra(VuiWebActivity.EXTRA_URL, field.getText().toString()));
    }

    private void showStatus() {
        // For result "qr.ok", data "login:abc" and web value "42", the line is "qr.ok: login:abc"
        // and then "Sayfa: 42" on a second line; data without a result is not shown, and an
        // all-empty state shows "Hazır".
        String line = result.isEmpty() ? "" : result + (resultData.isEmpty() ? "" : ": " + resultData);
        if (!webValue.isEmpty()) line += (line.isEmpty() ? "" : "\n") + "Sayfa: " + webValue;
        status.setText(line.isEmpty() ? "Hazır" : line);
    }

    /** QR ekranının sonucu; yeni bir giriş önceki girişten kalan sayfayı bırakır. */
    static void deliver(String result, String data) {
        // The parameter shadows the static field, hence the class-qualified name; null becomes ""
        // so showStatus can call isEmpty.
        VuiActivity.result = result != null ? result : "";
        resultData = data != null ? data : "";
        // The raw parameter is compared, so a null result never matches; only a successful QR
        // result drops a page VuiWebActivity is keeping.
        if ("qr.ok".equals(result)) VuiWebActivity.dropKept(true);
        if (shown != null) shown.showStatus();
    }

    /** Sayfadan izlenen son değer. */
    static void publishWebValue(String value) {
        webValue = value != null ? value : "";
        if (shown != null) shown.showStatus();
    }

    @Override protected void onResume() {
        super.onResume();
        // Redraws from the static fields, which other screens may have changed while this one was
        // hidden.
        showStatus();
        // Removing before posting keeps repeated resumes from starting a second polling chain.
        handler.removeCallbacks(edits);
        handler.post(edits);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(edits);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Compared first so that destroying an older instance does not unregister a newer one.
        if (shown == this) shown = null;
        super.onDestroy();
    }

    private int dp(int value) {
        // Rounds the density-scaled size to whole pixels; at density 2.0, dp(16) is 32.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
