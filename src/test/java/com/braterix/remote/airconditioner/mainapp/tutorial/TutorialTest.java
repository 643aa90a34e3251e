/*
 * Drives the app's tutorials through Robolectric: a fresh dashboard opens before each test and its
 * lifecycle is torn down after. Dashboard tests tap the bottom navigation, read the latest dialog
 * through ShadowDialog and check where the ShowcaseView overlay points. Mode and location tests
 * capture the intents the screens start, build the next activity from each by hand, and check the
 * requests the test server records from a mark taken before the action. Tests that need the mode
 * picker or the settings first clear the dashboard tutorial with resetTutorial, or dismiss it, so
 * that nav taps reach the picker.
 */
package com.braterix.remote.airconditioner.mainapp.tutorial;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.geolocation.GeolocationActivityTest;
import com.braterix.remote.airconditioner.mainapp.settings.DeviceSettingsActivity;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.relocation.LocationControllerTest;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorials, from the launcher: log in (a first run marks every dashboard tutorial due), then
 * the dashboard's own tutorial, a mode's tutorial, and the location-permission tutorial of the
 * unit's location setup.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Both location permissions, in the order that answer() reports results for them;
     * grantPermissions gets the same array so the app's own permission check agrees with the
     * reported result.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Owns the dashboard's lifecycle; close() pauses, stops and destroys it, and one test pauses
     * and resumes it around a tutorial screen.
     */
    private ActivityController<DeviceActivity> controller;
    /**
     * Reassigned after a recreate, since the old instance no longer shows the dialog.
     */
    private DeviceActivity activity;
    private AmbiApplication app;
    /**
     * Bottom navigation; the tests use child 2 for the picker that leads to the device settings,
     * child 3 for the mode picker, and children 0 to 3 as the targets of the four tutorial steps.
     */
    private ViewGroup nav;

    @Before
    public void openDashboard() {
        // Each test starts from its own freshly opened dashboard.
        controller = TestApp.openDashboard();
        activity = controller.get();
        app = AmbiApplication.getInstance();
        nav = activity.findViewById(R.id.new_device_bottom_navigation);
    }

    @After
    public void close() {
        // Lifecycle calls go in Android's order, pause before stop before destroy.
        controller.pause().stop().destroy();
    }

    private String title(Dialog dialog) {
        // Fails with a NullPointerException if the latest dialog is not the dashboard tutorial,
        // since that title view is then missing.
        return ((TextView) dialog.findViewById(R.id.dashboard_tutorial_title)).getText().toString();
    }

    /**
     * Depth-first search that returns the first ShowcaseView in pre-order, or null when the tree
     * has none.
     */
    private static ShowcaseView showcase(View view) {
        if (view instanceof ShowcaseView) {
            return (ShowcaseView) view;
        }
        // The instanceof test sits in the loop condition, so a plain View ends the loop at once
        // and the method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ShowcaseView found = showcase(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void firstNavTapShowsTheDashboardTutorialOverEachButton() {
        // On the first tap the tutorial dialog shows in place of the button's own action.
        nav.getChildAt(2).performClick();
        // The condition never holds, so this is a fixed 300 ms wait for the dialog to appear.
        TestApp.idleUntil(() -> false, 300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The order of these titles is the order of the nav buttons 0 to 3 that each step
        // highlights.
        int[] titles = {R.string.DashboardTutorial_AnalyticsTitle, R.string.DashboardTutorial_AirFlowTitle, R.string.DashboardTutorial_DeviceManagerTitle, R.string.DashboardTutorial_ModesTitle};
        for (int step = 0; step < 4; step++) {
            assertEquals(activity.getString(titles[step]), title(dialog));
            View button = nav.getChildAt(step);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // Without a laid-out button both the expected centre and the width would be 0, and the
            // check below could pass by chance.
            assertTrue(button.getWidth() > 0);
            ShowcaseView showcase = showcase(activity.getWindow().getDecorView());
            // The showcase must move to the button's horizontal centre in window coordinates: a
            // button at x 270 with width 180 gives 270 + 90 = 360, using integer division.
            assertTrue(TestApp.idleUntil(() -> showcase.getShowcaseX() == at[0] + button.getWidth() / 2, 2000));
            // The fourth click ends the tutorial, which is why the dialog is closed after the
            // loop.
            dialog.findViewById(R.id.dashboard_tutorial_next_button).performClick();
        }
        assertFalse(dialog.isShowing());
        // The overlay is looked up again from the decor view and must stop showing once the last
        // step is passed.
        assertTrue(TestApp.idleUntil(() -> !showcase(activity.getWindow().getDecorView()).isShowing(), 2000));
    }

    @Test
    public void theDashboardTutorialKeepsItsStepThroughARotation() {
        nav.getChildAt(2).performClick();
        TestApp.idleUntil(() -> false, 300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Two clicks move the tutorial from step 0 to step 2, the device manager step.
        dialog.findViewById(R.id.dashboard_tutorial_next_button).performClick();
        dialog.findViewById(R.id.dashboard_tutorial_next_button).performClick();
        // Recreate stands in for a rotation; the restored dialog must show step 2 again, not step
        // 0.
        activity = controller.recreate().get();
        TestApp.idleUntil(() -> false, 300);
        assertEquals(activity.getString(R.string.DashboardTutorial_DeviceManagerTitle), title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void theDashboardTutorialShowsOnceThenButtonsDoTheirJob() {
        nav.getChildAt(2).performClick();
        TestApp.idleUntil(() -> false, 300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back dismisses the tutorial; the dashboard must not show it on later taps.
        dialog.onBackPressed();
        assertTrue(TestApp.idleUntil(() -> !dialog.isShowing(), 1000));

        assertEquals(DeviceSettingsActivity.class.getName(), settingsIntent().getComponent().getClassName());
        // The same dialog object is still the latest, so tapping again opened no new tutorial.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /**
     * Opens the picker from nav button 2 and taps its middle-right option; returns the intent the
     * dashboard started, or null if it started nothing.
     */
    private Intent settingsIntent() {
        nav.getChildAt(2).performClick();
        TestApp.idleUntil(() -> false, 300);
        ((ViewGroup) activity.findViewById(R.id.mode_picker_container_middle_right)).getChildAt(1).performClick();
        TestApp.idleUntil(() -> false, 300);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the mode picker and chooses the temperature mode; returns the screen that starts, if any. */
    private Intent chooseTemperatureMode() {
        nav.getChildAt(3).performClick();
        TestApp.idleUntil(() -> false, 300);
        ((ViewGroup) activity.findViewById(R.id.mode_picker_container_right)).getChildAt(1).performClick();
        // Returns null when the app applies the mode at once instead of starting its tutorial.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aModeDueItsTutorialIsAppliedOnReturnFromIt() {
        // Clears the dashboard tutorial so the nav tap opens the mode picker.
        app.resetTutorial("SP_TUTORIAL_DASHBOARD_MAIN", 0);
        // Index into the recorded requests; later checks look only at requests made after it.
        int mark = TestApp.server().requests().size();
        Intent intent = chooseTemperatureMode();
        assertEquals(NewTutorialActivity.class.getName(), intent.getComponent().getClassName());
        // The dashboard is paused while the mode tutorial is in front, as it would be on a device.
        controller.pause();
        NewTutorialActivity tutorial = Robolectric.buildActivity(NewTutorialActivity.class, intent).setup().get();
        assertTrue(tutorial.getTitle().toString().startsWith(activity.getString(R.string.CommonString_Temperature)));
        TestApp.idleUntil(() -> false, 1000);
        // While the tutorial shows, no request carrying the temperature quantity may be sent yet.
        assertFalse(TestApp.server().requests().subList(mark, TestApp.server().requests().size()).toString().contains("quantity=Temperature"));

        tutorial.findViewById(R.id.new_tutorial_button).performClick();
        assertTrue(tutorial.isFinishing());
        // Resuming the dashboard after the tutorial finishes is what sends the mode change.
        controller.resume();
        assertTrue(TestApp.sent(mark, "PUT /AbsoluteApplianceControlTarget", "quantity=Temperature"));

        mark = TestApp.server().requests().size();
        // Once its tutorial has been seen, the same choice starts no screen and sends the PUT
        // straight away.
        assertNull(chooseTemperatureMode());
        assertTrue(TestApp.sent(mark, "PUT /AbsoluteApplianceControlTarget", "quantity=Temperature"));
    }

    /** Dashboard → device settings → the unit's location → the setup's first page; returns the tutorial it starts, if any. */
    private ActivityController<NewTutorialActivity> openLocationSetup() {
        // Clears the dashboard tutorial so settingsIntent reaches the picker instead of the
        // tutorial.
        app.resetTutorial("SP_TUTORIAL_DASHBOARD_MAIN", 0);
        Activity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, settingsIntent()).setup().get();
        ListView rows = settings.findViewById(R.id.main_list);
        // A ListView has no child rows until it is measured and laid out; 480 px wide and at most
        // 2000 px tall is enough for the rows used here.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 480, rows.getMeasuredHeight());
        // Row 0 is the header; the location row comes first after it.
        rows.getChildAt(1).findViewById(R.id.settings_item_layout).performClick();
        Activity setup = Robolectric.buildActivity(ConfigActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Fixed 500 ms wait for the setup screen to decide whether to start the permission
        // tutorial.
        TestApp.idleUntil(() -> false, 500);
        Intent intent = shadowOf(setup).getNextStartedActivity();
        // Null when the setup starts nothing, as when the permission is already granted.
        return intent == null ? null : Robolectric.buildActivity(NewTutorialActivity.class, intent).setup();
    }

    private void answer(NewTutorialActivity tutorial, int result) {
        // The permission request must use request code 99, the same code the result below is
        // reported with.
        assertEquals(99, shadowOf(tutorial).getLastRequestedPermission().requestCode);
        // Reports the same result for both permissions in LOCATION.
        tutorial.onRequestPermissionsResult(99, LOCATION, new int[]{result, result});
    }

    @Test
    public void locationTutorialAsksThePermissionThenRegistersAZoneTrackedWithoutIt() throws Exception {
        // "Track this phone" in the smart events while the permission is missing.
        int zone = GeolocationActivityTest.zone(GeolocationActivityTest.HOME, "another-phone", 300, true, "Gym");
        app.resetTutorial("SP_TUTORIAL_DASHBOARD_MAIN", 0);
        GeolocationActivityTest.open(activity);
        // Waits until an AlertDialog is the latest dialog and is showing, then accepts it.
        assertTrue(TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The zone must be stored before the location setup is opened.
        assertTrue(TestApp.idleUntil(() -> app.getRelocationManager().isZoneStored(zone)));
        NewTutorialActivity tutorial = openLocationSetup().get();
        // In this flow the tutorial hides its "no" button, leaving only the path that asks for the
        // permission.
        assertEquals(View.GONE, tutorial.findViewById(R.id.new_tutorial_no).getVisibility());
        tutorial.findViewById(R.id.new_tutorial_yes).performClick();
        // Granted before the result is reported, so a later permission check matches
        // PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(LOCATION);
        answer(tutorial, PackageManager.PERMISSION_GRANTED);

        LocationManager locationManager = (LocationManager) app.getSystemService(Activity.LOCATION_SERVICE);
        // Location updates are registered through pending intents once the permission is granted.
        assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
        assertTrue(tutorial.isFinishing());
        assertTrue(LocationControllerTest.registered());
    }

    @Test
    public void withLocationOffTheTutorialOpensLocationSettings() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Activity.LOCATION_SERVICE);
        // Location turned off, so a granted permission alone is not enough to finish the tutorial.
        shadowOf(locationManager).setLocationEnabled(false);
        Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Gives the location-settings action a handler in the package manager, so a lookup for
        // that intent finds one.
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "LocationSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(locationSettings, settingsApp);
        ActivityController<NewTutorialActivity> screen = openLocationSetup();
        NewTutorialActivity tutorial = screen.get();
        tutorial.findViewById(R.id.new_tutorial_yes).performClick();
        shadowOf(app).grantPermissions(LOCATION);
        answer(tutorial, PackageManager.PERMISSION_GRANTED);

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tutorial).getNextStartedActivity().getAction());
        // The tutorial stays open while the user is in the location settings.
        assertFalse(tutorial.isFinishing());

        // Back from the settings with location on.
        shadowOf(locationManager).setLocationEnabled(true);
        // Pause and resume stand for coming back from the settings screen; with location now on,
        // the tutorial finishes.
        screen.pause().resume();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aPermissionDeniedForGoodLeadsToTheAppsSettings() {
        NewTutorialActivity tutorial = openLocationSetup().get();
        tutorial.findViewById(R.id.new_tutorial_yes).performClick();
        // No permission is granted here, so the denial holds on any later check.
        answer(tutorial, PackageManager.PERMISSION_DENIED);
        TestApp.idleUntil(() -> false, 300);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> false, 300);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(tutorial).getNextStartedActivity().getAction());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void withThePermissionGrantedTheSetupShowsNoTutorial() {
        shadowOf(app).grantPermissions(LOCATION);
        // With the permission already held, the setup starts no tutorial and openLocationSetup
        // returns null.
        assertNull(openLocationSetup());
    }
}
