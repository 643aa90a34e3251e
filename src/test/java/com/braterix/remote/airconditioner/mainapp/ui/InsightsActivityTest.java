/*
 * Checks the insights screen against the server's analytics for one unit: setup opens the
 * dashboard, waits for its analytics fetch and opens InsightsActivity from it. Helpers switch the
 * pager to a page, find that page's fragment by its index, and draw a chart into a bitmap before
 * its data is compared. The expected numbers come from a direct call to the same analytics
 * endpoint, compared within tolerances. Other tests check that a comfort feedback sent from the
 * dashboard comes back in a later fetch after signing out and in, and that an information tooltip
 * records its hint as seen.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.TestApp;
import com.braterix.remote.airconditioner.login.LoginActivity;
import com.braterix.remote.airconditioner.mainapp.core.StatsData;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.settings.SettingsActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The insights screen from the launcher: log in, the first unit's dashboard (which fetches the
 * unit's GET /Analytics), nav button 0, its insights item.
 */
@RunWith(RobolectricTestRunner.class)
public class InsightsActivityTest {
    /**
     * The unit whose analytics, feedback and requests the tests check.
     */
    private static final String DEVICE = "dev-3001";
    /**
     * Kept open under the insights screen; one test replaces it with a new dashboard after signing
     * out and in again.
     */
    private ActivityController<DeviceActivity> dashboard;
    private ActivityController<InsightsActivity> controller;
    private InsightsActivity activity;

    @Before
    public void openInsights() {
        dashboard = TestApp.openDashboard();
        StatsData stats = AmbiApplication.getInstance().getAppDataManager().getPower(DEVICE);
        // The insights screen reads these stats, so they must be loaded before it opens.
        assertTrue(TestApp.idleUntil(stats::isLoaded));
        // Checks the requests from index 0 on, that is, the fetch made by opening the dashboard.
        assertTrue(TestApp.sent(0, "GET /Analytics?user_id=1001&device_id=" + DEVICE));
        // Opens the insights screen through nav item 0 of the dashboard.
        controller = TestApp.openUnitScreen(dashboard, InsightsActivity.class, 0);
        activity = controller.get();
    }

    @After
    public void close() {
        // Insights is closed before the dashboard under it.
        controller.pause().stop().destroy();
        dashboard.stop().destroy();
    }

