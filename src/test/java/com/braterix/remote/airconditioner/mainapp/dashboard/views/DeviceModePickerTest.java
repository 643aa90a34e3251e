/*
 * Checks the upcoming-timers list in the dashboard's mode picker under Robolectric. Each test
 * opens the dashboard through TestApp.openDashboard(), adds every-day timers for the first unit,
 * opens the picker, and reads rows of its right-hand container: row 0 is the upcoming-timers
 * heading and the rows after it are timers. editUpcoming() builds the timer editor as its own
 * activity and hands its result intent back to the dashboard by hand. Each test sets the dashboard
 * field first, because close() ends that activity afterwards.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.views;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.core.RuleList;
import com.braterix.remote.airconditioner.mainapp.core.TriggerRule;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.TimerCreatedListener;
import com.braterix.remote.airconditioner.mainapp.timer.TimerSettingsFragment;
import com.braterix.remote.airconditioner.mainapp.timer.TimersSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mode picker's upcoming timers, from the launcher: log in, open the first unit's dashboard,
 * and work its mode picker (nav button 3) against the cloud API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceModePickerTest {
    private static final String DEVICE = "dev-3001";
    private ActivityController<DeviceActivity> dashboard;
    private DeviceActivity activity;

    @After
    public void close() {
        dashboard.pause().stop().destroy();
    }

    private ViewGroup picker() {
        return activity.findViewById(R.id.mode_picker_container_right);
    }

    private static String text(ViewGroup picker, int child) {
        return ((TextView) picker.getChildAt(child).findViewById(R.id.mode_picker_item_text)).getText().toString();
    }

    /** An every-day timer, which is always due within a day. */
    private static TriggerRule everyDay(String name, RuleList rules) {
        // Uses the time zone of the unit's timer list, so the timer is read in the unit's local
        // time.
        TriggerRule timer = new TriggerRule(DEVICE, rules.getTimeZoneId());
        timer.setName(name);
        timer.setActionMode(ControlMode.OFF);
        // Days 0 to 6 are all set, so the next run falls within a day of any moment.
        for (int day = 0; day < 7; day++) {
            timer.setRecurringOn(day, true);
        }
        return timer;
    }

    /** Opens the mode picker (nav button 3); the first tap shows the dashboard's tutorial, which back closes. */
    private void openPicker() {
        ViewGroup navigation = activity.findViewById(R.id.new_device_bottom_navigation);
        navigation.getChildAt(3).performClick();
        // The condition never holds, so each idle only lets 300 ms pass for the tutorial to show
        // and then close.
        TestApp.idleUntil(() -> false, 300);
        activity.onBackPressed();
        TestApp.idleUntil(() -> false, 300);
        navigation.getChildAt(3).performClick();
    }

    /** Taps the picker's first upcoming timer, then in the editor renames it (or deletes it) and hands the result back. */
    private void editUpcoming(String newName) {
        picker().getChildAt(1).performClick();
        // The click starts the editor for a result; the recorded request holds the intent the
        // editor is built from.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        TimersSettingsActivity editor = Robolectric.buildActivity(TimersSettingsActivity.class, request.intent).setup().get();
        // Lets the editor finish loading the timer before it is changed.
        shadowOf(Looper.getMainLooper()).idle();
        if (newName == null) {
            // A bare RoboMenuItem given to the options handler is the delete path here.
            editor.onOptionsItemSelected(new RoboMenuItem());
        } else {
            ((EditText) editor.findViewById(R.id.timers_settings_name)).setText(newName);
            editor.findViewById(R.id.away_save).performClick();
        }
        // Delivers the editor's result intent to the dashboard with RESULT_OK, as if the editor
        // had finished and returned.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    @Test
    public void upcomingTimerOpensItsEditorAndTheDashboardAppliesTheResult() {
        dashboard = TestApp.openDashboard();
        activity = dashboard.get();
        RuleList rules = AmbiApplication.getInstance().getAppDataManager().getRemote(DEVICE);
        // The dashboard reads the new timer when it comes back to the front.
        TriggerRule timer = everyDay("Every day", rules);
        // Sends the new timer to the server; the listener is left empty because the test waits on
        // the trigger id instead.
        TimerSettingsFragment.createTimer(activity, timer, new TimerCreatedListener() {
            @Override
            public void onTimerCreated() {
            }
        });
        // The trigger id stays 0 or below until the server's answer assigns one.
        assertTrue(TestApp.idleUntil(() -> timer.getTriggerId() > 0));
        int id = timer.getTriggerId();
        // Pausing and resuming brings the dashboard back to the front.
        dashboard.pause().resume();
        assertTrue(TestApp.idleUntil(() -> !rules.getUpcomingRules().isEmpty()));

        openPicker();
        assertEquals(activity.getString(R.string.Dashboard_UpcomingTimers), text(picker(), 0));
        assertEquals("Every day", text(picker(), 1));

        int mark = TestApp.server().requests().size();
        editUpcoming("Every day, renamed");
        // The rename is posted under the same trigger id, so it edits the timer rather than
        // creating one.
        assertTrue(TestApp.sent(mark, "POST /EventTrigger", "trigger_id=" + id, "name=Every day, renamed"));
        // The picker shortens a name of sixteen characters or more to fifteen and an ellipsis.
        assertEquals("Every day, rena\u2026", text(picker(), 1));

        mark = TestApp.server().requests().size();
        editUpcoming(null);
        assertTrue(TestApp.sent(mark, "DELETE /EventTrigger?trigger_id=" + id));
        // The deletion also removes the timer from the local list, which the picker then reads.
        assertTrue(TestApp.idleUntil(() -> rules.findRule(id) == null));
        // With the timer gone, row 0 no longer shows the upcoming-timers heading.
        assertFalse(text(picker(), 0).equals(activity.getString(R.string.Dashboard_UpcomingTimers)));
    }

    @Test
    public void showsAtMostThreeUpcomingTimers() {
        dashboard = TestApp.openDashboard();
        activity = dashboard.get();
        RuleList rules = AmbiApplication.getInstance().getAppDataManager().getRemote(DEVICE);
        // Once the unit's timers are read, four due ones are added to them.
        assertTrue(TestApp.idleUntil(() -> rules.getRuleCount() > 0));
        for (int i = 0; i < 4; i++) {
            // Inserted in sorted order into the already loaded list, then saved together.
            rules.insertSorted(everyDay("Every day " + i, rules));
        }
        rules.save();

        openPicker();
        int timers = 0;
        // Only rows with a timer image are counted, so the heading row is skipped.
        for (int i = 0; i < picker().getChildCount(); i++) {
            timers += picker().getChildAt(i).findViewById(R.id.mode_picker_item_timer_image) == null ? 0 : 1;
        }
        // Four due timers were added, yet only three rows appear.
        assertEquals(3, timers);
    }
}
