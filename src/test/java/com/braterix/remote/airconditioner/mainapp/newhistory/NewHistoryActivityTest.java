/*
 * Robolectric tests for the history screen's day, week and month pages. `openHistory` opens the
 * screen from a dashboard. `page` then waits for the pager's fragment for a period, matching on
 * position, the current history type and ready data. `drawn` renders it so each card's drawing
 * code runs over the loaded series. `requested` checks that the matching GET reached the test
 * server. The final three tests use `HistoryChartData` directly with an empty cache and a no-op
 * callback, with no screen open.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.ChartUtils;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.TemperatureRangeView;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.GraphPoint;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.HistoryBar;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.ModeSegment2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The history screen from the launcher: log in, the first unit's dashboard, nav button 0, its
 * history item; each page reads GET /Device2 from the cloud API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewHistoryActivityTest {
    private static final String DEVICE = "dev-3001";
    private ActivityController<DeviceActivity> dashboard;
    private ActivityController<NewHistoryActivity> controller;
    private NewHistoryActivity activity;
    private ViewPager pager;

    /**
     * Reuses a dashboard the test has already opened, so commands sent from it show in today's
     * history.
     */
    private void openHistory() {
        if (dashboard == null) {
            dashboard = TestApp.openDashboard();
        }
        controller = TestApp.openUnitScreen(dashboard, NewHistoryActivity.class, 1);
        activity = controller.get();
        pager = activity.findViewById(R.id.pager);
    }

    @After
    public void close() {
        // Tests that build only `HistoryChartData` leave `controller` null and close nothing.
        if (controller != null) {
            controller.pause().stop().destroy();
            dashboard.stop().destroy();
        }
    }

    /** The page showing the period that many periods ago, once its answer has been drawn. */
    private NewHistoryPageFragment page(int periodsAgo) {
        // A one-element array lets the lambda hand the match back, since a lambda can only capture
        // effectively final locals.
        NewHistoryPageFragment[] found = new NewHistoryPageFragment[1];
        assertTrue(TestApp.idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Checking the history type stops a day page that is still attached from answering
                // after the activity switched to week or month. The data checks make the wait last
                // until the answer has been parsed.
                if (f instanceof NewHistoryPageFragment && ((NewHistoryPageFragment) f).position == periodsAgo
                        && ((NewHistoryPageFragment) f).getHistoryType() == activity.getHistoryType()
                        && ((NewHistoryPageFragment) f).getDataSource() != null && ((NewHistoryPageFragment) f).isDataReady()) {
                    found[0] = (NewHistoryPageFragment) f;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    /** The read-out beside the card with the given view id. */
    private static String readout(NewHistoryPageFragment page, int cardId) {
        // The card id is the view id the page gave that card. The read-out is the `card_text` view
        // inside it.
        return ((TextView) page.getView().findViewById(cardId).findViewById(R.id.card_text)).getText().toString();
    }

    /** Draws the page as the screen would, so each card's drawing runs over the answer's data. */
    private static NewHistoryPageFragment drawn(NewHistoryPageFragment page) {
        View view = page.getView();
        // `Bitmap.createBitmap` throws on a zero width or height, so a page not yet measured still
        // gets a 1×1 canvas.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        return page;
    }

    private static boolean requested(String type, Date start) {
        // The start is formatted in UTC with this exact pattern, because `TestApp.sent` compares
        // against the query string as sent.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Searching from request 0 matches the request anywhere in this test's traffic.
        return TestApp.sent(0, "GET /Device2?device_id=" + DEVICE + "&type=" + type + "&start=" + utc.format(start));
    }

    @Test
    public void dayWeekAndMonthPagesShowTheUnitsHistory() {
        dashboard = TestApp.openDashboard();
        TestApp.pickMode(dashboard, 1);
        openHistory();

        // A day page for each day since the unit was set up (30 days ago), the newest last; today's
        // answer holds the temperature target just sent from the dashboard.
        int days = pager.getAdapter().getCount();
        // Thirty days since setup plus today gives 31 pages. The range allows one either way for
        // where the day boundary falls.
        assertTrue(String.valueOf(days), days >= 30 && days <= 32);
        // The newest period is the last page, so opening lands on index `days - 1`, and `page(0)`
        // is today.
        assertEquals(days - 1, pager.getCurrentItem());
        NewHistoryPageFragment today = drawn(page(0));
        assertTrue(requested("day", ChartUtils.getDateDaysAgo(0)));
        ModeSegment2[] modes = today.getDataSource().getControlTargets();
        assertEquals(ControlMode.TEMPERATURE, modes[modes.length - 1].mode);
        // Matches a reading such as "23.5°" followed by any text, including line breaks through
        // `(?s)`.
        assertTrue(readout(today, 3), readout(today, 3).matches("(?s)\\d+\\.\\d°.*"));

        // One page left is one period back, so `page(1)` is yesterday.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        page(1);
        assertTrue(requested("day", ChartUtils.getDateDaysAgo(1)));

        activity.findViewById(R.id.history_week_layout).performClick();
        NewHistoryPageFragment week = drawn(page(0));
        assertTrue(requested("week", ChartUtils.getDateWeeksAgo(0)));
        assertTrue(week.getDataSource().getMonthAppliances().length > 0);
        assertNotNull(week.getView().findViewById(15));

        activity.findViewById(R.id.history_month_layout).performClick();
        NewHistoryPageFragment month = drawn(page(0));
        assertTrue(requested("month", ChartUtils.getDateMonthsAgo(0)));
        HistoryBar[] monthDays = month.getDataSource().getIndoorMinMax();
        // The last month bar starts at the month's progress fraction. A 0.001 tolerance absorbs
        // float rounding.
        assertEquals(ChartUtils.getMonthProgress(), monthDays[monthDays.length - 1].start, 0.001f);
        assertTrue(readout(month, 23), readout(month, 23).startsWith("H"));
    }

    @Test
    public void tapOnACardMovesTheReadoutOfEveryCard() {
        openHistory();
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        NewHistoryPageFragment yesterday = page(1);
        View modeBar = yesterday.getView().findViewById(2).findViewById(R.id.card_view);
        View card = ((ViewGroup) modeBar).getChildAt(0);
        // The tap falls a quarter of the way across the plotted width, which excludes the right
        // offset. For a card 1000 px wide with a 100 px offset, x is 225, and every card is then
        // expected to show its value at fraction 0.25.
        float x = 0.25f * (card.getWidth() - ChartUtils.getRightOffset());
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));

        // After the tap the card's text holds two readings, not the single one shown before any
        // tap.
        assertTrue(readout(yesterday, 3), readout(yesterday, 3).matches("(?s)\\d+\\.\\d°.*\\d+\\.\\d°.*"));
        for (NewHistoryPageFragment.CardViewHolder holder : yesterday.cards) {
            // Each holder's text must equal what its chart formats at the same fraction. This
            // shows the tap was passed on to every card, not just the tapped one.
            assertEquals(holder.cardView.formatValue(0.25f, yesterday.getDataSource()).toString(), holder.text.getText().toString());
        }
    }

    @Test
    public void compareOverlaysTheChosenDay() {
        openHistory();
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        NewHistoryPageFragment yesterday = page(1);
        // Compare picks the page shown, yesterday, as the day to overlay. The pager then returns
        // to the last page, today.
        activity.findViewById(R.id.history_compare_layout).performClick();
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);

        NewHistoryPageFragment today = drawn(page(0));
        assertTrue(today.getDataSource().isFromRemote());
        // The stand-in repeats one day's readings: yesterday's are told from today's by running to midnight.
        GraphPoint[] chosen = yesterday.getDataSource().getIndoorTemps();
        GraphPoint[] overlaid = today.getDataSource().getIndoorTempsFromProvider();
        assertEquals(chosen.length, overlaid.length);
        for (int i = 0; i < chosen.length; i++) {
            // Values must match exactly. Positions get 0.0001 of slack because they are float
            // fractions of the day recomputed for the overlay.
            assertEquals(chosen[i].value, overlaid[i].value, 0);
            assertEquals(chosen[i].position, overlaid[i].position, 0.0001);
        }
        String date = ((TextView) activity.findViewById(R.id.new_device_actionbar).findViewById(R.id.device_title_date)).getText().toString();
        // With an overlay the title holds both dates, joined by " / ".
        assertTrue(date, date.contains(" / "));
    }

    @Test
    public void roomDropdownReopensForTheOtherUnitAndAttributionOpensItsPage() {
        openHistory();
        activity.findViewById(R.id.history_darksky_attribution).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The attribution opens its page through an `ACTION_VIEW` intent carrying the page address
        // as data.
        assertEquals("https://darksky.net/poweredby/", page.getDataString());

        // The room switch starts the same screen for the other unit with its `device_id` and
        // finishes this one, rather than reloading in place.
        TestApp.pickRoom(activity, "Bedroom");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dev-3002", next.getStringExtra("device_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScrollOfThePageShownCarriesToPagesOpenedLater() {
        openHistory();
        NewHistoryPageFragment today = page(0);
        // What the page's scroll listener reports when the user scrolls the page shown.
        activity.updateScroll(today, 120);
        pager.setCurrentItem(pager.getCurrentItem() - 2);
        assertEquals(120, page(2).getArguments().getInt("scroll"));
    }

    @Test
    public void weekProgressIsWhereTheWeeksOwnPositionsPutNow() {
        HistoryChartData week = new HistoryChartData(DEVICE, () -> { }, new HistoryDataCache(new HashMap<>()));
        // Loads the current week (0 weeks ago) with a scroll of 0, then waits until `isLoaded`
        // reports the answer parsed.
        week.loadWeek(0, 0);
        assertTrue(TestApp.idleUntil(week::isLoaded));
        ModeSegment2[] modes = week.getControlTargets();
        // The last target runs until now; the week's progress is the end of the current hour (of
        // the next, should the hour turn meanwhile), not a day later.
        float now = modes[modes.length - 1].end;
        float progress = ChartUtils.getWeekProgress();
        // 2 / 168 is two hours as a fraction of the 168-hour week. Progress may run at most that
        // far past the last target's end.
        assertTrue(now + " vs " + progress, progress >= now && progress <= now + 2 / 168f);
    }

    @Test
    public void aDayAskedForBeforeItsAnswerIsBuiltAgainWhenTheAnswerComes() {
        HistoryChartData day = new HistoryChartData(DEVICE, () -> { }, new HistoryDataCache(new HashMap<>()));
        // Asks for yesterday and reads the series before the answer arrives. The series must then
        // be empty, not null, and filled once loading finishes.
        day.loadDay(1, 0);
        // A tap on a card before the answer reads the series.
        assertEquals(0, day.getIndoorTemps().length);
        assertTrue(TestApp.idleUntil(day::isLoaded));
        assertTrue(day.getIndoorTemps().length > 0);
    }

    @Test
    public void monthRangesScaleToEveryDay() {
        HistoryChartData month = new HistoryChartData(DEVICE, () -> { }, new HistoryDataCache(new HashMap<>()));
        HistoryBar[] indoor = month.buildMinMax(Arrays.asList(day("2024-05-01", 25, 22), day("2024-05-02", 30, 18)));
        HistoryBar[] outdoor = month.buildMinMax(Arrays.asList(day("2024-05-01", 28, 24), day("2024-05-02", 33, 20)));
        // 33 is the second day's outdoor maximum and 18 the second day's indoor minimum. The range
        // must span both series across every day.
        assertEquals(33, TemperatureRangeView.maxTemperature(indoor, outdoor), 0);
        assertEquals(18, TemperatureRangeView.minTemperature(indoor, outdoor), 0);
    }

    /**
     * Builds one day of the month answer. Humidity is fixed because only temperature feeds the
     * range asserted.
     */
    private static JsonObject day(String date, float max, float min) {
        return new JsonParser().parse("{\"date\":\"" + date + "\",\"data\":{\"temperature\":{\"max\":" + max + ",\"min\":" + min
                + "},\"humidity\":{\"max\":60,\"min\":50}}}").getAsJsonObject();
    }
}
