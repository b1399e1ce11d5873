/*
 * Routes typing into a target EditText in one of three ways. It may show the Android input method,
 * start a keyboard app whose result comes back through onActivityResult, or build and show its own
 * keys. The built-in path rebuilds the rows on each show. Each key press edits the field at the
 * selection and then calls updateKeys, which recases the letters and refreshes the predictions
 * from the text before the cursor. Voice and choice input go through startMultiInputActivity and
 * also end in onActivityResult, so the host activity must forward its results here. The host must
 * also call onActivityDestroy when the activity is destroyed.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.KeyboardChoicesActivity;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.util.List;
import java.util.Locale;

/**
 * The on-screen keyboard at the bottom of every watch screen. It types into one EditText at a
 * time. The "keyboard_language" preference picks a built-in layout, the Android input method
 * ("ime") or a keyboard app ("app": an app that answers a text/plain GET_CONTENT request).
 * Input types: 1 text (capital letter at the start of a sentence), 4 search, 5 password, 6
 * visible password (no capitals and no predictions for either password type). The action key
 * hides the keyboard and runs the action's Runnable.
 */
public class Keyboard extends LinearLayout implements AmbientView {
    public static final String[] KEYBOARDS = {"en", "de", "fr", "es", "ime", "app"};

    /**
     * Each entry holds a language code at index 0, then that layout's letter rows from top to
     * bottom. getLayout and getSystemKeyboard compare against index 0, and buildKeys skips it.
     */
    private static final String[][] LAYOUTS = {
            {"en", "qwertyuiop", "asdfghjkl", "zxcvbnm"},
            {"de", "qwertzuiopü", "asdfghjklöä", "yxcvbnmß"},
            {"fr", "azertyuiop", "qsdfghjklm", "wxcvbn'"},
            {"es", "qwertyuiop", "asdfghjklñ", "zxcvbnm"},
    };
    private static final String DIGITS = "1234567890";
    private static final int MAX_PREDICTIONS = 3;

    // Request codes kept clear of those the library's screens use.
    private static final int REQUEST_MULTI_INPUT = 31701;
    private static final int REQUEST_KEYBOARD_APP = 31702;

    private LinearLayout predictionsView;
    private LinearLayout keysView;

    private EditText target;
    private EditText multiInputTarget;
    /**
     * Tracks whether a keyboard was requested for any of the three paths. It can be true while
     * this view stays GONE, for example while the input method or a keyboard app is showing.
     */
    private boolean shown;
    /**
     * Shift is one-shot: typing any key clears it.
     */
    private boolean shift;
    /**
     * When true, picking a prediction hides the keyboard; otherwise the keyboard stays open and
     * refreshes.
     */
    private boolean autoCollapseOnType = true;
    /**
     * The default, 1, is plain text with capitals at the start of a sentence.
     */
    private int inputType = 1;
    /**
     * Defaults to 0, which gives the action key the check-mark label rather than the arrow.
     */
    private int action;
    private Runnable actionRunnable;
    /**
     * The same list feeds both the inline predictions and the picker opened by
     * startMultiInputActivity.
     */
    private List<String> choices;
    private OnKeyboardVisibilityChangedListener visibilityListener;

    public Keyboard(Context context) {
        super(context);
        init();
    }

