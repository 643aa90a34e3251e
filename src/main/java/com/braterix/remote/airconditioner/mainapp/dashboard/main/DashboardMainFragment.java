/*
 * Shows one device's dashboard: a vertically draggable handle over a circular chart, plus a
 * ray-style feedback menu used in comfort and humidex modes. refreshTask reads the device's
 * controller status, mode and settings from the shared registry. It picks one screen: offline,
 * processing, no paired AC, loading, or the current mode. The fragment passes itself to
 * modeDisplay as ColorScale and PowerToggleListener, and its getMidColors, getLowColors and
 * getHighColors turn a drag fraction into a stored setting. All deferred UI work goes through one
 * Handler, which onPause empties. circleView and feedbackPanel exist only after the root's first
 * non-zero layout, and the first sync waits for the drag container to be measured.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.main;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.core.DeviceRegistry;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceFragment;
import com.braterix.remote.airconditioner.mainapp.dashboard.chart.ChartRenderer;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.ColorScale;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.PowerToggleListener;
import com.braterix.remote.airconditioner.mainapp.dashboard.controls.SliderMath;
import com.braterix.remote.airconditioner.mainapp.dashboard.views.ConstrainedDragAndDropView;
import com.braterix.remote.airconditioner.mainapp.demo.DemoUtils;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.views.GestureView;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceStatus;

import java.util.ArrayList;
import java.util.List;

public class DashboardMainFragment extends BaseFragment implements ColorScale, PowerToggleListener, RayMenuController.ItemSelectedListener {
    /**
     * Static, so it is shared by every instance; while true, onActivityCreated restores saved
     * state before calling the superclass.
     */
    private static boolean restoreState = true;

    /**
     * Key for every registry lookup; onCreateView fills it from the "device_id" argument only when
     * it is still null.
     */
    String deviceId;

    @BindView(R.id.main_ui_temperature_text)
    TextView mTemperatureText;

    @BindView(R.id.main_ui_temperature_drag)
    FrameLayout mTemperatureDrag;

    @BindView(R.id.main_ui_moveable)
    View mSwipeZone;

    @BindView(R.id.main_ui_temperature_drag_pager)
    ViewGroup mTemperatureCircle;

    @BindView(R.id.main_ui_temperature_icon)
    ImageView mTemperatureIcon;

    @BindView(R.id.main_ui_constraint)
    ConstrainedDragAndDropView mVerticalContainer;

    @BindView(R.id.main_ui_device_status_text)
    TextView mDeviceStatusText;

    @BindView(R.id.main_ui_device_status)
    ImageView mDeviceStatusIcon;

    @BindView(R.id.main_ui_temperature_loading)
    ProgressBar mLoading;

    @BindView(R.id.main_ui_top_temperature)
    TextView mTopTemp;
    @BindView(R.id.main_ui_bottom_temperature)
    TextView mBottomTemp;

    @BindView(R.id.main_ui_off_text)
    AutoResizeTextView mOff;

    /**
     * Null until the root has a non-zero height; updateTemperatureCircle and the AWAY branch of
     * renderCurrentMode do nothing with it while it is null.
     */
    ChartRenderer circleView;

    AwayModeController modeDisplay;

    /**
     * Built in the same first-layout callback as circleView.
     */
    RayMenuController feedbackPanel;

    /**
     * Set by showFeedbackPanel and cleared by alignWithFeedbackSelection or an item selection;
     * while set, the slider is not snapped to the menu selection and renderCurrentMode does not
     * post an immediate collapse.
     */
    public boolean feedbackShown = false;
    /**
     * When true, the next mode render always redraws the chart with animation; every non-mode
     * screen and onPowerChanged(true) set it again.
     */
    private boolean firstRender = true;
    DeviceRegistry deviceManager = AmbiApplication.getInstance().getAppDataManager();
    /**
     * Options list, current value and its index for the "temperature" setting, reread on each
     * refresh and each manual drag.
     */
    List<String> temperatures = new ArrayList<>();
    String temperatureValue;
    int temperatureIndex = 0;
    /**
     * -1 means no AWAY value shown yet, so the first AWAY render counts as a change; reset to -1
     * whenever another mode is rendered.
     */
    float lastAwayPosition = -1.0F;

    ControlMode currentMode = ControlMode.OFF;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every task below runs there.
     */
    Handler handler = new Handler();
    /**
     * Restores full handle opacity, then, if the menu is visible outside comfort and humidex
     * modes, hides it one second later; in those two modes the menu stays up, and any other
     * visibility leaves it alone.
     */
    Runnable collapseTask = new Runnable() {
        @Override
        public void run() {
            // The task can still run after the fragment is detached, when no view work should
            // happen.
            if (getActivity() == null) return;
            resetDragAlpha();
            Log.e("ambidash", "COLLAPSING " + currentMode);

            switch (feedbackPanel.getMenuLayout().getVisibility()) {
                case View.VISIBLE:
                    if (currentMode == ControlMode.COMFORT || currentMode == ControlMode.HUMIDEX) {
                        return;
                    }
                    // Removing before posting keeps a single pending hide when collapses come in
                    // quick succession.
                    handler.removeCallbacks(hideTask);
                    handler.postDelayed(hideTask, 1000L);
                    break;
            }

        }
    };

    Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            feedbackPanel.getMenuLayout().setVisibility(View.INVISIBLE);
        }
    };

    /**
     * The branches are checked in order: offline status first, then a non-positive controller mode
     * for non-demo devices, then an UNKNOWN mode, and only then a full render of the current mode.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            currentMode = deviceManager.getModes(deviceId).getMode();


            DeviceStatus status = deviceManager.getController(deviceId).getStatus();
            // A null status is not treated as offline and falls through to the later checks.
            if (status != null && !deviceManager.getController(deviceId).getStatus().isOnline()) {
                // displays refresh or warning to check connection
                firstRender = true;
                mLoading.setVisibility(View.GONE);
                mTemperatureIcon.setVisibility(View.INVISIBLE);
                mTemperatureCircle.setVisibility(View.INVISIBLE);
                mOff.setVisibility(View.INVISIBLE);
                mDeviceStatusIcon.setImageResource(R.drawable.graphic_dashboard_no_internet_white
                );
                mDeviceStatusIcon.setVisibility(View.VISIBLE);
                mDeviceStatusText.setText(getResources().getString(R.string.Dashboard_CheckConnectionLabel));
                mDeviceStatusText.setVisibility(View.VISIBLE);
                mTemperatureText.setText("");
                feedbackPanel.getMenuLayout().setVisibility(View.INVISIBLE);
                modeDisplay.setDragAllowed(false);
                modeDisplay.clearTexts();
                modeDisplay.setReportedMode(ControlMode.UNKNOWN);
                centerSlider();
                // Writing UNKNOWN back into the registry means later refreshes also land in the
                // UNKNOWN branch until the registry reports a real mode again.
                deviceManager.getModes(deviceId).setMode(ControlMode.UNKNOWN);
                currentMode = ControlMode.UNKNOWN;
                updateTemperatureCircle(true);
            } else if (deviceManager.getController(deviceId).getMode() <= 0 && !DemoUtils.isDemoId(deviceId)) {
                // displays pair ac or processing
                firstRender = true;
                // A controller mode of -1 shows the spinner; any other value at or below zero
                // shows the no-AC icon and label.
                if (deviceManager.getController(deviceId).getMode() == -1) {
                    mLoading.setVisibility(View.VISIBLE);
                    mTemperatureIcon.setVisibility(View.INVISIBLE);
                    mTemperatureCircle.setVisibility(View.INVISIBLE);
                    mOff.setVisibility(View.INVISIBLE);
                    mDeviceStatusIcon.setVisibility(View.GONE);
                    mDeviceStatusText.setVisibility(View.GONE);
                    mTemperatureText.setText("");
                    feedbackPanel.getMenuLayout().setVisibility(View.INVISIBLE);
                    modeDisplay.setDragAllowed(false);
                    modeDisplay.clearTexts();
                    modeDisplay.setReportedMode(ControlMode.UNKNOWN);
                    centerSlider();
                } else {
                    mLoading.setVisibility(View.GONE);
                    mTemperatureIcon.setVisibility(View.INVISIBLE);
                    mTemperatureCircle.setVisibility(View.INVISIBLE);
                    mOff.setVisibility(View.INVISIBLE);
                    mDeviceStatusIcon.setImageResource(R.drawable.graphic_dashboard_no_ac_white
                    );
                    mDeviceStatusIcon.setVisibility(View.VISIBLE);
                    mDeviceStatusText.setText(getResources().getString(R.string.Dashboard_NoPairedACLabel));
                    mDeviceStatusText.setVisibility(View.VISIBLE);
                    mTemperatureText.setText("");
                    feedbackPanel.getMenuLayout().setVisibility(View.INVISIBLE);
                    modeDisplay.setDragAllowed(false);
                    modeDisplay.clearTexts();
                    modeDisplay.setReportedMode(ControlMode.UNKNOWN);
                    centerSlider();
                }
            } else if (currentMode == ControlMode.UNKNOWN) {
                firstRender = true;
                mLoading.setVisibility(View.VISIBLE);
                mDeviceStatusIcon.setVisibility(View.GONE);
                mDeviceStatusText.setVisibility(View.GONE);
                modeDisplay.setReportedMode(ControlMode.UNKNOWN);
            } else {
                // display current mode
                mLoading.setVisibility(View.GONE);
                mDeviceStatusIcon.setVisibility(View.GONE);
                mDeviceStatusText.setVisibility(View.GONE);

                temperatureValue = deviceManager.getSettings(deviceId).getValue("temperature");
                temperatures = deviceManager.getSettings(deviceId).getOptions("temperature");
                temperatureIndex = findTemperatureIndex();

                // Animation is dropped only when renderCurrentMode reports no change and
                // modeDisplay still holds the same mode. For example, a repeat MANUAL refresh
                // redraws without animation, a MANUAL to TEMPERATURE switch animates, and an AWAY
                // value change animates because renderCurrentMode returns true.
                boolean animate = true;
                if (firstRender) {
                    firstRender = false;
                    renderCurrentMode();
                    updateTemperatureCircle(true);
                } else {
                    if (!renderCurrentMode() && currentMode == modeDisplay.getMode()) {
                        animate = false;
                    }
                    updateTemperatureCircle(animate);
                }
                // This must stay after the comparison above, because getMode is expected
                // to still hold the previous mode there.
                modeDisplay.setMode(currentMode);
                modeDisplay.setReportedMode(currentMode);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // modeDisplay is null until onCreateView has run.
        if (modeDisplay != null) {
            modeDisplay.resumeTransmit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing all three tasks keeps queued work from touching views while paused; refreshTask
        // is posted again only through onPowerChanged.
        handler.removeCallbacks(hideTask);
        handler.removeCallbacks(collapseTask);
        handler.removeCallbacks(refreshTask);
        if (modeDisplay != null) {
            modeDisplay.pauseTransmit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (circleView != null) {
            // Frees the renderer's resources when the fragment is destroyed.
            circleView.recycle();
        }
    }

    private void setupDragHandles() {
        // mTemperatureDrag is what the container drags vertically, and mSwipeZone is registered as
        // its move handle.
        mVerticalContainer.setDragHandle(mTemperatureDrag);
        mVerticalContainer.setMoveHandle(mSwipeZone);
        mVerticalContainer.setAllowVerticalDrag(true);
    }

    private void setupFeedbackPanel(final View root) {
        feedbackPanel = new RayMenuController(getContext(), deviceId);
        // A collapse gesture runs collapseTask at once on the calling thread instead of posting
        // it.
        feedbackPanel.attach(root, new GestureView.Listener() {
            @Override
            public void onCollapse() {
                collapseTask.run();
            }
        });
        feedbackPanel.getRayMenu().getHeaderView().setVisibility(View.GONE);
        feedbackPanel.setCallback(new RayMenuController.ItemSelectedListener() {
            @Override
            public void onItemSelected(int i) {
                // Only an exact DeviceActivity receives the feedback, not a subclass, and what is
                // sent is the menu's selected index rather than the callback argument.
                if (getActivity().getClass() == DeviceActivity.class) {
                    feedbackShown = false;
                    DeviceActivity activity = (DeviceActivity) getActivity();
                    activity.onComfortFeedback(feedbackPanel.getRayMenu().getSelectedIndex());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dashboard_main_layout, container, false);
        ButterKnife.bind(this, root);

        // A deviceId already present is kept, and the argument is read only when it is null.
        if (deviceId == null && getArguments() != null) {
            deviceId = getArguments().getString("device_id");
        }

        modeDisplay = new AwayModeController(deviceId);

        mOff.setText(getResources().getString(R.string.CommonString_Off).toUpperCase());
        mOff.setVisibility(View.INVISIBLE);
        // ChartRenderer needs the circle's laid-out width, so creation waits for a pass with
        // non-zero root height, and the listener is removed so this runs once; API levels below 16
        // only have the older removal method.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                if (root.getHeight() != 0) {
                    if (Build.VERSION.SDK_INT < 16) {
                        root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    circleView = new ChartRenderer(root, mTemperatureCircle.getWidth());

                    setupFeedbackPanel(root);
                }
            }
        });
        setupDragHandles();
        modeDisplay.bind(mVerticalContainer, mTemperatureDrag, mTopTemp, mBottomTemp, (ViewGroup) root.findViewById(R.id.device_away_mode_view), (ViewGroup) root.findViewById(R.id.temperature_frame), root);
        modeDisplay.setCurveProvider((ColorScale) this);
        modeDisplay.setCallback((PowerToggleListener) this);
        // The parent fragment must be a DeviceFragment, or this cast throws.
        modeDisplay.setStatusListener((DeviceFragment) getParentFragment());

        mTemperatureCircle.setVisibility(View.INVISIBLE);

        centerSlider();

        // Slider positions come from the container height, so the first sync waits until the
        // container has been measured, and the listener removes itself after one use.
        mVerticalContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                if (mVerticalContainer.getHeight() != 0) {
                    if (Build.VERSION.SDK_INT < 16) {
                        mVerticalContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mVerticalContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    syncWhenReady();
                }
            }
        });

        return root;
    }

    /**
     * Nothing is rendered unless both modes and settings are loaded; otherwise a later
     * onPowerChanged call has to trigger the refresh.
     */
    private void syncWhenReady() {
        if (deviceManager.getModes(deviceId).isLoaded() && deviceManager.getSettings(deviceId).isLoaded()) {
            onPowerChanged(true);
        }
    }

    /**
     * Manual-mode drag. The fraction maps to an option index of round(size * p), clamped to the
     * list, and the setting is stepped one option at a time until it reaches that index. With 15
     * options and p = 0.5, round(7.5) = 8, so from index 5 there are three nextValue calls; p = 1
     * gives 15, clamped to 14. The returned pair is the option count and zero.
     */
    @Override
    public float[] getMidColors(float p) {
        temperatureValue = deviceManager.getSettings(deviceId).getValue("temperature");
        temperatures = deviceManager.getSettings(deviceId).getOptions("temperature");
        temperatureIndex = findTemperatureIndex();

        int tempIdx = Math.round((float) temperatures.size() * p);

        Log.e("ambimain", "OnDragManual A - p:" + Float.toString(p) + ", tempidx: " + Integer.toString(tempIdx));

        if (tempIdx <= 0) {
            tempIdx = 0;
        } else if (tempIdx >= temperatures.size()) {
            tempIdx = temperatures.size() - 1;
        }

        if (temperatureIndex != tempIdx) {
            // Both loops stop at the list ends, so stepping never asks for a value past the first
            // or last option.
            while (temperatureIndex < tempIdx && temperatureIndex < temperatures.size() - 1) {
                deviceManager.getSettings(deviceId).nextValue("temperature");
                temperatureIndex++;
            }
            while (temperatureIndex > tempIdx && temperatureIndex > 0) {
                deviceManager.getSettings(deviceId).previousValue("temperature");
                temperatureIndex--;
            }

            // The displayed value comes from the local list at the new index rather than being
            // reread from settings.
            temperatureValue = temperatures.get(temperatureIndex);
        }

        mTemperatureText.setText(" " + AmbiUtils.formatValues(temperatures, temperatureValue, true, true));

        // While the controller is active, the lower label shows the first option and the upper
        // label the last.
        if (modeDisplay.isActive()) {
            String topTemp = AmbiUtils.formatValues(temperatures, temperatures.get(0), true, true);
            modeDisplay.setLowerText(topTemp);
            String bottomTemp = AmbiUtils.formatValues(temperatures, temperatures.get(temperatures.size() - 1), true, true);
            modeDisplay.setUpperText(bottomTemp);
        }

        return new float[]{temperatures.size(), 0.0F};
    }

    /**
     * Tries an exact string match first, then numeric equality, so a stored "24.0" matches an
     * option "24". No match, or an entry that fails to parse, yields index 0.
     */
    synchronized private int findTemperatureIndex() {
        int i = temperatures.indexOf(temperatureValue);
        if (i < 0) {
            // no exact string match: compare the numeric values instead
            try {
                double t = Double.parseDouble(temperatureValue);
                for (int x = 0; x < temperatures.size(); x++) {
                    if (t == Double.parseDouble(temperatures.get(x))) {
                        return x;
                    }
                }
            } catch (NumberFormatException f) {
                // swallow and fall back to the first entry
            }
            i = 0;
        }
        return i;
    }

    /**
     * Does nothing before the renderer exists; the chart draws from the device's history and
     * modes.
     */
    public void updateTemperatureCircle(boolean animate) {
        if (circleView != null) {
            circleView.drawChart(mTemperatureCircle, mTemperatureDrag, deviceManager.getHistory(deviceId), deviceManager.getModes(deviceId), animate);
        }
    }

    /**
     * Away-mode drag. SliderMath converts the fraction for the current away type, and the value is
     * stored rounded to an integer. The returned pair is the value at fraction 1 then at fraction
     * 0, the same order setSliderForAway passes as max and min.
     */
    @Override
    public float[] getLowColors(float p) {
        AwayMode mode = deviceManager.getModes(deviceId).getTemperatureType();
        float temp = SliderMath.fractionToValue(mode, p);

        Log.e("ambiaway", mode.toString() + temp);

        deviceManager.getModes(deviceId).setAwayValue(mode, Math.round(temp));

        updateTemperatureCircle(true);

        if (modeDisplay.isActive()) {
            modeDisplay.updateLabels(mode);
        }

        float topT = SliderMath.fractionToValue(mode, 1f);
        float btmT = SliderMath.fractionToValue(mode, 0f);
        return new float[]{topT, btmT};
    }

    @Override
    public float[] getHighColors(float p) {
        // Maps the fraction onto a 14-degree span starting at 18, so p = 0 gives 18, p = 1 gives
        // 32 and p = 0.5 gives 7 + 18 = 25.
        double tempValue = AmbiUtils.roundToHalf(p * 14.0F) + 18.0D;
        deviceManager.getModes(deviceId).setTemperature(tempValue);

        // The text is read back from the stored modes after the write, so it shows what the
        // registry kept.
        String str = " " + AmbiUtils.formatDecimalOrInt(deviceManager.getModes(deviceId).getHumidexRatio(), true, true);
        mTemperatureText.setText(str);

        if (modeDisplay.isActive()) {
            // The fixed 18 and 32 bounds are converted to display units before formatting.
            String topTemp = AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(18D));
            modeDisplay.setLowerText(topTemp);
            String bottomTemp = AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(32D));
            modeDisplay.setUpperText(bottomTemp);
            mTemperatureText.setText(str);
        }

        return new float[]{32f, 18f};
    }

    /**
     * The offset is clamped only at the bottom, so at most half the handle passes the container's
     * lower edge: with a 1000 px container and a 100 px handle, top stops at 950. The swipe zone's
     * y is set so its bottom edge lines up with the handle's bottom edge. Callers with no range
     * pass -1 for max and min.
     */
    public void moveSlider(double top, float max, float min) {
        if (top > mVerticalContainer.getHeight() - mTemperatureDrag.getHeight() / 2) {
            top = mVerticalContainer.getHeight() - mTemperatureDrag.getHeight() / 2;
        }
        modeDisplay.layoutDots(top, top + mTemperatureDrag.getHeight(), mVerticalContainer.getHeight(), max, min);

        mSwipeZone.setY((float) top - (mSwipeZone.getHeight() - mTemperatureDrag.getHeight()));
        mTemperatureDrag.setY((float) top);
    }

    private void setSliderForTemperature(double temp) {
        // This is the inverse of getHighColors, with 32 at the top and 18 at the bottom. A
        // temp of 32 gives position 0 (top of travel), 18 gives 1 (bottom), and 25 gives 0.5.
        double position = 1 - (temp - 18.0) / 14.0;
        moveSlider(position * (mVerticalContainer.getHeight() - mTemperatureDrag.getHeight()), 32, 18);
    }

    /**
     * Index 0 sits at the bottom of the travel, and the top is never reached: with 10 options,
     * index 5 sits halfway and index 9 at 0.9 of the travel. This matches the round(size * p)
     * mapping in getMidColors and needs a non-empty list, which renderCurrentMode ensures before
     * calling.
     */
    private void setSliderForIndex(int num) {
        float pos = (float) num / temperatures.size();
        moveSlider((1 - pos) * (mVerticalContainer.getHeight() - mTemperatureDrag.getHeight()), temperatures.size(), 0);
    }

    private void setSliderForAway(AwayMode mode, float value) {
        // Unlike the index and temperature setters, the away fraction is used as the offset from
        // the top without being inverted.
        float position = SliderMath.valueToFraction(mode, value);
        moveSlider(position * (mVerticalContainer.getHeight() - mTemperatureDrag.getHeight()), SliderMath.fractionToValue(mode, 1f), SliderMath.fractionToValue(mode, 0f));
    }

    private void centerSlider() {
        // Uses measured sizes, so it can run before a layout pass has set the views' heights.
        float middle = ((mVerticalContainer.getMeasuredHeight() - mTemperatureDrag.getMeasuredHeight()) * 0.5f);
        moveSlider(middle, -1, -1);
    }

    void resetDragAlpha() {
        mTemperatureDrag.setAlpha(1f);
    }

    /**
     * Each call restarts the four-second collapse timer even if the menu is already expanded. Only
     * an unexpanded menu is shown, moved to the top and expanded, and the handle is dimmed to 0.4
     * until collapseTask restores it.
     */
    public void showFeedbackPanel() {
        handler.removeCallbacks(hideTask);
        handler.removeCallbacks(collapseTask);

        feedbackPanel.getRayMenu().resetAutoCollapse();

        handler.postDelayed(collapseTask, 4000L);

        if (feedbackPanel.getRayMenu().isExpanded()) {
            return;
        }

        feedbackShown = true;
        feedbackPanel.getMenuLayout().setVisibility(View.VISIBLE);

        mTemperatureDrag.setAlpha(0.4f);
        feedbackPanel.getMenuLayout().setY(0f);
        feedbackPanel.getRayMenu().expand();
    }

    /**
     * Centres the handle on the selected menu item, counting the menu's top padding. An item at y
     * 200 with height 80 and padding 20 gives a tip at 260; with a 100 px handle the target is
     * 210. The move is skipped while feedbackShown is set, and the flag is cleared afterwards so
     * the next call does move.
     */
    private void alignWithFeedbackSelection() {
        View next = feedbackPanel.getRayMenu().getSelectedView();
        if (next != null) {
            float selectedTip = next.getY() + next.getHeight() / 2 + feedbackPanel.getMenuLayout().getPaddingTop();
            float targetY = selectedTip - mTemperatureDrag.getHeight() / 2;
            if (!feedbackShown) {
                moveSlider(targetY, -1, -1);
            }
        }
        feedbackShown = false;
    }

    /**
     * Returns true only in AWAY mode when the stored away value changed. A pending transmit
     * returns false before touching anything else, so a refresh does not move the handle while a
     * drag is being sent.
     */
    private boolean renderCurrentMode() {
        mTemperatureIcon.setVisibility(View.INVISIBLE);
        if (mVerticalContainer == null || modeDisplay.isTransmitPending()) {
            // drag in progress or null view
            Log.e("ambidashboard", "NULL OR DRAGGING");
            return false;
        }

        mTemperatureCircle.setVisibility(View.VISIBLE);
        mOff.setVisibility(View.INVISIBLE);

        modeDisplay.showControls();
        modeDisplay.updateIcons(currentMode);
        modeDisplay.setDragAllowed(true);

        Log.e("ambidashboard", "UPDATING " + currentMode);

        // Outside comfort and humidex modes, a collapse is posted at once unless the user has just
        // opened the menu or it is expanded.
        if (currentMode != ControlMode.HUMIDEX && currentMode != ControlMode.COMFORT) {
            if (!feedbackShown) {
                if (feedbackPanel != null && !feedbackPanel.getRayMenu().isExpanded()) {
                    handler.removeCallbacks(collapseTask);
                    handler.post(collapseTask);
                }
            }
        }

        if (currentMode == ControlMode.MANUAL) {
            mTemperatureCircle.setBackgroundResource(R.drawable.circle);
            // With one option or none there is no temperature to adjust, so the slider is locked
            // at the centre and an icon for the settings' current mode is shown; an unrecognised
            // mode string leaves the previous icon in place.
            if (temperatures.size() <= 1) {
                Log.e("ambidashboard", "DISPLAYING MANUAL: SIZE <= 1");
                modeDisplay.setDragAllowed(false);
                centerSlider();
                mTemperatureIcon.setVisibility(View.VISIBLE);
                int resId = 0;
                String mode = deviceManager.getSettings(deviceId).getCurrentMode();
                String contentDescription = "";
                if (mode.equalsIgnoreCase("dry")) {
                    resId = R.drawable.icn_mode_dry_white;
                    contentDescription = "dry";
                } else if (mode.equalsIgnoreCase("cool")) {
                    resId = R.drawable.icn_mode_cooling_white;
                    contentDescription = "cool";
                } else if (mode.equalsIgnoreCase("fan")) {
                    resId = R.drawable.icn_mode_fan_high_white;
                    contentDescription = "fan";
                } else if (mode.equalsIgnoreCase("heat")) {
                    resId = R.drawable.icn_mode_heating_white;
                    contentDescription = "heat";
                } else if (mode.equalsIgnoreCase("auto")) {
                    resId = R.drawable.icn_auto_mode_white;
                    contentDescription = "auto";
                }
                if (resId != 0) {
                    mTemperatureIcon.setImageResource(resId);
                    mTemperatureIcon.setContentDescription(contentDescription);
                }
                mTemperatureText.setText("");
            } else {
                Log.e("ambidashboard", "DISPLAYING MANUAL: " + Integer.toString(temperatureIndex));
                setSliderForIndex(temperatureIndex);
                mTemperatureText.setText(" " + AmbiUtils.formatValues(temperatures, temperatureValue, true, true));
            }
        } else if (currentMode == ControlMode.TEMPERATURE) {
            Log.e("ambidashboard", "DISPLAYING TEMPERATURE: " + Double.toString(deviceManager.getModes(deviceId).getHumidexRatio()));
            setSliderForTemperature(deviceManager.getModes(deviceId).getHumidexRatio());
            String tempStr = " " + AmbiUtils.formatDecimalOrInt(deviceManager.getModes(deviceId).getHumidexRatio(), true, true);
            mTemperatureCircle.setBackgroundResource(R.drawable.circle);
            mTemperatureText.setText(tempStr);
        } else if (currentMode == ControlMode.OFF) {
            modeDisplay.setDragAllowed(false);
            modeDisplay.clearTexts();
            centerSlider();
            mOff.setVisibility(View.VISIBLE);
            mTemperatureCircle.setBackgroundResource(R.drawable.circle);
            mTemperatureText.setText("");
        } else if (currentMode == ControlMode.COMFORT || currentMode == ControlMode.HUMIDEX) {
            modeDisplay.clearTexts();

            if (currentMode == ControlMode.HUMIDEX) {
                // The humidex reading is truncated to an int, and a value of -273 skips the scale
                // and selection update.
                int humidex = (int) deviceManager.getController(deviceId).getHumidex();

                if (humidex != -273) {
                    double[] humidexScale = deviceManager.getModes(deviceId).getHumidexValues();
                    if (humidexScale == null) {
                        // The default seven-step scale is stored back into the modes so later
                        // renders reuse it.
                        humidexScale = new double[]{35.5, 34, 32.5, 31, 29.5, 28, 26.5};
                        deviceManager.getModes(deviceId).setHumidexValues(humidexScale);
                    }
                    feedbackPanel.setScale(humidexScale);

                    // While the panel reports a delay, the user's current selection is not
                    // overwritten by the device value.
                    if (!feedbackPanel.isDelayed()) {
                        int index = RayMenuController.findScaleIndex(humidex, humidexScale);
                        feedbackPanel.getRayMenu().setSelectedIndex(index);
                    }
                }
            } else if (!feedbackPanel.isDelayed()) {
                int comfort = deviceManager.getModes(deviceId).getComfortStep();
                feedbackPanel.getRayMenu().setSelectedIndex(comfort);
            }

            mTemperatureText.setText("");
            feedbackPanel.getMenuLayout().setVisibility(View.VISIBLE);
            mTemperatureCircle.setVisibility(View.INVISIBLE);
            alignWithFeedbackSelection();
        } else if (currentMode == ControlMode.AWAY) {
            boolean change = false;
            if (circleView != null) {
                AwayMode awayMode = deviceManager.getModes(deviceId).getTemperatureType();
                float awayValue = deviceManager.getModes(deviceId).getAwayValue(awayMode);

                // Exact float comparison, so any change in the stored away value counts, including
                // the first render after the -1 reset.
                if (lastAwayPosition != awayValue) {
                    lastAwayPosition = awayValue;
                    change = true;
                }
                setSliderForAway(awayMode, awayValue);
            }
            modeDisplay.clearTexts();
            modeDisplay.updateIcons(ControlMode.AWAY);
            mTemperatureText.setText("");
            mTemperatureCircle.setVisibility(View.INVISIBLE);
            // AWAY returns here, before the reset below, so its remembered position survives to
            // the next refresh.
            return change;
        }

        if (currentMode != ControlMode.AWAY) {
            lastAwayPosition = -1f;
        }

        return false;
    }

    @Override
    public void onPowerChanged(boolean syncCurrentMode) {
        // Removing the pending refresh before posting merges bursts of calls into one refresh, and
        // syncCurrentMode forces it to be a full first render.
        if (getActivity() != null) {
            handler.removeCallbacks(refreshTask);
            if (syncCurrentMode) {
                firstRender = true;
            }
            handler.post(refreshTask);
        }
    }

    public void dismissModeDisplay() {
        if (modeDisplay != null) {
            modeDisplay.close();
        }
    }

    @Override
    public void onItemSelected(int p) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Saved fields are put back before the superclass handles the same bundle.
        if (restoreState) {
            if (savedInstanceState != null) {
                FragmentStateHelper.restoreState(this, savedInstanceState);
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fragment's fields are written before the superclass adds its own state.
        FragmentStateHelper.saveState(this, outState);
        super.onSaveInstanceState(outState);
    }
}
