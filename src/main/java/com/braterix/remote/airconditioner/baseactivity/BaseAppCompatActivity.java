/*
 * Base activity that applies the app locale and the matching text direction, and styles the
 * support action bar. attachBaseContext wraps the incoming context with the locale and stores it
 * on the application before the activity attaches it. onStart then works out right-to-left from a
 * locale-wrapped context and sets the window's layout direction. Subclasses call
 * setV2ActionBarStyle to colour and size the title, and setV2ActionBarOptionMenuTextColor to tint
 * option-menu views.
 */
package com.braterix.remote.airconditioner.baseactivity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.RtlUtil;

public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        Context context = AmbiApplication.getInstance().wrapWithLocale(base);
        AmbiApplication.getInstance().setBaseContext(context);
        super.attachBaseContext(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Context context = AmbiApplication.getInstance().wrapWithLocale(this);

        boolean isRTL = RtlUtil.isRtl(context);
        int toDir = isRTL ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;

        // Layout direction setters exist only from API 17, so older devices keep their default
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(toDir);
        }
    }

    protected void setV2ActionBarStyle(String title) {
        setV2ActionBarStyle(title, R.color.white, R.color.ambi_light_font, 1.0f);
    }

    protected void setV2ActionBarStyle(String title, int bgColorResId, int fontColorResId, float fontProportion) {
        if (getSupportActionBar() != null) {
            Spannable text = new SpannableString(title);
            // An empty title gets no spans. The title text, the bar colour and the zero elevation
            // are still applied.
            if (!title.isEmpty()) {
                text.setSpan(new ForegroundColorSpan(getResources().getColor(fontColorResId)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // A proportion of exactly 1.0 skips the RelativeSizeSpan. For example, 1.2f draws
                // the title at 120% of normal size.
                if (fontProportion != 1.0f) {
                    text.setSpan(new RelativeSizeSpan(fontProportion), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            getSupportActionBar().setTitle(text);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(bgColorResId)));
            getSupportActionBar().setElevation(0);
        }
        // Runs even when there is no action bar, and asks for the options menu to be rebuilt.
        invalidateOptionsMenu();
    }

    protected void setV2ActionBarOptionMenuTextColor(View menu) {
        setV2ActionBarOptionMenuTextColor(menu, R.color.ambi_light_font);
    }

    protected void setV2ActionBarOptionMenuTextColor(View menu, int fontColorResId) {
        if (menu != null && menu instanceof TextView) {
            ((TextView) menu).setTextColor(getResources().getColor(fontColorResId));
        }
    }

    public void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    public void showActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }
}
