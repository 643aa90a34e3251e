/*
 * Gives FragmentActivity screens the same locale and layout-direction handling as
 * BaseAppCompatActivity. The base context is wrapped with the app locale and stored on the
 * application. Each onStart then sets the window to right-to-left or left-to-right from that
 * locale on API 17 and later.
 */
package com.braterix.remote.airconditioner.baseactivity;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.util.RtlUtil;

public class BaseFragmentActivity extends FragmentActivity {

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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(toDir);
        }
    }
}
