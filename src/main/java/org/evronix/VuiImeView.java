/*
 * Turns soft-keyboard input into a queue of string edit ops: "t" plus text inserts, "d" plus a
 * count deletes that many code points, and "k66" or "k61" stand for Enter or Tab. The input
 * connection from onCreateInputConnection turns commit, composing, delete, key and editor-action
 * calls into ops through push, which queues them under lock and bumps a version counter; take
 * drains the queue. The composing word is remembered so each update can delete it before inserting
 * its replacement.
 */
package org.evronix;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

public final class VuiImeView extends View {

    /**
     * Each kind maps to an InputType in onCreateInputConnection; any other value gets plain text.
     */
    public static final int KIND_TEXT = 0, KIND_PASSWORD = 1, KIND_MULTILINE = 2,
            KIND_NUMBER = 3, KIND_EMAIL = 4;

    private static final Object lock = new Object();
    private static final List<String> pending = new ArrayList<>();
    /** The text pushed since the connection opened, for turning UTF-16 delete counts into code points. */
    private static final StringBuilder typed = new StringBuilder();

    /**
     * Read only when a connection is created, so a change applies to the next connection, not the
     * open one.
     */
    int kind = KIND_TEXT;
    /**
     * Bumped on every push under lock, but volatile so editsVersion can read it without taking the
     * lock.
     */
    private volatile static int seq;
    /**
     * The composing text as already pushed; replaceComposing deletes its code points before
     * inserting new text.
     */
    private String composing = "";

    public VuiImeView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    static void push(String op) {
        synchronized (lock) {
            pending.add(op);
            seq++;
            // typed follows the field: t ops add their text, d ops remove that many code points.
            if (op.charAt(0) == 't') {
                typed.append(op, 1, op.length());
            } else if (op.charAt(0) == 'd') {
                // Clamped to the code points in typed so the offset cannot go before the start;
                // e.g. typed "ab😀" (four UTF-16 units) and "d2" step back from 4 to 2, then to 1,
                // leaving "a".
                int n = Math.min(Integer.parseInt(op.substring(1)), len(typed));
                typed.setLength(typed.offsetByCodePoints(typed.length(), -n));
            }
        }
    }

    /**
     * Lets a reader see that new ops exist by comparing versions without draining the queue.
     */
    static int editsVersion() {
        return seq;
    }

    /**
     * Copy and clear happen under one lock, so no op is returned twice or lost between them.
     */
    static String[] take() {
        synchronized (lock) {
            String[] ops = pending.toArray(new String[0]);
            pending.clear();
            return ops;
        }
    }

    void resetComposing() {
        composing = "";
    }

    private static int len(CharSequence s) {
        return s == null ? 0 : Character.codePointCount(s, 0, s.length());
    }

    /**
     * Deletes the composing text, then inserts its replacement; e.g. composing "helo" and new text
     * "hello" push "d4" then "thello". Null or empty text only deletes.
     */
    private void replaceComposing(CharSequence text) {
        int n = len(composing);
        if (n > 0) push("d" + n);
        if (text != null && text.length() > 0) push("t" + text);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        switch (kind) {
            case KIND_PASSWORD:
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case KIND_MULTILINE:
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case KIND_NUMBER:
                outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case KIND_EMAIL:
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            default:
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        }
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | (kind == KIND_MULTILINE ? EditorInfo.IME_ACTION_NONE
                : EditorInfo.IME_ACTION_DONE);
        // A new connection starts from an empty field, so old composing text or typed history
        // cannot shape its deletes.
        composing = "";
        typed.setLength(0);

        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                replaceComposing(text);
                composing = "";
                return true;
            }

            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {
                replaceComposing(text);
                composing = text != null ? text.toString() : "";
                return true;
            }

            @Override
            public boolean finishComposingText() {
                composing = "";
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (!composing.isEmpty()) {
                    // Trim the word being composed instead of deleting committed text.
                    int newLen = Math.max(0, composing.length() - beforeLength);
                    // E.g. composing "hello" and beforeLength 2 give newLen 3, pushing "d5" then
                    // "thel".
                    replaceComposing(composing.substring(0, newLen));
                    composing = composing.substring(0, newLen);
                } else if (beforeLength > 0) {
                    // beforeLength counts UTF-16 units and d ops code points: the units typed here
                    // are counted as code points, any before them one each.
                    int k = Math.min(beforeLength, typed.length());
                    // E.g. typed "a😀" (three units) and beforeLength 5: k is 3, those units hold 2
                    // code points, and 2 more units lie before them, so "d4" is pushed.
                    push("d" + (len(typed.subSequence(typed.length() - k, typed.length())) + beforeLength - k));
                }
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                int kc = event.getKeyCode();
                if (kc == KeyEvent.KEYCODE_DEL) {
                    // Goes through deleteSurroundingText so the composing string shrinks along
                    // with the deleted character, which may be a surrogate pair of two UTF-16 units.
                    if (!composing.isEmpty()) deleteSurroundingText(
                            Character.charCount(composing.codePointBefore(composing.length())), 0);
                    else push("d1");
                } else if (kc == KeyEvent.KEYCODE_ENTER
                        || kc == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    composing = "";
                    // 66 and 61 are the values of KeyEvent.KEYCODE_ENTER and KEYCODE_TAB; Numpad
                    // Enter is sent as plain Enter.
                    push("k66");
                } else if (kc == KeyEvent.KEYCODE_TAB) {
                    composing = "";
                    push("k61");
                } else {
                    int uc = event.getUnicodeChar();
                    // Keys without a Unicode character, where getUnicodeChar returns 0, push
                    // nothing; a typed character ends composing.
                    if (uc != 0) {
                        composing = "";
                        // toChars gives a surrogate pair for a character above U+FFFF, so the op
                        // holds the whole character.
                        push("t" + new String(Character.toChars(uc)));
                    }
                }
                return true;
            }

            @Override
            public boolean performEditorAction(int action) {
                composing = "";
                push("k66");
                return true;
            }
        };
    }
}
