/*
 * Shows a form text field that starts as a hint label with keyboard and voice buttons, and
 * switches to a real EditText once input begins. The keyboard comes from the hosting
 * WearActivityBase and is one of three kinds: the Android IME, a third-party keyboard app, or the
 * built-in keyboard. showEditText sets up the EditText for whichever kind is active, and
 * startKeyboardInput then opens it. The stored input type, action and choices reach the built-in
 * keyboard when the field gains focus, and the third-party keyboard when it is set up or tapped,
 * so setters should run before input starts. With the built-in keyboard, an empty field that loses
 * focus or whose keyboard closes goes back to the hint-and-buttons view.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;

import java.util.List;

public class FormEditText  extends FormView implements AmbientView {
    private EditText editText;
    private TextView textView;
    private InputOptionsPanel inputOptionsPanel;

    /**
     * Default of 1 is sent to the keyboard as is; in setInputType, only 5 and 6 also change the
     * EditText's own input type.
     */
    private int inputType = 1;
    private int keyboardAction = 0;
    private Runnable keyboardActionRunnable;
    private TextWatcher watcher;
    private List<String> choices;
    /**
     * Set by the long-click listener so that the next focus gain opens the keyboard's edit menu
     * instead of the keyboard, then cleared.
     */
    private boolean wasLongPressed;

    public FormEditText(Context context) {
        super(context);
        init();
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating with a null parent drops the root's XML layout params, so addView supplies
        // full width and wrap-content height explicitly.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.form_edittext, null);
        addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        editText = (EditText)findViewById(R.id.wearEditText);
        textView = (TextView)findViewById(R.id.wearEditTextView);
        inputOptionsPanel = (InputOptionsPanel)findViewById(R.id.wearEditTextPanel);

        // Only the voice button registers this watcher, so text delivered by voice input triggers
        // the switch to the edit view that would otherwise stay hidden.
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showEditText();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startKeyboardInput();
            }
        });

        inputOptionsPanel.setOnKeyboardClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startKeyboardInput();
            }
        });

        inputOptionsPanel.setOnVoiceClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watcher is attached before the voice activity starts, so the text it returns
                // fires onTextChanged.
                editText.addTextChangedListener(watcher);
                getKeyboard().setChoices(choices);
                getKeyboard().startMultiInputActivity(editText);
            }
        });
    }

    /**
     * The view must be hosted in a WearActivityBase; the cast throws ClassCastException otherwise.
     */
    private Keyboard getKeyboard() {
        return ((WearActivityBase)getContext()).getKeyboard();
    }

    /**
     * Reverse of showEditText; used with the built-in keyboard when the field is left empty.
     */
    private void showInputOptions() {
        textView.setVisibility(View.VISIBLE);
        inputOptionsPanel.setVisibility(View.VISIBLE);
        editText.setVisibility(View.GONE);
    }

    private void showEditText() {
        textView.setVisibility(View.GONE);
        inputOptionsPanel.setVisibility(View.GONE);
        editText.setVisibility(View.VISIBLE);

        // Each call schedules removal of the voice watcher 200 ms later, so text changes after
        // that no longer re-run showEditText; new Handler() binds to the calling thread's looper,
        // here the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.removeTextChangedListener(watcher);
            }
        }, 200);

        if (getKeyboard().useAndroidIME()) {
            // the normal Android IME needs no extra setup here
        } else if (getKeyboard().useThirdPartyKeyboardApp()) {
            // use external keyboard app
            editText.setFocusable(false);

            // Settings are pushed now and again on every click, so values changed through
            // setAction or setInputType in between still apply.
            getKeyboard().setInputType(inputType);
            getKeyboard().setAction(keyboardAction, keyboardActionRunnable);

            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getKeyboard().setInputType(inputType);
                    getKeyboard().setAction(keyboardAction, keyboardActionRunnable);
                    getKeyboard().setVisible(true, editText);
                }
            });
        } else {
            // use the built-in keyboard
            editText.setFocusable(false);

            // One-shot: the first touch makes the field focusable and removes this listener, and
            // returning false lets that touch continue so the EditText takes focus and the focus
            // listener below runs.
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.setOnTouchListener(null);
                    return false;
                }
            });

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        getKeyboard().setInputType(inputType);
                        getKeyboard().setAction(keyboardAction, keyboardActionRunnable);
                        getKeyboard().setChoices(choices);

                        // Replaces any earlier listener on the shared keyboard; closing it with no
                        // text returns this field to the hint view.
                        getKeyboard().setOnKeyboardVisibiltyChangedListener(new Keyboard.OnKeyboardVisibilityChangedListener() {
                            @Override
                            public void onVisibilityChanged(boolean visible) {
                                if (!visible && editText.getText().length() == 0) {
                                    showInputOptions();
                                }
                            }
                        });

                        // A long press that gave focus opens the edit menu instead, and the flag
                        // is reset so the next focus opens the keyboard normally.
                        if (wasLongPressed) {
                            getKeyboard().mayShowEditMenu();
                            wasLongPressed = false;
                        } else {
                            getKeyboard().setVisible(true, editText);
                        }
                    } else if (editText.getText().length() == 0){
                        showInputOptions();
                    }
                }
            });

            editText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long click, so the EditText's own long-press
                    // handling does not run.
                    wasLongPressed = true;
                    return true;
                }
            });
        }
    }

    /**
     * showEditText runs first so the mode-specific listeners exist before focus is requested.
     */
    private void startKeyboardInput() {
        showEditText();

        if (getKeyboard().useAndroidIME()) {
            editText.requestFocus();
            getKeyboard().setVisible(true, editText);
        } else if (getKeyboard().useThirdPartyKeyboardApp()) {
            getKeyboard().setVisible(true, editText);
        } else {
            // Does directly what the one-shot touch listener would do, so requestFocus fires the
            // focus listener, which shows the built-in keyboard.
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setOnTouchListener(null);
            editText.requestFocus();
        }
    }

    /**
     * Passed to the keyboard on a voice click and when the built-in keyboard's field gains focus.
     */
    public void setChoices(List<String> choices) {
        this.choices = choices;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;

        // 5 makes the field a masked password field and 6 a visible password field; any other
        // value leaves the EditText's type unchanged.
        if (this.inputType == 5) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (this.inputType == 6) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }

    /**
     * Kept until the keyboard is set up, when it is forwarded with the runnable.
     */
    public void setAction(int action, Runnable runnable) {
        this.keyboardAction = action;
        this.keyboardActionRunnable = runnable;
    }

    @Override
    public void show() {
        super.show();
    }

    public void setButtonColor(int color) {
        inputOptionsPanel.setButtonColor(color);
    }

    @Override
    public void click() {
        // Programmatic activation: with the built-in keyboard, the requested focus fires the focus
        // listener, which shows the keyboard.
        showEditText();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    @Override
    public String getActionText() {
        // Gives the hint while the field is empty and null once it has text; for example, hint
        // "Name" with no text returns "Name".
        return (editText.getText().length() == 0) ? editText.getHint().toString() : null;
    }

    public void selectAll() {
        editText.selectAll();
    }

    public void setText(String text) {
        // Only non-empty text switches to the edit view; null or "" leaves the current view as it
        // is.
        if (text != null && text.length() > 0) {
            showEditText();
        }
        editText.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setHint(String hintText) {
        // The hint goes to both the EditText and the label, so both views show the same prompt.
        editText.setHint(hintText);
        textView.setText(hintText);
    }

    public void setHint(int hintId) {
        editText.setHint(hintId);
        textView.setText(hintId);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Ambient mode swaps only the text colour here and lets the panel hide its buttons.
        editText.setTextColor(getResources().getColor(R.color.text_ambient));
        inputOptionsPanel.onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient() {
        editText.setTextColor(getResources().getColor(R.color.text_dark));
        inputOptionsPanel.onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        inputOptionsPanel.onUpdateAmbient();
    }
}
