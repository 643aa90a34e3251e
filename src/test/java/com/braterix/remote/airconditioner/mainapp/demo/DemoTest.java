/*
 * Drives the demo under Robolectric by opening the welcome page, tapping its demo button, building
 * the dashboard from the intent that starts, and then building the intro that the dashboard starts
 * on top. Helpers tap bottom-navigation buttons and popup items, and build whichever activity each
 * tap starts from the intent's class name. They then give that activity a fixed size so its charts
 * can be touched. The two fields are shared: the dashboard controller, and the server's request
 * count taken just before the demo began, so checks see only later requests. openDemo must run
 * before text or open, since both read the dashboard.
 */
package com.braterix.remote.airconditioner.mainapp.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.login.LoginActivity;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.newhistory.NewHistoryActivity;
import com.braterix.remote.airconditioner.mainapp.newhistory.NewHistoryPageFragment;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.ChartUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The demo, from the welcome page's demo button: its intro, then a dashboard and screens filled
 * from the app's demo data, none of it sent to the server; leaving it signs out.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    /**
     * Set by openDemo. text, open and the sign-out test read it, so they need openDemo to have run
     * first.
     */
    private ActivityController<DeviceActivity> dashboard;
    /**
     * Index into the server's request log from which checks start. For example, with 5 requests
     * logged before the tap, subList(5, size) leaves those 5 out.
     */
    private int mark;

    /** Taps the welcome page's demo button, opens the dashboard it starts and returns the intro that starts on top. */
    private Intent openDemo() {
        LoginActivity welcome = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Taken before the click, so requests made while building the welcome page are not counted
        // against the demo.
        mark = TestApp.server().requests().size();
        welcome.findViewById(R.id.welcome_demo).performClick();
        // The dashboard is built from the intent the welcome page actually started, so it gets
        // whatever extras the demo button put on it.
        dashboard = Robolectric.buildActivity(DeviceActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        // The intro is read from the dashboard's started activities, so it is only there once the
        // dashboard's setup has run.
        return shadowOf(dashboard.get()).getNextStartedActivity();
    }

    /**
     * A missing id gives null, and getText then throws a NullPointerException rather than
     * returning empty text.
     */
    private String text(int id) {
        return ((TextView) dashboard.get().findViewById(id)).getText().toString();
    }

    /** Taps a nav button (and an item of the popup it opens, if container is not 0) and opens the screen that starts. */
    @SuppressWarnings("unchecked")
    private Activity open(int button, int container, int item) throws ClassNotFoundException {
        ((ViewGroup) dashboard.get().findViewById(R.id.new_device_bottom_navigation)).getChildAt(button).performClick();
        // The condition never holds, so this waits out the full 300 ms, giving queued work such as
        // the popup time to appear before its item is tapped.
        TestApp.idleUntil(() -> false, 300);
        // A container of 0 means the nav button starts its screen by itself, as the timers button
        // does in the demo.
        if (container != 0) {
            ((ViewGroup) dashboard.get().findViewById(container)).getChildAt(item).performClick();
        }
        Intent next = shadowOf(dashboard.get()).getNextStartedActivity();
        // The class is loaded by the name in the started intent, so one helper can open any screen
        // a tap leads to. If nothing was started, next is null and this throws.
        return layOut(Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get());
    }

    private static <T extends Activity> T layOut(T screen) {
        View root = screen.getWindow().getDecorView();
        // Exact 480 by 1600 sizes give every view, the history chart included, a real width for
        // readoutAtMiddleOfLastPeriod to halve.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        TestApp.idleUntil(() -> false, 500);
        return screen;
    }

    /** Switches the history to the period, taps the middle of the chart one period back and returns the temperature read-out. */
    private static String readoutAtMiddleOfLastPeriod(NewHistoryActivity history, int periodButton, HistoryChartData.Period period) {
        history.findViewById(periodButton).performClick();
        // The switch is followed by a fresh layout, then all fragments are scanned. Only a page at
        // position 1 whose data source has the requested period and whose data is ready is
        // touched.
        for (Fragment f : layOut(history).getSupportFragmentManager().getFragments()) {
            NewHistoryPageFragment page = f instanceof NewHistoryPageFragment ? (NewHistoryPageFragment) f : null;
            if (page != null && page.position == 1 && page.getView() != null && page.getDataSource().getPeriod() == period && page.isDataReady()) {
                // The chart is the first child of the card found under id 2 of the page view; the
                // read-out comes from the card under id 3.
                View chart = ((ViewGroup) page.getView().findViewById(2).findViewById(R.id.card_view)).getChildAt(0);
                // For example, a chart width of 460 with a right offset of 40 gives x = 0.5 × 420
                // = 210.
                float x = 0.5f * (chart.getWidth() - ChartUtils.getRightOffset());
                long t = SystemClock.uptimeMillis();
                // A down and then an up 50 ms later at the same x and y 10 make a single tap.
                chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
                chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
                return ((TextView) page.getView().findViewById(3).findViewById(R.id.card_text)).getText().toString();
            }
        }
        // Null when no page matched in time; the callers then fail when they call matches on it.
        return null;
    }

    /**
     * Walks the tree depth first and joins the text of every shown TextView, one per line, so the
     * tests can search it with contains.
     */
    private static String shown(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        // The type test sits in the loop condition, so a view that is not a ViewGroup ends the
        // recursion after its own text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void demoButtonShowsTheIntroThenScreensFromTheDemoDataOnly() throws Exception {
        Intent introIntent = openDemo();
        assertEquals(DemoIntroActivity.class.getName(), introIntent.getComponent().getClassName());
        DemoIntroActivity intro = Robolectric.buildActivity(DemoIntroActivity.class, introIntent).setup().get();
        // Position 0 is the list's header.
        ((ListView) intro.findViewById(R.id.main_list)).performItemClick(null, 2, 0);
        TestApp.idleUntil(() -> false, 300);
        assertEquals(intro.getResources().getStringArray(R.array.demo_intro_strings)[1], ((TextView) intro.findViewById(R.id.demo_title)).getText().toString());
        intro.findViewById(R.id.try_now_button).performClick();
        // The try-now button finishes the intro, leaving the dashboard underneath to be checked.
        assertTrue(intro.isFinishing());

        assertEquals("Demo", text(R.id.action_bar_title));
        assertEquals("24.5°", text(R.id.device_sensor_data_temperature));
        assertEquals("52.0%", text(R.id.device_sensor_data_humidity));
        // The demo shows no tutorial: each nav button does its own job at once.
        assertTrue(shown(open(0, R.id.mode_picker_container_left, 0).getWindow().getDecorView()).contains("24.0°"));
        // The progress bar is already gone, so the history shows without waiting for any download.
        assertEquals(View.GONE, open(0, R.id.mode_picker_container_left, 1).findViewById(R.id.history_progress).getVisibility());
        assertTrue(shown(open(0, R.id.mode_picker_container_left, 2).getWindow().getDecorView()).contains("24.0°"));
        // Timers open straight from their nav button in the demo; switching one off stays local.
        Activity timers = open(2, 0, 0);
        assertTrue(shown(timers.getWindow().getDecorView()).contains("Wake up"));
        timers.findViewById(R.id.timer_list_item_switch).performClick();
        ((ViewGroup) dashboard.get().findViewById(R.id.new_device_bottom_navigation)).getChildAt(3).performClick();
        ((ViewGroup) dashboard.get().findViewById(R.id.mode_picker_container_right)).getChildAt(1).performClick();
        // A long wait lets any request from the timer switch or the mode tap reach the server
        // before the log is read.
        TestApp.idleUntil(() -> false, 3000);

        List<String> requests = TestApp.server().requests();
        for (String request : requests.subList(mark, requests.size())) {
            // No request made after mark may carry the demo device id. The request itself is the
            // failure message.
            assertFalse(request, request.contains(DemoUtils.demoDeviceId));
        }
    }

    @Test
    public void aTutorialPageStaysThroughARotation() {
        ActivityController<DemoIntroActivity> intro = Robolectric.buildActivity(DemoIntroActivity.class, openDemo()).setup();
        ((ListView) intro.get().findViewById(R.id.main_list)).performItemClick(null, 2, 0);
        TestApp.idleUntil(() -> false, 300);
        // recreate destroys and creates the activity again, as a rotation does, so the chosen page
        // must come back from saved state.
        intro.recreate();
        TestApp.idleUntil(() -> false, 300);
        TextView title = intro.get().findViewById(R.id.demo_title);
        // A missing title gives null, which fails the comparison with a message instead of
        // throwing.
        assertEquals(intro.get().getResources().getStringArray(R.array.demo_intro_strings)[1], title == null ? null : title.getText().toString());
    }

    @Test
    public void historyShowsTheDemoReadingsOnEachPagesOwnDayInAnyTimeZone() throws Exception {
        openDemo();
        NewHistoryActivity history = (NewHistoryActivity) open(0, R.id.mode_picker_container_left, 1);
        // Saved so the finally block can restore the JVM-wide default zone, which later tests
        // would otherwise inherit.
        TimeZone phone = TimeZone.getDefault();
        try {
            for (String zone : new String[] {"UTC", "GMT+08:00", "GMT-05:00"}) {
                // The same history activity is reused for each zone; each period switch in
                // readoutAtMiddleOfLastPeriod lays the pages out again.
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                // Last Wednesday at noon, and yesterday at noon.
                String week = readoutAtMiddleOfLastPeriod(history, R.id.history_week_layout, HistoryChartData.Period.WEEK);
                // (?s) lets the dot match line breaks, since the read-out spans lines; 26.1° must
                // come before 30.5°.
                assertTrue(zone + ": " + week, week.matches("(?s)26\\.1°.*30\\.5°.*"));
                String day = readoutAtMiddleOfLastPeriod(history, R.id.history_day_layout, HistoryChartData.Period.DAY);
                assertTrue(zone + ": " + day, day.matches("(?s)25\\.2°.*29\\.0°.*"));
            }
        } finally {
            TimeZone.setDefault(phone);
        }
    }

    @Test
    public void onlyLeavingTheDemoSignsOut() {
        openDemo();
        AmbiApplication app = AmbiApplication.getInstance();
        // Recreating must neither start another screen nor drop the demo devices, and the title
        // must still read Demo.
        dashboard.recreate();
        assertNull(shadowOf(dashboard.get()).getNextStartedActivity());
        assertFalse(app.getDeviceManager().getDevices().isEmpty());
        assertEquals("Demo", text(R.id.action_bar_title));

        // Only back followed by a full destroy counts as leaving. Then the device list must be
        // empty and the demo device gone from app data.
        dashboard.get().onBackPressed();
        dashboard.pause().stop().destroy();
        assertTrue(app.getDeviceManager().getDevices().isEmpty());
        assertFalse(app.getAppDataManager().containsDevice(DemoUtils.demoDeviceId));
    }
}