    /** Shows the pager's page and returns its view. */
    private View page(int index) {
        ((ViewPager) activity.findViewById(R.id.login_pager)).setCurrentItem(index, false);
        // Fixed 200 ms wait for the page's fragment to be created.
        TestApp.idleUntil(() -> false, 200);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Every fragment in the manager is taken to be an InsightsFragment; the one whose
            // index matches the page is returned.
            if (((InsightsActivity.InsightsFragment) f).index == index) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + index);
    }

    /** Shows the pager's page and returns its view with the given id, which is shown and drawn. */
    private <T extends View> T onPage(int index, int id) {
        T view = page(index).findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Drawing runs the chart's render code; Bitmap.createBitmap rejects a width or height of
        // 0, so the view must also be laid out.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * The set's values are those under key in the stand-in's answer, to delta: the stand-in works
     * some out over windows that move on with the clock between the app's request and the test's.
     */
    private static void assertValues(JSONArray expected, String key, IDataSet<?> set, double delta) throws JSONException {
        // Counts must match before values are compared entry by entry, each within delta.
        assertEquals(expected.length(), set.getEntryCount());
        for (int i = 0; i < expected.length(); i++) {
            assertEquals(expected.getJSONObject(i).getDouble(key), set.getEntryForIndex(i).getVal(), delta);
        }
    }

    @Test
    public void sixChartsDrawTheUnitsAnalytics() throws Exception {
        // The test's own fetch of the analytics supplies the expected values.
        JSONObject data = TestApp.call("GET", "/Analytics?user_id=1001&device_id=" + DEVICE, null).getJSONObject("data");
        CombinedChart running = onPage(0, R.id.insight_ac_running_chart);
        // Running time is compared within 0.11, the widest tolerance used here.
        assertValues(data.getJSONArray("ac_running_time"), "value", running.getData().getBarData().getDataSetByIndex(0), 0.11);

        onPage(1, R.id.insight_ac_set_points_chart);
        JSONArray setPoints = data.getJSONArray("ac_set_points");
        double total = 0;
        for (int i = 0; i < setPoints.length(); i++) {
            total += setPoints.getJSONObject(i).getDouble("value");
        }
        String title = ((TextView) page(1).findViewById(R.id.insight_chart_title)).getText().toString();
        // Takes the text after the title's last space and drops its final character: a title
        // ending in " 22.5°" gives 22.5.
        double average = Double.parseDouble(title.substring(title.lastIndexOf(' ') + 1, title.length() - 1));
        // The shown average is the mean of the set-point values converted by toDisplayTemperature,
        // within 0.2.
        assertEquals(AmbiApplication.toDisplayTemperature(total / setPoints.length()), average, 0.2);

        LineChart indoor = onPage(2, R.id.insight_temperature_humidity_chart);
        assertValues(data.getJSONObject("temperature_and_humidity").getJSONArray("indoor"), "temperature", indoor.getData().getDataSetByIndex(0), 0.001);

        BarChart modes = onPage(3, R.id.insight_modes_usage_chart);
        JSONArray usages = data.getJSONArray("mode_usage");
        // Only the last mode_usage entry is compared; comfort is data set 0, temperature is data
        // set 1, each at entry 0.
        JSONObject usage = usages.getJSONObject(usages.length() - 1).getJSONObject("values");
        assertEquals(usage.getDouble("comfort"), modes.getData().getDataSetByIndex(0).getEntryForIndex(0).getVal(), 0.011);
        assertEquals(usage.getDouble("temperature"), modes.getData().getDataSetByIndex(1).getEntryForIndex(0).getVal(), 0.011);

        ScatterChart feedback = onPage(4, R.id.insight_feedbacks_chart);
        int points = 0;
        // Points are summed across every scatter data set and must equal the length of
        // comfort_map's second array.
        for (IDataSet<?> set : feedback.getData().getDataSets()) {
            points += set.getEntryCount();
        }
        assertEquals(data.getJSONArray("comfort_map").getJSONArray(1).length(), points);

        RadarChart factors = onPage(5, R.id.insight_comfort_factors_chart);
        assertValues(data.getJSONArray("comfort_factors"), "value", factors.getData().getDataSetByIndex(0), 0.001);
    }

    @Test
    public void aComfortFeedbackIsOnTheComfortMapTheNextAnalyticsFetchBrings() {
        ViewGroup ray = dashboard.get().findViewById(R.id.device_detail_ui_ray_menu);
        // Opens the ray menu before a feedback option is chosen.
        ray.getChildAt(0).performClick();
        TestApp.idleUntil(() -> false, 500);
        int mark = TestApp.server().requests().size();
        // "A bit warm" is feedback 1, which the app puts on its comfort map at once.
        ray.getChildAt(2).performClick();
        // The last entry of the app's comfort map is the one just added.
        List<StatsData.HistoryEntry> map = AmbiApplication.getInstance().getAppDataManager().getPower(DEVICE).getComfortMap().entries;
        StatsData.HistoryEntry added = map.get(map.size() - 1);
        assertTrue(TestApp.sent(mark, "PUT /UserFeedback", "feedback=1"));
        // The dashboard fetches the analytics again after 4 min 45 s of the phone's clock; signed
        // out and in again, it fetches them at once.
        SettingsActivity settings = TestApp.openFromMenu(dashboard.get(), SettingsActivity.class, 2).get();
        settings.findViewById(R.id.settings_signout_button).performClick();
        TestApp.idleUntil(() -> false, 300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> false, 300);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Replaces the field so close() destroys the new dashboard.
        dashboard = TestApp.openDashboard();
        List<StatsData.HistoryEntry> fetched = AmbiApplication.getInstance().getAppDataManager().getPower(DEVICE).getComfortMap().entries;
        // The last fetched entry must fall within 60000 ms, one minute, of the entry added
        // locally.
        assertTrue(TestApp.idleUntil(() -> !fetched.isEmpty() && Math.abs(fetched.get(fetched.size() - 1).timestamp.getTime() - added.timestamp.getTime()) < 60000));
        // Value 1.0 matches the feedback=1 that was sent.
        assertEquals(1.0, fetched.get(fetched.size() - 1).value, 0);
        assertEquals(added.temperature, fetched.get(fetched.size() - 1).temperature, 0);
    }

    @Test
    public void informationButtonShowsTheTooltipUntilGotIt() {
        page(0).findViewById(R.id.insights_button_information).performClick();
        TestApp.idleUntil(() -> false, 300);
        ViewGroup tooltips = page(0).findViewById(R.id.tooltip_main_container);
        // The information button adds exactly one tooltip to the page.
        assertEquals(1, tooltips.getChildCount());
        String explainer = activity.getString(R.string.Insights_AcRunTimeExplainer);
        assertTrue(containsText(tooltips, explainer));

        // The tooltip's "button"-tagged view dismisses it and empties the container.
        tooltips.findViewWithTag("button").performClick();
        assertEquals(0, tooltips.getChildCount());
        // Defaults to an empty string when no hint has been recorded yet.
        String seen = AmbiApplication.getInstance().getPrefs().getString("SP_HINTS_SEEN", "");
        // The seen hints must include the run-time header's title; the message shows the stored
        // text on failure.
        assertTrue(seen, seen.contains(activity.getString(R.string.Insights_AcRunTimeHeaderTitle)));
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
