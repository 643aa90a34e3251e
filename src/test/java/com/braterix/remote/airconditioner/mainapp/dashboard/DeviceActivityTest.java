/*
 * Drives the unit dashboard under Robolectric on a 360 by 740 dp screen. Before each test, setup
 * resets the unit's target over the API, logs in through TestApp.openDashboard(), and stores the
 * request count in mark. A test that checks one action moves mark up just before it, so sent()
 * only matches requests made from then on. Helpers drag the temperature handle with synthetic
 * touches, tap chips in control lists, open nav screens, and read which drawable the action bar's
 * mode icon came from. close() ends the activity after each test, and tests that change the
 * server's settings or the base URL put them back in finally blocks.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.core.StatsData;
import com.braterix.remote.airconditioner.mainapp.logs.LogsActivity;
import com.braterix.remote.airconditioner.mainapp.newhistory.NewHistoryActivity;
import com.braterix.remote.airconditioner.mainapp.settings.DeviceSettingsActivity;
import com.braterix.remote.airconditioner.mainapp.timer.TimerListActivity;
import com.braterix.remote.airconditioner.mainapp.ui.InsightsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard's jobs, each from the launcher: log in with the seeded account, then work the
 * first unit's dashboard against the cloud API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class DeviceActivityTest {
    /**
     * The first seeded unit, which login opens and every request check names.
     */
    private static final String DEVICE = "dev-3001";
    private ActivityController<DeviceActivity> controller;
    private DeviceActivity activity;
    private AmbiApplication app;
    /**
     * Request-log size that sent() starts matching from; reset before each checked action.
     */
    private int mark;

    @Before
    public void logInAndOpenDashboard() throws Exception {
        app = AmbiApplication.getInstance();
        // The unit starts in the seed's mode, whatever an earlier test left on the stand-in.
        TestApp.call("PUT", "/AbsoluteApplianceControlTarget?device_id=" + DEVICE + "&quantity=Humidex&value=24", null);
        controller = TestApp.openDashboard();
        activity = controller.get();
        // Confirms the login landed on the first unit before any test relies on it.
        assertEquals(DEVICE, activity.getIntent().getStringExtra("device_id"));
        mark = TestApp.server().requests().size();
    }

    @After
    public void close() {
        // Ends the activity's lifecycle so the next test starts from a fresh dashboard.
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ViewGroup group(int id) {
        return activity.findViewById(id);
    }

    /** Waits until the stand-in has received, since the last mark, a request with all parts. */
    private boolean sent(String... parts) {
        return TestApp.sent(mark, parts);
    }

    private void pickMode(int index) {
        TestApp.pickMode(controller, index);
    }

    /**
     * Dispatches a press at the handle's centre, a move halfway, a move by the full dy, and a
     * release, 50 ms apart, all to the constraint layout. A negative dy moves up. With dy 0 no
     * move is sent, only a press and a release at the same point.
     */
    private void drag(float dy) {
        View constraint = activity.findViewById(R.id.main_ui_constraint);
        View handle = activity.findViewById(R.id.main_ui_temperature_drag);
        float x = handle.getX() + handle.getWidth() / 2f;
        float y = handle.getY() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        constraint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dy != 0) {
            constraint.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
            constraint.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        }
        constraint.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /**
     * Returns the resource id the action bar icon was created from, or 0 when it has no drawable,
     * so it can be compared with R.drawable ids.
     */
    private int modeIcon() {
        Drawable icon = ((ImageView) activity.findViewById(R.id.action_bar_image)).getDrawable();
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void showsLiveState() {
        assertEquals("Living room", text(R.id.action_bar_title));
        // The seeded readings, shown with one decimal and a degree or percent sign.
        assertEquals("24.6°", text(R.id.device_sensor_data_temperature));
        assertEquals("60.0%", text(R.id.device_sensor_data_humidity));
        // History points arrive through a separate request, so the test waits for them.
        assertTrue(TestApp.idleUntil(() -> !app.getAppDataManager().getHistory(DEVICE).getPoints().isEmpty()));
    }

    @Test
    public void humidexShowsAsComfortInTheActionBar() {
        // The icon is set only once the unit's state arrives, hence the wait.
        assertTrue(TestApp.idleUntil(() -> modeIcon() == R.drawable.icn_mode_comfort));
    }

    @Test
    public void comfortLevelFollowsTheUnitsReadings() throws Exception {
        // The array is ordered from hot to cold: index 0 is the hottest label and index 4 is the
        // cool one the seed's readings give.
        String[] levels = activity.getResources().getStringArray(R.array.comfort_strings);
        // 24.6° at 60 % (humidex 29.3) is a bit cool; 6° more is too hot.
        assertTrue(TestApp.idleUntil(() -> text(R.id.device_title_comfort_text).equalsIgnoreCase(levels[4]), 40000));
        // A device offset of 6 raises the reported temperature by that much, and the comfort text
        // follows on a later refresh; the 40 s limits allow for it.
        TestApp.call("POST", "/Device/" + DEVICE + "?temperature_device_offset=6", null);
        try {
            assertTrue(TestApp.idleUntil(() -> text(R.id.device_title_comfort_text).equalsIgnoreCase(levels[0]), 40000));
        } finally {
            // Puts the offset back even when the wait fails, since the server keeps it for later
            // tests.
            TestApp.call("POST", "/Device/" + DEVICE + "?temperature_device_offset=0", null);
        }
    }

    @Test
    public void showsOfflineStateThenTheModeAgain() {
        // Points the base URL property at port 1 on localhost, where nothing listens, so requests
        // fail and the dashboard shows the check-connection label.
        System.setProperty("acmeair.baseUrl", "http://127.0.0.1:1");
        try {
            assertTrue(TestApp.idleUntil(() -> text(R.id.main_ui_device_status_text).equals(activity.getString(R.string.Dashboard_CheckConnectionLabel))));
        } finally {
            System.setProperty("acmeair.baseUrl", TestApp.server().baseUrl());
        }
        View loading = activity.findViewById(R.id.main_ui_temperature_loading);
        // Once the URL is restored, the next successful refresh hides the spinner and brings back
        // the comfort icon; the 30 s limit allows for that refresh.
        assertTrue(TestApp.idleUntil(() -> loading.getVisibility() == View.GONE && modeIcon() == R.drawable.icn_mode_comfort, 30000));
    }

    @Test
    public void modePickerSendsEachMode() {
        // Off is sent as Manual followed by an IR power-off.
        String[] quantities = {"quantity=Comfort", "quantity=Temperature", "quantity=Away", "quantity=Manual", "quantity=Manual"};
        // Index i is the picker's i-th mode: Comfort, Temperature, Away, Manual, then Off.
        for (int i = 0; i < quantities.length; i++) {
            // Reset for each pick, so each check sees only that pick's requests.
            mark = TestApp.server().requests().size();
            pickMode(i);
            assertTrue(quantities[i], sent("PUT /AbsoluteApplianceControlTarget", "device_id=" + DEVICE, quantities[i]));
        }
        // mark still dates from the Off pick, so this power-off must come from it.
        assertTrue(sent("PUT /IrDeployment", "power=off"));
        assertEquals(R.drawable.icn_mode_off, shadowOf(((ImageView) activity.findViewById(R.id.action_bar_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void temperatureSliderSendsTarget() {
        pickMode(1);
        mark = TestApp.server().requests().size();
        View handle = activity.findViewById(R.id.main_ui_temperature_drag);
        // Dragging up by the handle's top plus its height moves it past the top of the layout,
        // which gives the highest temperature target, 32.
        drag(-handle.getY() - handle.getHeight());
        assertTrue(sent("PUT /AbsoluteApplianceControlTarget", "quantity=Temperature", "value=32"));
    }

    @Test
    public void awayModeSendsPresetAndThreshold() {
        pickMode(2);
        drag(0);
        mark = TestApp.server().requests().size();
        // Picking the drying preset sends the away upper-humidity threshold.
        activity.findViewById(R.id.device_away_mode_drying).performClick();
        assertTrue(sent("PUT /AbsoluteApplianceControlTarget", "quantity=Away_humidity_upper"));

        // Dragged to the top, the threshold is the preset's highest.
        mark = TestApp.server().requests().size();
        View handle = activity.findViewById(R.id.main_ui_temperature_drag);
        drag(-handle.getY() - handle.getHeight());
        // The cast makes the expected text carry a decimal, as the value is sent; an int maximum
        // of N is matched as N.0.
        assertTrue(sent("PUT /AbsoluteApplianceControlTarget", "quantity=Away_humidity_upper", "value=" + (double) AwayMode.HUMIDITY_UPPER.getMaxValue()));
    }

    @Test
    public void manualModeStepsTemperatureAndSendsControlChips() {
        pickMode(3);
        mark = TestApp.server().requests().size();
        // In manual mode a 30 px upward drag sends an IR temperature-up press instead of a target.
        drag(-30);
        assertTrue(sent("PUT /IrDeployment", "button=temp_up"));

        mark = TestApp.server().requests().size();
        tapChip(R.id.new_device_controls_dialog_list, "swing");
        assertTrue(sent("PUT /IrDeployment", "device_id=" + DEVICE, "button=louver", "louver=swing"));
    }

    /** Taps the chip (or the preference row) that shows value in the controls list given. */
    private void tapChip(int id, String value) {
        // Checks every laid-out row of the list, and every chip in each row's
        // control_item_controls group, comparing text without case. A match with a row layout is
        // clicked through that row, otherwise through the chip text.
        RecyclerView list = layOut(id);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup chips = list.getChildAt(i).findViewById(R.id.control_item_controls);
            for (int j = 0; j < chips.getChildCount(); j++) {
                TextView chip = chips.getChildAt(j).findViewById(R.id.new_device_controls_control_value);
                if (chip.getText().toString().equalsIgnoreCase(value)) {
                    View row = chips.getChildAt(j).findViewById(R.id.new_device_controls_control_layout);
                    (row == null ? chip : row).performClick();
                    return;
                }
            }
        }
        // Reached when no laid-out row holds a chip with that text.
        throw new AssertionError("no chip " + value);
    }

    @Test
    public void pollDuringAManualStepKeepsTheStep() throws InterruptedException {
        pickMode(3);
        mark = TestApp.server().requests().size();
        // Waits for the first poll of the user's units, so that the 9 s idle below ends just
        // before the next one.
        assertTrue(sent("GET /User/"));
        // A second before the next 10 s poll of the user's units, the temperature is stepped down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        String before = app.getAppDataManager().getSettings(DEVICE).getValue("temperature");
        // A 40 px downward drag steps the temperature down one, which changes the stored setting
        // at once.
        drag(40);
        String stepped = app.getAppDataManager().getSettings(DEVICE).getValue("temperature");
        assertNotEquals(before, stepped);
        // The poll's answer, with the unit still at the old temperature, comes before the step is sent.
        mark = TestApp.server().requests().size();
        // Idling 1.1 s more passes the 10 s mark and fires the poll. The sleep-and-idle loop then
        // gives about a second of real time for replies to come back and be handled on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The step is sent with the stepped temperature, so the poll's older reading did not
        // replace the local value.
        assertTrue(sent("PUT /IrDeployment", "button=temp_down", "temperature=" + stepped));
    }

    @Test
    public void modesChipSendsEachOptionOfTheNewMode() {
        pickMode(3);
        mark = TestApp.server().requests().size();
        tapChip(R.id.new_device_controls_dialog_list, "heat");
        // Switching to heat sends the new mode together with each of its options: 16 degrees, auto
        // fan and auto louver.
        assertTrue(sent("PUT /IrDeployment", "button=mode", "mode=heat", "temperature=16", "fan=auto", "louver=auto"));
    }

    /**
     * Hands the view to TestApp.layOut so the list has rows for tapChip to search; only rows
     * present afterwards are searched.
     */
    private RecyclerView layOut(int id) {
        return TestApp.layOut(activity.findViewById(id));
    }

    @Test
    public void rayMenuSendsComfortFeedback() {
        ViewGroup ray = group(R.id.device_detail_ui_ray_menu);
        // The first child is clicked, then the third, with 500 ms between them; the idle's
        // condition never holds, so it only lets that time pass.
        ray.getChildAt(0).performClick();
        TestApp.idleUntil(() -> false, 500);
        ray.getChildAt(2).performClick();
        // "A bit warm" (third from hot) is feedback 1, kept in the comfort map before it is sent.
        List<StatsData.HistoryEntry> feedbacks = app.getAppDataManager().getPower(DEVICE).getComfortMap().entries;
        // The last comfort-map entry is the newest feedback; its value must be exactly 1.
        assertEquals(1.0, feedbacks.get(feedbacks.size() - 1).value, 0);
        assertTrue(sent("PUT /UserFeedback", "device_id=" + DEVICE, "feedback=1"));
    }

    @Test
    public void modeFeedbackAndModePreferencesAreSent() {
        pickMode(0);
        mark = TestApp.server().requests().size();
        tapChip(R.id.new_device_controls_dialog_list, "dry");
        // In comfort mode, dry in the controls list is sent as mode feedback, not as a mode
        // change.
        assertTrue(sent("POST /ModeFeedbacks", "device_id=" + DEVICE, "mode_feedback=dry"));

        // Nav button 1 and then the second item of the middle-left container open the mode
        // preference list; each idle lets the step settle.
        group(R.id.new_device_bottom_navigation).getChildAt(1).performClick();
        TestApp.idleUntil(() -> false, 300);
        group(R.id.mode_picker_container_middle_left).getChildAt(1).performClick();
        TestApp.idleUntil(() -> false, 1000);
        // The seed allows cool and heat in Comfort: heat unticked leaves cool, so no dialog asks.
        mark = TestApp.server().requests().size();
        tapChip(R.id.new_device_ai_dialog_list, "heat");
        assertTrue(sent("PUT /DeviceModePreference", "device_id=" + DEVICE, "quantity=Comfort", "cool=true", "dry=false", "heat=false"));
        // Cool unticked too leaves none: the dialog's "set default" allows cool and heat again.
        mark = TestApp.server().requests().size();
        tapChip(R.id.new_device_ai_dialog_list, "cool");
        TestApp.idleUntil(() -> false, 500);
        // The dialog asks because no mode would be left allowed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button is the dialog's set-default choice, which allows cool and heat
        // again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(sent("PUT /DeviceModePreference", "quantity=Comfort", "cool=true", "dry=false", "heat=true"));
    }

    @Test
    public void roomDropdownOpensTheOtherUnit() {
        // Picking Bedroom from the room dropdown starts the dashboard of the second seeded unit,
        // dev-3002.
        TestApp.pickRoom(activity, "Bedroom");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dev-3002", next.getStringExtra("device_id"));
    }

    /**
     * Opens nav button `button`, taps item `item` in `container`, and returns the intent that was
     * started.
     */
    private Intent navigate(int button, int container, int item) {
        return TestApp.navigate(activity, button, container, item);
    }

    @Test
    public void navButtonsStartTheirScreens() {
        Class<?>[] screens = {InsightsActivity.class, NewHistoryActivity.class, LogsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Nav button 0's left container lists insights, history and logs in that order.
            Intent intent = navigate(0, R.id.mode_picker_container_left, i);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
        // Nav button 2's middle-right container holds timers and settings; the unit's id is passed
        // under device_id to one and arg_id to the other.
        Intent timers = navigate(2, R.id.mode_picker_container_middle_right, 0);
        assertEquals(TimerListActivity.class.getName(), timers.getComponent().getClassName());
        assertEquals(DEVICE, timers.getStringExtra("device_id"));
        Intent settings = navigate(2, R.id.mode_picker_container_middle_right, 1);
        assertEquals(DeviceSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(DEVICE, settings.getStringExtra("arg_id"));
        assertEquals("Living room", settings.getStringExtra("arg_name"));
    }

    @Test
    public void requestRowsShowSendingDoneAndError() {
        ViewGroup rows = group(R.id.logs);
        pickMode(1);
        assertTrue(TestApp.idleUntil(() -> rows.getChildCount() > 0));
        // Each request adds a row at the end of the logs group. Its status icon has tag -9 and
        // becomes visible once the request ends.
        ImageView icon = rows.getChildAt(rows.getChildCount() - 1).findViewWithTag(-9);
        assertTrue(TestApp.idleUntil(() -> icon.getVisibility() == View.VISIBLE));

        // With the unreachable port, the Manual pick's request fails, and its row's icon shows the
        // fail drawable.
        System.setProperty("acmeair.baseUrl", "http://127.0.0.1:1");
        try {
            pickMode(3);
            ImageView failed = rows.getChildAt(rows.getChildCount() - 1).findViewWithTag(-9);
            assertTrue(TestApp.idleUntil(() -> failed.getVisibility() == View.VISIBLE));
            assertEquals(R.drawable.icn_fail_white, shadowOf(failed.getDrawable()).getCreatedFromResId());
        } finally {
            System.setProperty("acmeair.baseUrl", TestApp.server().baseUrl());
        }
    }
}
