/*
 * Robolectric tests for the unit's log screen. `openLogs` opens the screen from a dashboard,
 * reusing one a test has already opened so that commands sent from it appear in the log. `close`
 * tears both activities down. The row helpers read text from laid-out list rows. One test drives
 * the list against the test server, one checks the room switch, and one feeds `DeviceLogsAdapter`
 * parsed JSON directly with no screen open.
 */
package com.braterix.remote.airconditioner.mainapp.logs;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The deployment log from the launcher: log in, the first unit's dashboard, nav button 0, its log
 * item; the log comes from GET /DeviceHistory of the cloud API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsActivityTest {
    private static final String DEVICE = "dev-3001";
    private ActivityController<DeviceActivity> dashboard;
    private ActivityController<LogsActivity> controller;
    private LogsActivity activity;

    /**
     * Keeping an existing dashboard lets a test send a command from it first, so the log fetched
     * here already holds that command.
     */
    private void openLogs() {
        if (dashboard == null) {
            dashboard = TestApp.openDashboard();
        }
        controller = TestApp.openUnitScreen(dashboard, LogsActivity.class, 2);
        activity = controller.get();
    }

    @After
    public void close() {
        // Only tests that opened the log screen have a dashboard to close. The adapter-only test
        // leaves `controller` null and skips this.
        if (controller != null) {
            controller.pause().stop().destroy();
            dashboard.stop().destroy();
        }
    }

    /**
     * `RecyclerView` only creates child rows once laid out, so every `getChildAt` read below goes
     * through this first.
     */
    private RecyclerView layOut(int id) {
        return TestApp.layOut(activity.findViewById(id));
    }

    /**
     * Throws if the row has no view with that id. `count` checks for `log_value` before calling
     * this for that reason.
     */
    private String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void commandsSentToTheUnitAreListedNewestFirstAndKeptFresh() {
        dashboard = TestApp.openDashboard();
        TestApp.pickMode(dashboard, 1);
        openLogs();
        RecyclerView list = activity.findViewById(R.id.new_device_logs_dialog_list);
        assertTrue(TestApp.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 3));
        assertTrue(TestApp.sent(0, "GET /DeviceHistory?device_id=" + DEVICE + "&days=7"));

        // The header, today's date, then the temperature target just sent from the dashboard.
        layOut(R.id.new_device_logs_dialog_list);
        // The expected date row is today's date formatted in UTC, so the screen must render the
        // date row in that zone too.
        DateFormat unitsDay = DateFormat.getDateInstance(DateFormat.FULL);
        unitsDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(unitsDay.format(new Date()), text(list, 1, R.id.date_textview));
        assertTrue(text(list, 2, R.id.log_value), text(list, 2, R.id.log_value).startsWith(activity.getString(R.string.CommonString_Temperature_ShortForm)));
        assertEquals("demo@example.com", text(list, 2, R.id.log_source));

        // Once synced the log is read again every 30 s: a command sent meanwhile turns up then.
        String manual = activity.getString(R.string.CommonString_ManualMode);
        // Counts only rows that carry a `log_value` view, so header and date rows never add to
        // `before`.
        int before = count(list, manual);
        TestApp.pickMode(dashboard, 3);
        dashboard.pause();
        long from = SystemClock.uptimeMillis();
        assertTrue(TestApp.idleUntil(() -> count(layOut(R.id.new_device_logs_dialog_list), manual) > before, 20000));
        // At least 25 s of uptime must pass before the new row shows. This means it came from the
        // periodic re-read, not from the dashboard pausing or the screen reopening.
        assertTrue(SystemClock.uptimeMillis() - from >= 25000);
    }

    private int count(RecyclerView list, String value) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // The null check skips header and date rows, which have no `log_value`.
            if (list.getChildAt(i).findViewById(R.id.log_value) != null && text(list, i, R.id.log_value).equals(value)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void roomDropdownReopensTheLogForTheOtherUnit() {
        openLogs();
        TestApp.pickRoom(activity, "Bedroom");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dev-3002", next.getStringExtra("device_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logsAreGroupedByDayInTheUnitsTimeZone() {
        // The adapter formats dates in the controller's zone, so the zone must be set before
        // `setLogs` groups them.
        AmbiApplication.getInstance().getAppDataManager().getController("dev-east").setTimezone("Asia/Singapore");
        // 20:00 UTC plus Singapore's eight hours is 04:00 the next day. 01:00 UTC the next day
        // becomes 09:00. Both land on the same local day, even though they fall on different UTC
        // days.
        List<DeviceLog> logs = new Gson().fromJson("[{\"type\":\"user_feedback\",\"created_on\":\"2024-03-01T20:00:00+00:00\",\"info\":{\"feedback\":1}},"
                + "{\"type\":\"user_feedback\",\"created_on\":\"2024-03-02T01:00:00+00:00\",\"info\":{\"feedback\":0}}]", new TypeToken<List<DeviceLog>>() {
        }.getType());
        DeviceLogsAdapter adapter = new DeviceLogsAdapter("dev-east");
        adapter.setLogs(logs);

        // Both fall on 2 March in Singapore: one date row, above both, under the header.
        assertEquals(4, adapter.getItemCount());
        // Position 0 is the header (type 2) and position 1 the single date row (type 1). Two log
        // rows follow, four items in all.
        assertEquals(2, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        assertTrue(adapter.items.get(2).getDateString("dev-east"), adapter.items.get(2).getDateString("dev-east").contains("March 2, 2024"));
    }
}
