/*
 * An autocomplete text field that shows a clear icon at its end edge while it has focus and text,
 * and empties itself when a touch is released over that icon. All three constructors run
 * setupListeners, which attaches a touch listener, a text watcher and a focus listener to the view
 * itself. The watcher and focus listener call updateClearIcon, which sets the shared hasText flag
 * and the drawable. The touch listener reads hasText and that drawable's width to decide whether a
 * tap hit the icon. In right-to-left layouts the icon sits in drawable slot 0 (left), otherwise in
 * slot 2 (right).
 */
package com.braterix.remote.airconditioner.mainapp.views.CustomEditText;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.RtlUtil;

public class CustomAutoCompleteClearEditText extends AppCompatAutoCompleteTextView {

    /**
     * Set only by updateClearIcon; while false, taps over the placeholder icon are ignored, and
     * the && short-circuit keeps the touch listener from reading a drawable slot that may still be
     * empty.
     */
    private boolean hasText = false;
    private Context context;

    /**
     * Self reference used by the anonymous listeners below to reach this view.
     */
    private CustomAutoCompleteClearEditText editText;

    public CustomAutoCompleteClearEditText(Context context) {
        super(context);
        setupListeners(context);
    }

    public CustomAutoCompleteClearEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupListeners(context);
    }

    public CustomAutoCompleteClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListeners(context);
    }

    private void setupListeners(Context context) {
        editText = this;
        this.context = context;

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Hit test: in RTL a tap counts if x ≤ icon width (icon 48 px wide, tap at
                    // x=30 hits); in LTR it counts if x ≥ view width − icon width (width 600, icon
                    // 48, so x ≥ 552).
                    if (RtlUtil.isRtl(context)) {
                        if (hasText && (event.getX()
                                <= editText.getCompoundDrawables()[0]
                                .getBounds().width())) {

                            // Clearing fires onTextChanged with length 0, which swaps in the empty
                            // icon and resets hasText; returning true consumes the touch so normal
                            // text-view handling does not also run.
                            editText.setText("");
                            return true;
                        }

                    } else if (hasText && event.getX()
                            >= editText.getWidth() - editText.getCompoundDrawables()[2].getBounds()
                            .width()) {

                        editText.setText("");
                        return true;
                    }
                }
                // Touches outside the icon fall through to the normal text-view handling, such as
                // cursor placement.
                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The new text length decides the icon on every edit, including the clear above.
                updateClearIcon(s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    updateClearIcon(editText.length());
                } else {
                    // Losing focus hides the clear icon and resets hasText even when text remains,
                    // so the field can only be cleared while focused.
                    updateClearIcon(0);
                }
            }
        });

    }

    /**
     * Any positive length shows the clear drawable; zero shows the placeholder drawable in the
     * same slot.
     */
    private void updateClearIcon(int stringLength) {
        if (stringLength > 0) {
            hasText = true;
            if (RtlUtil.isRtl(context)) {
                editText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.icn_edittext_cleartext_white, 0, 0,
                        0);
            } else {
                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.icn_edittext_cleartext_white, 0);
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
     * Calls the base click handling and always reports the click as handled.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
