/*
 * A password field whose end-edge icon switches between masked and plain display when a touch is
 * released over it. It starts masked, and the presence of a transformation method is the only
 * record of the mode: non-null means masked. setupListeners wires a touch listener, a text watcher
 * and a focus listener, all feeding updateIcon, which sets hasText and picks the drawable from the
 * current mode. The hit test and the RTL handling (slot 0 on the left, slot 2 on the right) match
 * the clear-text field in this package.
 */
package com.braterix.remote.airconditioner.mainapp.views.CustomEditText;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.RtlUtil;

public class CustomPasswordEditText extends AppCompatEditText {

    private boolean hasText = false;
    private Context context;
    private CustomPasswordEditText editText;

    public CustomPasswordEditText(Context context) {
        super(context);
        setupListeners(context);
    }

    public CustomPasswordEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupListeners(context);
    }

    public CustomPasswordEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListeners(context);
    }

    private void setupListeners(Context context) {
        editText = this;
        this.context = context;
        // Fields start masked; togglePasswordVisibility and updateIcon both treat a non-null
        // transformation method as masked.
        this.setTransformationMethod(new PasswordTransformationMethod());

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (RtlUtil.isRtl(context)) {
                        // RTL hit area runs from x=0 to the icon width; the LTR branch below uses
                        // view width minus icon width (width 600, icon 48, so x ≥ 552). The
                        // hasText check comes first, so an empty drawable slot is never read.
                        if (hasText && (event.getX()
                                <= editText.getCompoundDrawables()[0].getBounds().width())) {
                            // Toggle first, then redraw, because updateIcon chooses the drawable
                            // from the transformation method that is now in effect.
                            togglePasswordVisibility();
                            updateIcon(editText.length());
                            return true;
                        }
                    } else if (hasText && event.getX()
                            >= editText.getWidth() - editText.getCompoundDrawables()[2].getBounds().width()) {
                        togglePasswordVisibility();
                        updateIcon(editText.length());
                        return true;
                    }

                }
                // Touches outside the icon, or with no text, get the normal edit-text handling.
                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit re-picks the icon, so it appears with the first character and becomes
                // the placeholder when the field is emptied.
                updateIcon(s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    updateIcon(editText.length());
                } else {
                    // Unfocused fields show the placeholder and set hasText to false, so the
                    // toggle only works while focused.
                    updateIcon(0);
                }
            }
        });

    }

    /**
     * With text present, masked mode shows the hide_pw drawable and plain mode shows the show_pw
     * drawable; with no text, the placeholder is shown whatever the mode.
     */
    private void updateIcon(int stringLength) {
        if (stringLength > 0) {
            hasText = true;
            if (editText.getTransformationMethod() != null) {
                if (RtlUtil.isRtl(context)) {
                    editText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.icn_edittext_hide_pw_white, 0, 0, 0);
                } else {
                    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.icn_edittext_hide_pw_white, 0);
                }
            } else {
                if (RtlUtil.isRtl(context)) {
                    editText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.icn_edittext_show_pw_white, 0, 0,
                            0);
                } else {
                    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.icn_edittext_show_pw_white, 0);
                }
            }
        } else {
            hasText = false;
            if (RtlUtil.isRtl(context)) {
                editText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.icn_edittext_empty, 0, 0, 0);
            } else {
                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.icn_edittext_empty, 0);
            }
        }
    }

    /**
     * A null transformation method displays the raw characters; a fresh
     * PasswordTransformationMethod masks them again.
     */
    private void togglePasswordVisibility() {
        if (editText.getTransformationMethod() != null) {
            editText.setTransformationMethod(null);
            return;
        }
        editText.setTransformationMethod(new PasswordTransformationMethod());
    }

    /**
     * Runs the base click handling and always returns true.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