    public Keyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF263238);
        // Being clickable, the keyboard takes touches that land between its keys, so they do not
        // reach the views underneath.
        setClickable(true);
        predictionsView = new LinearLayout(getContext());
        addView(predictionsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        keysView = new LinearLayout(getContext());
        keysView.setOrientation(VERTICAL);
        addView(keysView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starts hidden; only setVisible on the built-in path makes it visible.
        setVisibility(GONE);
    }

    public static String getKeyboardName(Context context, String keyboard) {
        if ("ime".equals(keyboard)) {
            return context.getString(R.string.keyboard_android_ime);
        } else if ("app".equals(keyboard)) {
            return context.getString(R.string.keyboard_app);
        }
        // Any other code is treated as a language: its name is given in that language with the
        // first letter upper-cased. For example, "fr" yields "Français".
        Locale locale = new Locale(keyboard);
        String name = locale.getDisplayLanguage(locale);
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /**
     * The built-in layout for the device's language, English if there is none.
     */
    public static String getSystemKeyboard() {
        // For example, a device set to "de" gets "de", and one set to "ja" falls back to "en".
        String language = Locale.getDefault().getLanguage();
        for (String[] layout : LAYOUTS) {
            if (layout[0].equals(language)) {
                return language;
            }
        }
        return "en";
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public String getLanguage() {
        return getPrefs().getString("keyboard_language", getSystemKeyboard());
    }

    public boolean useAndroidIME() {
        return "ime".equals(getLanguage());
    }

    public boolean useThirdPartyKeyboardApp() {
        // If no app answers the request, this returns false and setVisible falls back to the
        // built-in keys even though "app" is chosen.
        return "app".equals(getLanguage())
                && keyboardAppIntent().resolveActivity(getContext().getPackageManager()) != null;
    }

    private Intent keyboardAppIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("text/plain");
    }

    public void setAutoCollapseOnType(boolean autoCollapseOnType) {
        this.autoCollapseOnType = autoCollapseOnType;
    }

    /**
     * Scrolling the content view hides the keyboard.
     */
    public void registerContentView(View contentView) {
        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a drag hides the keyboard; a tap on the content leaves it open.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && shown) {
                    setVisible(false, null);
                }
                // Returning false lets the content view handle the same touch, so it still
                // scrolls.
                return false;
            }
        });
    }

    public void setOnKeyboardVisibiltyChangedListener(OnKeyboardVisibilityChangedListener listener) {
        visibilityListener = listener;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /**
     * action is an EditorInfo.IME_ACTION_* value; it names the action key.
     */
    public void setAction(int action, Runnable runnable) {
        this.action = action;
        this.actionRunnable = runnable;
    }

    public void setChoices(List<String> choices) {
        this.choices = choices;
    }

    /**
     * Shows the keyboard for the field (false hides it; the field is then not needed).
     */
    public void setVisible(boolean visible, EditText editText) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            target = editText;
            // The three paths are tried in order: input method, keyboard app, built-in keys. The
            // target is stored first so that typing and results from the app land in this field.
            if (useAndroidIME()) {
                editText.requestFocus();
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            } else if (useThirdPartyKeyboardApp()) {
                // The field's current text goes to the app, which may hand edited text back.
                // onActivityResult then writes it into the target and marks the keyboard hidden.
                Intent intent = keyboardAppIntent().putExtra(Intent.EXTRA_TEXT, editText.getText().toString());
                ((Activity) getContext()).startActivityForResult(intent, REQUEST_KEYBOARD_APP);
            } else {
                // The keys are rebuilt each time so that changed preferences and the current
                // action label take effect. updateKeys then sets the letter case for where the
                // cursor is.
                buildKeys();
                updateKeys();
                setVisibility(VISIBLE);
            }
        } else {
            setVisibility(GONE);
            // Closes the input method too, in case the input-method path was used.
            if (target != null) {
                imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
            }
        }
        // The listener hears only real changes. Hiding an already hidden keyboard, as
        // registerContentView and onActivityDestroy may do, does not notify it again.
        if (shown != visible) {
            shown = visible;
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(visible);
            }
        }
    }

    /**
     * Voice input, or the choices to pick from if there are any; the result replaces the field's
     * text.
     */
    public void startMultiInputActivity(EditText editText) {
        // Kept apart from target, so voice or choice input can fill a field the keys are not
        // typing into.
        multiInputTarget = editText;
        Activity activity = (Activity) getContext();
        if (choices != null && !choices.isEmpty()) {
            KeyboardChoicesActivity.show(activity, REQUEST_MULTI_INPUT, choices);
        } else {
            activity.startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), REQUEST_MULTI_INPUT);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MULTI_INPUT && resultCode == Activity.RESULT_OK && data != null && multiInputTarget != null) {
            // A picked choice takes precedence. Without one, the first speech result is used. The
            // cursor is then placed after the new text.
            String text = data.getStringExtra(KeyboardChoicesActivity.EXTRA_RESULT);
            List<String> spoken = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (text == null && spoken != null && !spoken.isEmpty()) {
                text = spoken.get(0);
            }
            if (text != null) {
                multiInputTarget.setText(text);
                multiInputTarget.setSelection(text.length());
            }
        } else if (requestCode == REQUEST_KEYBOARD_APP) {
            // The app path always ends by marking the keyboard hidden, even if the app was
            // cancelled or returned no text.
            String text = data == null ? null : data.getStringExtra(Intent.EXTRA_TEXT);
            if (resultCode == Activity.RESULT_OK && text != null && target != null) {
                target.setText(text);
                target.setSelection(text.length());
            }
            setVisible(false, null);
        }
    }

    /**
     * After a long press on a field: select all, cut, copy and paste, as far as they apply.
     */
    public void mayShowEditMenu() {
        View focus = ((Activity) getContext()).getCurrentFocus();
        if (!(focus instanceof EditText)) {
            return;
        }
        final EditText editText = (EditText) focus;
        final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        boolean hasText = editText.getText().length() > 0;
        // The menu appears only when at least one entry applies. Select all, cut and copy need
        // text in the field, and paste needs a clip on the clipboard.
        boolean canPaste = clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0;
        if (!hasText && !canPaste) {
            return;
        }
        PopupMenu popup = new PopupMenu(getContext(), editText);
        if (hasText) {
            popup.getMenu().add(0, android.R.id.selectAll, 0, android.R.string.selectAll);
            popup.getMenu().add(0, android.R.id.cut, 0, android.R.string.cut);
            popup.getMenu().add(0, android.R.id.copy, 0, android.R.string.copy);
        }
        if (canPaste) {
            popup.getMenu().add(0, android.R.id.paste, 0, android.R.string.paste);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Editable text = editText.getText();
                int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
                int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
                // Without a selection, cut and copy act on the whole text. For example, "abc" with
                // the cursor at 1 copies "abc".
                if (start == end) {
                    start = 0;
                    end = text.length();
                }
                if (item.getItemId() == android.R.id.selectAll) {
                    editText.selectAll();
                } else if (item.getItemId() == android.R.id.paste) {
                    CharSequence paste = clipboard.getPrimaryClip().getItemAt(0).coerceToText(getContext());
                    // Paste replaces the selection, or inserts at the cursor when there is none.
                    // Negative selection values are clamped to 0.
                    text.replace(Math.max(0, editText.getSelectionStart()), Math.max(0, editText.getSelectionEnd()), paste);
                } else {
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, text.subSequence(start, end)));
                    if (item.getItemId() == android.R.id.cut) {
                        text.delete(start, end);
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    public void onActivityDestroy() {
        // Hides while the listener is still set, so it learns of the hide. The field references
        // are dropped afterwards.
        setVisible(false, null);
        visibilityListener = null;
        target = null;
        multiInputTarget = null;
    }

    private String[] getLayout() {
        for (String[] layout : LAYOUTS) {
            // "ime", "app" and codes without a layout fall back to the first entry, English.
            if (layout[0].equals(getLanguage())) {
                return layout;
            }
        }
        return LAYOUTS[0];
    }

    private void buildKeys() {
        keysView.removeAllViews();
        String[] layout = getLayout();
        // Row order matters to updateKeys, which recases only the children between the first row
        // (digits) and the last row (the control row).
        addRow(DIGITS);
        for (int i = 1; i < layout.length; i++) {
            addRow(layout[i]);
        }

        LinearLayout row = newRow();
        addKey(row, "\u21e7", 1.5f, new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
                shift = !shift;
                updateKeys();
            }
        });
        addKey(row, ",", 1, null);
        // The space key has no listener of its own, so it types its label, a space, like a letter
        // key.
        addKey(row, " ", 4, null);
        addKey(row, ".", 1, null);
        addKey(row, "\u232b", 1.5f, new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
                deleteBackwards();
            }
        });
        // The arrow label is used for GO and SEARCH actions; every other action gets the check
        // mark. The weights of this row add up to 10.5.
        addKey(row, action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_SEARCH ? "\u2192" : "\u2713", 1.5f, new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
                // The Runnable is read before hiding, so a visibility listener that calls
                // setAction during the hide does not change which Runnable runs.
                Runnable runnable = actionRunnable;
                setVisible(false, null);
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        float density = getResources().getDisplayMetrics().density;
        boolean smallKeys = getPrefs().getBoolean("keyboard_small_keys", false);
        // Key rows are 34 dp high, or 26 dp with the small-keys preference.
        keysView.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, (int) ((smallKeys ? 26 : 34) * density));
        return row;
    }

    private void addRow(String keys) {
        LinearLayout row = newRow();
        for (int i = 0; i < keys.length(); i++) {
            addKey(row, keys.substring(i, i + 1), 1, null);
        }
    }

    /**
     * A key without its own listener types its label.
     */
    private TextView addKey(ViewGroup row, final String label, float weight, OnClickListener listener) {
        final TextView key = new TextView(getContext());
        key.setText(label);
        key.setTextColor(Color.WHITE);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        key.setGravity(Gravity.CENTER);
        key.setOnClickListener(listener != null ? listener : new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
                // Reads the label at click time, not the label passed in, so the case that
                // updateKeys has set is what gets typed.
                type(key.getText().toString());
            }
        });
        row.addView(key, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
        return key;
    }

    private void feedback() {
        if (getPrefs().getBoolean("keyboard_touch_feedback", true)) {
            VibrationAndSound.playTouchFeedback(getContext());
        }
    }

    private void type(String text) {
        if (target == null) {
            return;
        }
        Editable editable = target.getText();
        // A selection start may come after its end, hence min and max. Both are clamped to 0
        // because a field without a selection reports negative positions. For example, with
        // "hello" selected from 1 to 3, typing "a" gives "hallo".
        int start = Math.max(0, Math.min(target.getSelectionStart(), target.getSelectionEnd()));
        int end = Math.max(0, Math.max(target.getSelectionStart(), target.getSelectionEnd()));
        editable.replace(start, end, text);
        shift = false;
        updateKeys();
    }

    private void deleteBackwards() {
        if (target == null) {
            return;
        }
        Editable editable = target.getText();
        int start = Math.max(0, Math.min(target.getSelectionStart(), target.getSelectionEnd()));
        int end = Math.max(0, Math.max(target.getSelectionStart(), target.getSelectionEnd()));
        // With no selection, the character before the cursor is removed, for example cursor 4
        // deletes 3 to 4. At position 0 the range is empty and nothing changes.
        if (start == end && start > 0) {
            start--;
        }
        editable.delete(start, end);
        updateKeys();
    }

    private String textBeforeCursor() {
        int cursor = Math.max(0, target.getSelectionStart());
        // The cursor is capped at the text length before cutting, so a stale selection cannot run
        // past the end.
        return target.getText().toString().substring(0, Math.min(cursor, target.getText().length()));
    }

    /**
     * Sets the letters' case and offers the choices that complete the word being typed.
     */
    private void updateKeys() {
        if (target == null) {
            return;
        }
        String before = textBeforeCursor();
        String trimmed = before.trim();
        // A sentence starts in an empty field, after ".", "!" or "?", or at the start of a new
        // line.
        boolean sentenceStart = trimmed.isEmpty() || trimmed.endsWith(".") || trimmed.endsWith("!")
                || trimmed.endsWith("?") || before.endsWith("\n");
        // Shift always forces capitals. Automatic capitals apply only to type 1, and only once a
        // space follows the end of the sentence. For example, "Hi. " gives upper case, but "Hi."
        // stays lower.
        boolean upper = shift || (inputType == 1 && sentenceStart && (before.isEmpty() || Character.isWhitespace(before.charAt(before.length() - 1))));
        for (int r = 1; r < keysView.getChildCount() - 1; r++) {
            ViewGroup row = (ViewGroup) keysView.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) {
                TextView key = (TextView) row.getChildAt(k);
                char label = key.getText().charAt(0);
                key.setText(String.valueOf(upper ? Character.toUpperCase(label) : Character.toLowerCase(label)));
            }
        }
        updatePredictions(before);
    }

    private void updatePredictions(String before) {
        predictionsView.removeAllViews();
        boolean password = inputType == 5 || inputType == 6;
        if (choices != null && !password && getPrefs().getBoolean("keyboard_predictions", true)) {
            // The word is everything after the last space, or the whole text if there is no space.
            // For example, "see wor" gives "wor", and an empty word matches every choice.
            final String word = before.substring(before.lastIndexOf(' ') + 1);
            for (final String choice : choices) {
                if (predictionsView.getChildCount() < MAX_PREDICTIONS
                        && choice.toLowerCase().startsWith(word.toLowerCase()) && !choice.equals(word)) {
                    addKey(predictionsView, choice, 1, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            feedback();
                            int cursor = Math.max(0, target.getSelectionStart());
                            // Replaces the typed word with the choice and a space. For example,
                            // with the cursor at 7 and "wor" typed, characters 4 to 7 become
                            // "World ".
                            target.getText().replace(cursor - word.length(), cursor, choice + " ");
                            if (autoCollapseOnType) {
                                setVisible(false, null);
                            } else {
                                updateKeys();
                            }
                        }
                    }).setLayoutParams(new LayoutParams(0, (int) (30 * getResources().getDisplayMetrics().density), 1));
                }
            }
        }
        // The prediction strip takes no space when nothing is offered, including for password
        // types.
        predictionsView.setVisibility(predictionsView.getChildCount() > 0 ? VISIBLE : GONE);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Nothing can be typed in ambient mode.
        if (shown) {
            setVisible(false, null);
        }
    }

    @Override
    public void onExitAmbient() {
    }

    @Override
    public void onUpdateAmbient() {
    }

    /**
     * Called from setVisible only when the requested visibility actually flips.
     */
    public interface OnKeyboardVisibilityChangedListener {
        void onVisibilityChanged(boolean visible);
    }
}
