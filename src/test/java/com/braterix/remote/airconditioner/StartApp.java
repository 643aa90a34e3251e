package com.braterix.remote.airconditioner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.UnitServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn -q test -Dtest=StartApp): the cloud API stand-in runs (TestApp starts it), so does
 * a new unit's stand-in that the unit settings point at, the manifest's launcher activity is
 * launched, and the texts it shows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        UnitServer unit = new UnitServer("UNIT-000100", "A0:20:A6:00:01:00", null, TestApp.server());
        unit.addNetwork("HomeNet", "WPA2PSK", 70, "home-secret");
        System.setProperty("acmeair.unitHost", "127.0.0.1");
        System.setProperty("acmeair.unitPort", String.valueOf(unit.port()));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the package declares no launcher activity, the list is
        // empty and this throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Idling the main looper runs the tasks posted during start-up, so text set after resume
        // is in place before printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Cloud API stand-in: " + TestApp.server().baseUrl());
        System.out.println("Unit stand-in: 127.0.0.1:" + unit.port());
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with everything under it, so text inside
        // hidden containers never prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out; a button, which is a TextView, prints under its own class
        // name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first, visiting children in index order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
