/*
 * Shows usage insights for one device as a pager of six pages, one per InsightType in INSIGHTS
 * order, over a blurred background. startActivity packs the device, appliance, background,
 * location and room into the intent, and onCreate reads them back. Each page fragment gets its
 * index, the device id and a location-and-room title as arguments. Each fragment loads the
 * device's StatsData, picks the chart for its type and has InsightsChartBinder fill it. It shows a
 * no-data panel when the binder reports nothing, and a row of dots tracks the selected page.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.baseactivity.BaseFragmentActivity;
import com.braterix.remote.airconditioner.mainapp.core.StatsData;
import com.braterix.remote.airconditioner.mainapp.insights.InsightsChartBinder;
import com.braterix.remote.airconditioner.mainapp.settings.BackgroundPickerActivity;
import com.braterix.remote.airconditioner.mainapp.tooltip.ToolTipLayout;
import com.braterix.remote.airconditioner.mainapp.tooltip.TooltipManager;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.views.AcSetPointsChart;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.charts.ScatterChart;

import java.util.ArrayList;
import java.util.List;

public class InsightsActivity extends BaseFragmentActivity {
    /**
     * Argument and extra keys shared by startActivity, onCreate and the page fragments.
     */
    public static final String ARG_INDEX = "index";
    static final String EXTRA_DEVICE_ID = "device_id";
    static final String EXTRA_APPLIANCE_ID = "appliance_id";
    static final String IMAGE_DATA_EXTRA = "image_url";
    static final String EXTRA_LOCATION = "location";
    static final String EXTRA_ROOM_NAME = "room_name";

    // Page order of the insights pager
    static final InsightType[] INSIGHTS = {
            InsightType.AC_RUNNING_TIME,
            InsightType.AVERAGE_AC_SET_POINTS,
            InsightType.TEMPERATURE_HUMIDITY,
            InsightType.MODE_USAGE,
            InsightType.COMFORT_FEEDBACK_LEARNED,
            InsightType.COMFORT_FACTORS
    };

    /**
     * Empty defaults let a launch without extras still build valid fragment arguments; with both
     * location and room empty, the title becomes " - ".
     */
    String mDeviceId = "";
    String mRoomName = "";
    String mLocation = "";
    String mApplianceId = "";
    ViewPager mPager;
    /**
     * Falls back to the background given by getBackgroundResource(null) and is replaced by the
     * intent extra when present.
     */
    int mResId = AmbiUtils.getBackgroundResource(null);

    LinearLayout mDots;

    /**
     * The background resource id is resolved here from the device id and stored as an int under
     * IMAGE_DATA_EXTRA.
     */
    public static void startActivity(Activity activity, String deviceId, String applianceId,
                                     String location, String roomName) {
        Intent intent = new Intent(activity, InsightsActivity.class);
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_APPLIANCE_ID, applianceId);
        intent.putExtra(IMAGE_DATA_EXTRA, AmbiUtils.getBackgroundResource(deviceId));
        intent.putExtra(EXTRA_LOCATION, location);
        intent.putExtra(EXTRA_ROOM_NAME, roomName);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras every field keeps its default; with extras, each missing key falls back
        // to the same default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mDeviceId = extras.getString(EXTRA_DEVICE_ID, "");
            mApplianceId = extras.getString(EXTRA_APPLIANCE_ID, "");
            mResId = extras.getInt(IMAGE_DATA_EXTRA, AmbiUtils.getBackgroundResource(null));
            mRoomName = extras.getString(EXTRA_ROOM_NAME, "");
            mLocation = extras.getString(EXTRA_LOCATION, "");
        }

        setContentView(R.layout.activity_insights);
        setTitle(getString(R.string.CommonString_Insights));

        mDots = (LinearLayout) findViewById(R.id.activity_pager_indicator);

        mPager = (ViewPager) findViewById(R.id.login_pager);
        // Limits the pages the pager keeps built to one on each side of the current page.
        mPager.setOffscreenPageLimit(1);
        // FragmentPagerAdapter calls getItem only when it has no fragment for that position yet,
        // so each fragment's arguments capture the fields at that moment.
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int pos) {
                Bundle args = new Bundle();
                args.putInt(ARG_INDEX, pos);
                args.putString(EXTRA_DEVICE_ID, mDeviceId);
                // With location "Home" and room "Bedroom" the title is "Home - Bedroom"; the
                // fragment uses it as the chart title.
                args.putString("title", mLocation + " - " + mRoomName);
                InsightsFragment fragment = new InsightsFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return INSIGHTS.length;
            }
        });
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Rebuilds the indicator on every page change so only the selected dot is active.
            @Override
            public void onPageSelected(int position) {
                setDots(position);
            }
        });
        // Marks the first dot active up front, before any page change is reported.
        setDots(0);

        mPager.setCurrentItem(0);

        // The bitmap is looked up for the device and the stored resource id, then passed through
        // AmbiUtils.blurBitmap with the value 16 before it is shown.
        Bitmap bmp = BackgroundPickerActivity.getBitmap(this, mDeviceId, mResId);
        ImageView background = (ImageView) findViewById(R.id.insights_background);
        bmp = AmbiUtils.blurBitmap(this, bmp, 16);
        background.setImageBitmap(bmp);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back steps to the previous page and leaves the screen only from the first page.
     */
    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() != 0)
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        else {
            finish();
        }
    }

    /**
     * All dots are recreated each call. For the six pages and num 2, the third dot gets the active
     * image and the rest the inactive one, each padded by 6 dp converted to pixels.
     */
    void setDots(int num) {
        mDots.removeAllViews();
        for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
            int p = AmbiUtils.dpToPx(this, 6);
            ImageView dot = new ImageView(this);
            dot.setImageResource(num == i ? R.drawable.icn_pager_active : R.drawable.icn_pager_inactive);
            dot.setPadding(p, p, p, p);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mDots.addView(dot, lp);
        }
    }

    /**
     * Each constant bundles the resources for one page: header title, content layout, header icon,
     * explainer text, and the no-data text and image.
     */
    static enum InsightType {
        AC_RUNNING_TIME(
                R.string.Insights_AcRunTimeHeaderTitle,
                R.layout.insights_ac_running_time,
                R.drawable.icn_monitoring_time,
                R.string.Insights_AcRunTimeExplainer,
                R.string.Insights_AcRunTimeNoData,
                R.drawable.img_no_data_run_time
        ),
        AVERAGE_AC_SET_POINTS(
                R.string.Insights_AcSetPointsHeaderTitle,
                R.layout.insights_ac_set_points,
                R.drawable.icn_ac_set_point,
                R.string.Insights_AcSetPointsExplainer,
                R.string.Insights_AcSetPointsNoData,
                R.drawable.img_no_data_avg_ac_set
        ),
        TEMPERATURE_HUMIDITY(
                R.string.Insights_TempHumidHeaderTitle,
                R.layout.insights_temperature_humidity,
                R.drawable.icn_humidity_temp,
                R.string.Insights_TempHumidExplainer,
                R.string.Insights_TemperatureHumidityIndoorNoData,
                R.drawable.img_no_data_temp_hum
        ),
        MODE_USAGE(
                R.string.Insights_ModeUsageHeaderTitle,
                R.layout.insights_modes_usage,
                R.drawable.icn_mode_usage,
                R.string.Insights_ModeUsageExplainer,
                R.string.Insights_ModeUsageNoData,
                R.drawable.img_no_data_mode_usage
        ),
        COMFORT_FEEDBACK_LEARNED(
                R.string.Insights_ComfortFeedbackHeaderTitle,
                R.layout.insights_feedbacks,
                R.drawable.icn_comfort_feedback,
                R.string.Insights_ComfortFeedbackExplainer,
                R.string.Insights_ComfortFeedbackNoData,
                R.drawable.img_no_data_comfort_map
        ),
        COMFORT_FACTORS(
                R.string.Insights_ComfortFactorsHeaderTitle,
                R.layout.insights_comfort_factors,
                R.drawable.icn_comfort_factors,
                R.string.Insights_ComfortFactorsExplainer,
                R.string.Insights_ComfortFactorsNoData,
                R.drawable.img_no_data_factor_importance
        );

        /**
         * All six ids default to 0, and the constructor sets every one of them.
         */
        int titleRes = 0, explainerRes = 0, noDataTextRes = 0, noDataImageRes = 0, layoutRes = 0, iconRes = 0;

        /**
         * Arguments come in the order title, layout, icon, explainer, no-data text, no-data image,
         * which differs from the field order, so new entries must follow the constructor.
         */
        InsightType(int titleRes, int layoutRes, int iconRes, int explainerRes, int noDataTextRes, int noDataImageRes) {
            this.titleRes = titleRes;
            this.explainerRes = explainerRes;
            this.layoutRes = layoutRes;
            this.iconRes = iconRes;
            this.noDataImageRes = noDataImageRes;
            this.noDataTextRes = noDataTextRes;
        }

        public int getLayoutRes() {
            return layoutRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        /**
         * The strings are resolved through the application context at call time, not stored.
         */
        public String getExplainer() {
            return AmbiApplication.getInstance().getString(explainerRes);
        }

        public String getNoDataText() {
            return AmbiApplication.getInstance().getString(noDataTextRes);
        }

        public int getNoDataImageRes() {
            return noDataImageRes;
        }

        /**
         * Returns the localized header title; the fragment uses it both as the page heading and as
         * the tooltip title.
         */
        @Override
        public String toString() {
            return AmbiApplication.getInstance().getString(titleRes);
        }
    }

    /**
     * Built by the pager adapter, which supplies the index, title and device id read in onCreate;
     * onCreate requires those arguments to be set.
     */
    public static class InsightsFragment extends BaseFragment {
        int index = 0;
        String title = "";
        String deviceId = "";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            index = getArguments().getInt(ARG_INDEX, 0);
            title = getArguments().getString("title", "");
            deviceId = getArguments().getString(EXTRA_DEVICE_ID, "");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            // Stats are fetched for the device id each time the view is created and are shared by
            // the binder and the temperature page.
            final StatsData data = AmbiApplication.getInstance().getAppDataManager().getPower(deviceId);

            final InsightsChartBinder binder = new InsightsChartBinder(inflater, data);

            View layout = inflater.inflate(R.layout.insights_fragment, container, false);
            final AutoResizeTextView name = (AutoResizeTextView) layout.findViewById(R.id.insights_main_title);
            ImageView icon = (ImageView) layout.findViewById(R.id.insights_title_icon);
            // The index maps into INSIGHTS order: index 3, for example, gives MODE_USAGE and a bar
            // chart.
            final InsightType insight = INSIGHTS[index];
            final ToolTipLayout rootView = (ToolTipLayout) layout.findViewById(R.id.tooltip_main_container);

            // Closing finishes the whole activity, not just this page.
            layout.findViewById(R.id.insights_button_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            // Each tap builds a new TooltipManager that anchors the insight's title and explainer
            // to the heading inside the ToolTipLayout.
            layout.findViewById(R.id.insights_button_information).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new TooltipManager(getActivity())
                            .addTooltip(rootView, name, insight.toString(), Gravity.BOTTOM, true, insight.getExplainer())
                            .showTooltip(insight.toString(), true);
                }
            });

            name.setText(insight.toString());
            icon.setImageResource(insight.getIconRes());

            FrameLayout mainFrame = (FrameLayout) layout.findViewById(R.id.insights_content_frame);
            // A zero layout id leaves the content frame empty and skips all chart binding.
            if (insight.getLayoutRes() != 0) {
                boolean dataPresent = false;
                // Inflated without a parent and then added to the frame. chartTitle is optional in
                // the layout and, when present, gets the location-and-room title.
                View content = inflater.inflate(insight.getLayoutRes(), null);
                mainFrame.addView(content);
                AutoResizeTextView chartTitle = (AutoResizeTextView) content.findViewById(R.id.insight_chart_title);
                if (chartTitle != null) {
                    chartTitle.setText(title);
                }

                // Each case adds its chart here so the shared code below can show or hide it
                // according to dataPresent.
                List<View> hiddenViews = new ArrayList<>();
                switch (insight) {
                    case AC_RUNNING_TIME: {
                        CombinedChart chart = (CombinedChart) content.findViewById(R.id.insight_ac_running_chart);
                        dataPresent = binder.bindCombinedChart(content, chart);
                        hiddenViews.add(chart);
                        break;
                    }
                    case TEMPERATURE_HUMIDITY: {
                        // The outdoor no-data panel starts hidden and is shown only if the outdoor
                        // series binds no data.
                        View noData2 = content.findViewById(R.id.insights_no_data_root_2);
                        noData2.setVisibility(View.GONE);
                        LineChart chartIndoor = (LineChart) content.findViewById(R.id.insight_temperature_humidity_chart);
                        // Only the indoor result sets dataPresent, so the main no-data panel
                        // reflects indoor data alone.
                        dataPresent = binder.bindLineChart(chartTitle, data.getIndoorTemps(), chartIndoor);
                        hiddenViews.add(chartIndoor);
                        LineChart chartOutdoor = (LineChart) content.findViewById(R.id.insight_temperature_humidity_chart_2);
                        chartOutdoor.setVisibility(View.VISIBLE);
                        AutoResizeTextView chartOutdoorTitle = (AutoResizeTextView) content.findViewById(R.id.insight_chart_title_2);
                        // The outdoor chart has its own title and is hidden separately, outside
                        // hiddenViews, when it has no data. Its panel reuses this insight's
                        // no-data image with an outdoor text.
                        boolean dataPresentOutdoor = binder.bindLineChart(chartOutdoorTitle, data.getOutdoorTemps(), chartOutdoor);
                        if (!dataPresentOutdoor) {
                            noData2.setVisibility(View.VISIBLE);
                            TextView noDataText = (TextView) content.findViewById(R.id.insight_no_data_text_2);
                            noDataText.setText(AmbiApplication.getInstance().getString(R.string.Insights_TemperatureHumidityOutdoorNoData));
                            ImageView noDataImage = (ImageView) content.findViewById(R.id.insight_no_data_img_2);
                            noDataImage.setImageResource(insight.getNoDataImageRes());
                            chartOutdoor.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case MODE_USAGE: {
                        BarChart chart = (BarChart) content.findViewById(R.id.insight_modes_usage_chart);
                        dataPresent = binder.bindBarChart(content, chart);
                        hiddenViews.add(chart);
                        break;
                    }
                    case COMFORT_FEEDBACK_LEARNED: {
                        ScatterChart chart = (ScatterChart) content.findViewById(R.id.insight_feedbacks_chart);
                        dataPresent = binder.bindScatterChart(content, chart);
                        hiddenViews.add(chart);
                        break;
                    }
                    case COMFORT_FACTORS: {
                        RadarChart chart = (RadarChart) content.findViewById(R.id.insight_comfort_factors_chart);
                        dataPresent = binder.bindRadarChart(content, chart);
                        hiddenViews.add(chart);
                        break;
                    }
                    case AVERAGE_AC_SET_POINTS: {
                        // The set-points binder also receives the location-and-room title.
                        AcSetPointsChart chart = (AcSetPointsChart) content.findViewById(R.id.insight_ac_set_points_chart);
                        dataPresent = binder.bindSetPointsChart(content, chart, title);
                        hiddenViews.add(chart);
                        break;
                    }
                }

                // The no-data panel is filled with this insight's text and image whether or not it
                // ends up shown; layouts without the panel skip this.
                View noData = content.findViewById(R.id.insights_no_data_root);

                if (noData != null) {
                    TextView noDataText = (TextView) noData.findViewById(R.id.insight_no_data_text);
                    ImageView noDataImage = (ImageView) noData.findViewById(R.id.insight_no_data_img);
                    noDataText.setText(insight.getNoDataText());
                    noDataImage.setImageResource(insight.getNoDataImageRes());
                }

                // The no-data panel and the collected charts are shown in turn: with no data the
                // panel shows and the charts are hidden, otherwise the reverse.
                if (!dataPresent) {
                    if (noData != null)
                        noData.setVisibility(View.VISIBLE);
                    for (View view : hiddenViews)
                        view.setVisibility(View.GONE);
                } else {
                    if (noData != null)
                        noData.setVisibility(View.GONE);
                    for (View view : hiddenViews)
                        view.setVisibility(View.VISIBLE);
                }
            }

            return layout;
        }
    }
}
