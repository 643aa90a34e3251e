/*
 * Text view that can take its text as HTML from layout attributes: when the boolean at index 1 of
 * its styleable is true, the string at index 0 is parsed with Html.fromHtml and shown as styled
 * text.
 */
package com.braterix.remote.airconditioner.mainapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;

public class TextViewEx extends TextView {
    public TextViewEx(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewEx, 0, 0);
        try {
            boolean isHtml = a.getBoolean(1, false);
            if (isHtml) {
                String htmlStr = a.getString(0);
                if (htmlStr != null) {
                    // API 24 and later take a mode flag; legacy mode matches the single-argument
                    // form used on older versions.
                    if (Build.VERSION.SDK_INT >= 24) {
                        setText(Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        setText(Html.fromHtml(htmlStr));
                    }
                }
            }
        } catch (Exception ex) {
            // A failure while reading or parsing is only printed, and the view keeps the text the
            // base constructor set; the typed array is recycled in every case.
            ex.printStackTrace();
        } finally {
            a.recycle();
        }
    }
}
