/*
 * Exercises the timer list and its editor end to end. Setup opens the dashboard, reaches
 * TimerListActivity through its first menu entry and notes how many requests the server has
 * logged, so TestApp.sent and the request scans see only what each test sends. The helpers follow
 * a user's path: edit starts the editor for a result, setName, toggleDay and modeRow fill it in,
 * and finish taps Done or Delete and feeds the editor's result back into the list as Android
 * would. Lists are read through the adapter by timer name, and goOffline swaps the API base URL,
 * which teardown restores.
 */
package com.braterix.remote.airconditioner.mainapp.timer;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.core.RuleList;
import com.braterix.remote.airconditioner.mainapp.core.TriggerRule;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The timer jobs, each from the launcher: log in, open the first unit's dashboard and its nav
 * button "Timers", then work the timer list and its editor against the cloud API stand-in. Timers
 * made here fall three days from today, so none is upcoming on the dashboard's mode picker.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerListActivityTest {
    private static final String DEVICE = "dev-3001";
    private ActivityController<DeviceActivity> dashboard;
    private TimerListActivity list;
    /**
     * The list's last editor request, kept so finish can deliver the editor's result against the
     * same intent.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * Count of server requests logged before the test acted; tests that check a later request move
     * it forward first.
     */
    private int mark;

    @Before
    public void openTimers() {
        dashboard = TestApp.openDashboard();
        list = openList();
        mark = TestApp.server().requests().size();
    }

    @After
    public void close() {
        // Restores the base URL that goOffline may have pointed at a closed port, before the
        // dashboard is torn down.
        System.setProperty("acmeair.baseUrl", TestApp.server().baseUrl());
        dashboard.pause().stop().destroy();
    }

    private TimerListActivity openList() {
        // Menu entry 0 is the Timers button; tests call this again after a dashboard reload to get
        // a list built from the reloaded rules.
        return TestApp.openFromMenu(dashboard.get(), TimerListActivity.class, 0).get();
    }

    private RuleList rules() {
        // The app's cached rules for the unit, which tests clear or query to see what the
        // dashboard read back from the server.
        return AmbiApplication.getInstance().getAppDataManager().getRemote(DEVICE);
    }

    private ListView listView() {
        // The list is the first child of the activity's content view.
        return (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The list's position of the timer named name, or -1. */
    private int position(String name) {
        // Reads the adapter afresh on each call, so waits that poll this see rows that server
        // replies added or removed.
        for (int i = 0; i < listView().getAdapter().getCount(); i++) {
            if (name.equals(timer(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    private TriggerRule timer(int position) {
        return (TriggerRule) listView().getAdapter().getItem(position);
    }

    /** The row the list shows for the timer named name. */
    private View row(String name) {
        // Builds a fresh row view, so its texts and switch reflect the adapter's current data;
        // callers wait for the name to be listed first.
        return listView().getAdapter().getView(position(name), null, listView());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Monday-first index of the day three days from today. */
    private static int farDay() {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and adding 5 mod 7 makes Monday 0 and
        // Sunday 6; the extra 3 moves three days on. On a Thursday (5): (5 + 8) % 7 = 6, which is
        // Sunday.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5 + 3) % 7;
    }

    /** Opens the editor for a new timer (menu "Add timer") or for the timer named name. */
    private TimersSettingsActivity edit(String name) {
        if (name == null) {
            // A bare RoboMenuItem is what the list takes as Add timer in these tests.
            list.onOptionsItemSelected(new RoboMenuItem());
        } else {
            listView().performItemClick(null, position(name), 0);
        }
        request = shadowOf(list).getNextStartedActivityForResult();
        // The editor must be started for a result, with this request code.
        assertEquals(9, request.requestCode);
        return openEditor(request.intent);
    }

    /** Starts the timer editor for an intent the app made, with its rows in place. */
    static TimersSettingsActivity openEditor(Intent intent) {
        TimersSettingsActivity editor = Robolectric.buildActivity(TimersSettingsActivity.class, intent).setup().get();
        // setup runs create, start and resume; idling the main looper then runs work the editor
        // posted, such as building its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static void setName(TimersSettingsActivity editor, String name) {
        ((EditText) editor.findViewById(R.id.timers_settings_name)).setText(name);
    }

    /** Taps the day toggle of a Monday-first day; the toggles start at the locale's first weekday. */
    private static void toggleDay(TimersSettingsActivity editor, int day) {
        ViewGroup days = (ViewGroup) editor.findViewById(R.id.timers_day_toggle).getParent();
        // Monday-first index of the locale's first weekday, by the same +5 mod 7 step as farDay.
        int first = (Calendar.getInstance().getFirstDayOfWeek() + 5) % 7;
        // Adding 7 keeps the difference from going negative, since Java's % keeps the sign. With
        // Sunday first (first = 6), Monday (0) is toggle (0 - 6 + 7) % 7 = 1.
        days.getChildAt((day - first + 7) % 7).performClick();
    }

    /** The editor's row of mode 0 Comfort, 1 Temperature, 2 Away or 3 Off. */
    private static View modeRow(TimersSettingsActivity editor, int mode) {
        ViewGroup settings = editor.findViewById(R.id.away_settings_list);
        // Child 8 of the settings list holds the mode rows, one per mode in the order above.
        return ((ViewGroup) settings.getChildAt(8)).getChildAt(mode);
    }

    /** Taps the editor's Done, or its menu's Delete, and hands its result back to the list. */
    private void finish(TimersSettingsActivity editor, boolean delete) {
        if (delete) {
            editor.onOptionsItemSelected(new RoboMenuItem());
        } else {
            editor.findViewById(R.id.away_save).performClick();
        }
        // The editor must finish with RESULT_OK for both Done and Delete; the list then gets the
        // editor's result intent, as on a return from startActivityForResult.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    /** Adds a timer named name on the far day and returns it once the server has given its id. */
    private TriggerRule create(String name) {
        TimersSettingsActivity editor = edit(null);
        setName(editor, name);
        toggleDay(editor, farDay());
        finish(editor, false);
        // The name can show before the server replies; an id above 0 marks the timer as stored.
        assertTrue(TestApp.idleUntil(() -> position(name) >= 0 && timer(position(name)).getTriggerId() > 0));
        return timer(position(name));
    }

    private void goOffline() {
        // Later API calls go to port 1 on the loopback address instead of the test server, so they
        // fail.
        System.setProperty("acmeair.baseUrl", "http://127.0.0.1:1");
    }

    /** Waits until a dialog shows the message, and closes it. */
    private void assertDialog(int message) {
        String text = list.getString(message);
        assertTrue(text, TestApp.idleUntil(() -> {
            // ShadowDialog keeps every dialog ever shown, so only those still showing count;
            // dismissing the match keeps a later call from matching the same dialog.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView shown = dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && shown != null && text.equals(shown.getText().toString())) {
                    dialog.dismiss();
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void listsTheUnitsTimersWithTheirSwitch() {
        assertTrue(TestApp.idleUntil(() -> position("Weekend lie-in") >= 0));
        View row = row("Weekend lie-in");
        assertTrue(text(row, R.id.timer_list_item_time).startsWith("9:00"));
        // Days are short names joined by one space, followed by two spaces and the mode name.
        assertEquals("Sat Sun  " + list.getString(R.string.CommonString_Comfort), text(row, R.id.timer_list_item_details));
        // This preset timer comes from the server switched off.
        assertFalse(((SwitchCompat) row.findViewById(R.id.timer_list_item_switch)).isChecked());
    }

    @Test
    public void createsATimerThatTheServerKeeps() {
        TimersSettingsActivity editor = edit(null);
        setName(editor, "Morning warm-up");
        editor.findViewById(R.id.timers_settings_time_button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toggleDay(editor, farDay());
        View temperature = modeRow(editor, 1);
        temperature.findViewById(R.id.timers_settings_item_checkbox).performClick();
        ((SeekBar) temperature.findViewById(R.id.timers_settings_item_seekbar)).setProgress(11);
        finish(editor, false);

        // recurrence holds the Monday-first index of the toggled day, the same number farDay
        // gives.
        assertTrue(TestApp.sent(mark, "PUT /EventTrigger", "device_id=" + DEVICE, "name=Morning warm-up", "trigger_type=timer",
                "\"time\":\"07:30\"", "\"recurrence\":[" + farDay() + "]", "\"action_mode\":\"Temperature\"", "\"action_target\":23.5"));
        assertTrue(TestApp.idleUntil(() -> position("Morning warm-up") >= 0 && timer(position("Morning warm-up")).getTriggerId() > 0));
        int id = timer(position("Morning warm-up")).getTriggerId();
        assertTrue(text(row("Morning warm-up"), R.id.timer_list_item_details).endsWith(list.getString(R.string.CommonString_Temperature) + " 23.5°"));

        // Opened again after the app forgot it, the list shows it as the dashboard reads it back.
        rules().getRules().clear();
        dashboard.pause().resume();
        assertTrue(TestApp.idleUntil(() -> rules().findRule(id) != null));
        list = openList();
        assertEquals(id, timer(position("Morning warm-up")).getTriggerId());
    }

    @Test
    public void theEditorShowsTheTimeInTheUnitsZone() throws Exception {
        // The timers are read in the zone of the unit's location (UTC); the unit then moves to a
        // location in Tokyo (UTC+9), which the app reads at its next poll and the timers with it
        // when the dashboard comes back: the list and the editor show the new local time.
        assertTrue(TestApp.idleUntil(() -> "UTC".equals(AmbiApplication.getInstance().getAppDataManager().getController(DEVICE).getTimezone())));
        dashboard.pause().resume();
        assertTrue(TestApp.idleUntil(() -> "UTC".equals(rules().getTimeZoneId()) && position("Weekend lie-in") >= 0));
        String before = text(row("Weekend lie-in"), R.id.timer_list_item_time);
        String tokyo = TestApp.call("PUT", "/Location", new JSONObject().put("name", "Tokyo flat").put("latitude", 35.68)
                .put("longitude", 139.69).put("timezone", "Asia/Tokyo")).getString("location_id");
        TestApp.call("PUT", "/Location/" + tokyo + "/Device/" + DEVICE, null);
        try {
            assertTrue(TestApp.idleUntil(() -> "Asia/Tokyo".equals(AmbiApplication.getInstance().getAppDataManager().getController(DEVICE).getTimezone()),
                    10000, Duration.ofSeconds(1)));
            dashboard.pause().resume();
            // Cycling the dashboard reloads the timers, and the row's time must then differ from
            // its UTC reading.
            assertTrue(TestApp.idleUntil(() -> position("Weekend lie-in") >= 0 && !before.equals(text(row("Weekend lie-in"), R.id.timer_list_item_time))));
            TimersSettingsActivity editor = edit("Weekend lie-in");
            TextView time = editor.findViewById(R.id.timers_settings_time);
            // The editor must show the same local time as the list.
            assertEquals(text(row("Weekend lie-in"), R.id.timer_list_item_time), time.getText().toString());
            editor.findViewById(R.id.timers_settings_time_button).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(6, 10);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A time picked in the editor is shown as chosen, in the unit's zone.
            assertTrue(time.getText().toString(), time.getText().toString().startsWith("6:10"));
        } finally {
            // Runs even when an assertion fails, so the Tokyo zone does not carry into later
            // tests.
            TestApp.call("PUT", "/Location/2001/Device/" + DEVICE, null);
        }
    }

    @Test
    public void refusesAMissingNameActionOrDayBeforeAnyRequest() {
        TimersSettingsActivity editor = edit(null);
        // Each save fails on the first missing field, in the order name, action, day.
        editor.findViewById(R.id.away_save).performClick();
        assertDialog(R.string.TimerSetup_TimerNameValidationErrorMessage);
        setName(editor, "Incomplete");
        // A new timer starts on Comfort; with no mode ticked it has no action.
        modeRow(editor, 0).findViewById(R.id.timers_settings_item_checkbox).performClick();
        editor.findViewById(R.id.away_save).performClick();
        assertDialog(R.string.TimerSetup_TimerModeValidationErrorMessage);
        // Ticking Off gives the timer an action, leaving only the day missing.
        modeRow(editor, 3).findViewById(R.id.timers_settings_item_checkbox).performClick();
        editor.findViewById(R.id.away_save).performClick();
        assertDialog(R.string.TimerSetup_TimerDayValidationErrorMessage);

        assertFalse(editor.isFinishing());
        // Only requests logged after mark are scanned; none may touch /EventTrigger, so every
        // check ran before any request went out.
        for (String line : TestApp.server().requests().subList(mark, TestApp.server().requests().size())) {
            assertFalse(line, line.contains(" /EventTrigger"));
        }
    }

    @Test
    public void awayOffersTheHeatingThresholdOnlyWhereTheUnitCanHeat() throws JSONException {
        // With the default settings the Away row offers three thresholds.
        assertEquals(3, ((ViewGroup) modeRow(edit(null), 2).findViewById(R.id.timers_settings_item_container)).getChildCount());

        // Settings that list only cooling drop the heating threshold, leaving Cooling and Drying;
        // each edit(null) builds a fresh editor that reads the current settings.
        AmbiApplication.getInstance().getAppDataManager().getSettings(DEVICE).parseData(new JSONObject("{\"data\":{\"cool\":{}}}"), false);
        ViewGroup thresholds = modeRow(edit(null), 2).findViewById(R.id.timers_settings_item_container);
        assertEquals(2, thresholds.getChildCount());
        assertEquals(list.getString(R.string.CommonString_Cooling), text(thresholds.getChildAt(0), R.id.timers_settings_item_title));
        assertEquals(list.getString(R.string.CommonString_Drying), text(thresholds.getChildAt(1), R.id.timers_settings_item_title));

        // A unit already away at its lower threshold keeps the heating row.
        AmbiApplication.getInstance().getAppDataManager().getModes(DEVICE).setTemperatureType(AwayMode.TEMPERATURE_LOWER);
        assertEquals(3, ((ViewGroup) modeRow(edit(null), 2).findViewById(R.id.timers_settings_item_container)).getChildCount());
    }

    @Test
    public void editsATimerAndGetsTheStoredCopyBackOnAServerError() {
        int id = create("Before edit").getTriggerId();
        TimersSettingsActivity editor = edit("Before edit");
        assertEquals("Before edit", text(editor.getWindow().getDecorView(), R.id.timers_settings_name));
        setName(editor, "After edit");
        finish(editor, false);
        // A plain rename keeps the timer enabled and names it by its server id.
        assertTrue(TestApp.sent(mark, "POST /EventTrigger", "trigger_id=" + id, "name=After edit", "enabled=true"));
        assertTrue(TestApp.idleUntil(() -> position("After edit") >= 0));

        goOffline();
        editor = edit("After edit");
        setName(editor, "Lost edit");
        finish(editor, false);
        // The list takes the edit before the server answers, then puts back the stored copy, with
        // the same id, once the request fails.
        assertTrue(position("Lost edit") >= 0);
        assertDialog(R.string.TimerSetup_Volley_Error);
        assertTrue(TestApp.idleUntil(() -> position("After edit") >= 0 && position("Lost edit") < 0));
        assertEquals(id, timer(position("After edit")).getTriggerId());
    }

    @Test
    public void editsAManualTimerAndKeepsItsTemperature() throws Exception {
        // A manual timer (as another app of the account makes) keeps its 24° when only renamed.
        int id = TestApp.call("PUT", "/EventTrigger", new JSONObject().put("device_id", DEVICE).put("name", "Manual")
                .put("trigger_type", "timer").put("trigger_rule", new JSONObject("{\"time\":\"09:00\",\"recurrence\":[" + farDay() + "]}"))
                .put("action", new JSONObject("{\"action_mode\":\"Manual\",\"action_target\":24}"))).getInt("trigger_id");
        // The timer was made straight through the API, so the dashboard must reload before the
        // list can show it.
        dashboard.pause().resume();
        assertTrue(TestApp.idleUntil(() -> rules().findRule(id) != null));
        list = openList();
        TimersSettingsActivity editor = edit("Manual");
        setName(editor, "Manual renamed");
        finish(editor, false);
        // The Manual mode and the 24 target go back unchanged, though the editor was only used to
        // rename.
        assertTrue(TestApp.sent(mark, "POST /EventTrigger", "trigger_id=" + id, "name=Manual renamed",
                "\"action_mode\":\"Manual\"", "\"action_target\":24"));
    }

    @Test
    public void switchesATimerOffAndOn() {
        int id = create("Switch me").getTriggerId();
        row("Switch me").findViewById(R.id.timer_list_item_switch).performClick();
        assertTrue(TestApp.sent(mark, "POST /EventTrigger", "trigger_id=" + id, "enabled=false"));
        // The row is rebuilt on each check until its switch shows off.
        assertTrue(TestApp.idleUntil(() -> !((SwitchCompat) row("Switch me").findViewById(R.id.timer_list_item_switch)).isChecked()));
        // An edit keeps the timer switched off.
        mark = TestApp.server().requests().size();
        finish(edit("Switch me"), false);
        assertTrue(TestApp.sent(mark, "POST /EventTrigger", "trigger_id=" + id, "enabled=false"));

        mark = TestApp.server().requests().size();
        row("Switch me").findViewById(R.id.timer_list_item_switch).performClick();
        assertTrue(TestApp.sent(mark, "POST /EventTrigger", "trigger_id=" + id, "enabled=true"));
        // The app's cached rule must turn enabled too, not only the request go out.
        assertTrue(TestApp.idleUntil(() -> rules().findRule(id).isEnabled()));
    }

    @Test
    public void deletesATimerAndPutsItBackOnAServerError() {
        int id = create("Delete me").getTriggerId();
        finish(edit("Delete me"), true);
        // Delete names the timer by its id in the query string.
        assertTrue(TestApp.sent(mark, "DELETE /EventTrigger?trigger_id=" + id));
        assertTrue(TestApp.idleUntil(() -> position("Delete me") < 0));

        create("Keep me");
        goOffline();
        finish(edit("Keep me"), true);
        // As with edits, the list drops the timer at once and restores it after the failed request
        // and its error dialog.
        assertTrue(position("Keep me") < 0);
        assertDialog(R.string.TimerSetup_Volley_Error);
        assertTrue(TestApp.idleUntil(() -> position("Keep me") >= 0));
    }
}
