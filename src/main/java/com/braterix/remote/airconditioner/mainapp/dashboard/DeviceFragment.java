/*
 * Hosts the dashboard for one device: an action bar with a room dropdown, a status bar, a bottom
 * navigation row with four pop-up pickers, and a bottom sheet listing controls in two tabs, all
 * around a child DashboardMainFragment. onCreateView binds the views and, once a device id is
 * known, runs setupViews, which builds the sheet, lists, navigation bar, theme colours, pickers
 * and tabs in that order. The activity, cast to DashboardListener, pushes DashboardState into the
 * public update methods and receives every user choice back through that listener. Tutorial
 * dialogs, a showcase overlay and a pending mode index defer a mode change until the matching
 * tutorial has run.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.control2.ControlEvent;
import com.braterix.remote.airconditioner.mainapp.control2.DeviceStatus2;
import com.braterix.remote.airconditioner.mainapp.core.ApplianceController;
import com.braterix.remote.airconditioner.mainapp.core.Device;
import com.braterix.remote.airconditioner.mainapp.core.ModePreferences;
import com.braterix.remote.airconditioner.mainapp.core.RuleList;
import com.braterix.remote.airconditioner.mainapp.core.TriggerRule;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.DashboardListener;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.DashboardState;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.ModeSelectionListener;
import com.braterix.remote.airconditioner.mainapp.dashboard.controls.ControlFormatter;
import com.braterix.remote.airconditioner.mainapp.dashboard.controls.ControlsBottomSheetAdapter;
import com.braterix.remote.airconditioner.mainapp.dashboard.dropwdown.DropdownAdapter;
import com.braterix.remote.airconditioner.mainapp.dashboard.dropwdown.DropdownModel;
import com.braterix.remote.airconditioner.mainapp.dashboard.main.DashboardMainFragment;
import com.braterix.remote.airconditioner.mainapp.dashboard.views.DeviceModePicker;
import com.braterix.remote.airconditioner.mainapp.demo.DemoUtils;
import com.braterix.remote.airconditioner.mainapp.logs.LogsViewHolder;
import com.braterix.remote.airconditioner.mainapp.settings.BackgroundPickerActivity;
import com.braterix.remote.airconditioner.mainapp.settings.SettingsActivity;
import com.braterix.remote.airconditioner.mainapp.timer.TimerSettingsFragment;
import com.braterix.remote.airconditioner.mainapp.tutorial.TutorialHelper;
import com.braterix.remote.airconditioner.mainapp.ui.LockableBottomSheetBehavior;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.util.RtlUtil;
import com.braterix.remote.airconditioner.mainapp.util.ThemeColors;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceStatus;
import com.github.amlcurran.showcaseview.ShowcaseView;

/**
 * Implements the adapter, picker, dropdown, dialog and controller callbacks itself, so each list
 * adapter and picker created below reports straight back to this fragment.
 */
public class DeviceFragment extends BaseFragment implements DialogInterface.OnDismissListener, ModeSelectionListener, ControlFormatter.ControlListener, DropdownModel.OnRoomSelectedListener, ApplianceController.EventCallback {

    /**
     * Picker opened from navigation child 3; it reports a chosen ControlMode instead of an item
     * position, and most other handlers check or collapse it.
     */
    private DeviceModePicker modePopup;

    /**
     * Picker on navigation child 0 whose three items start insights, history or logs.
     */
    private DeviceModePicker insightsPopup;

    /**
     * Picker on navigation child 1 whose two items open the bottom sheet on the AC settings tab or
     * the AI tab.
     */
    private DeviceModePicker acSettingsPopup;

    /**
     * Picker on navigation child 2 whose three items open timers, device settings or the app
     * settings screen.
     */
    private DeviceModePicker timerSettingsPopup;

    @BindView(R.id.mode_picker_container_left) LinearLayout mLeftPickerView;

    @BindView(R.id.mode_picker_container_middle_left) LinearLayout mMiddleLeftPickerView;

    @BindView(R.id.mode_picker_container_middle_right) LinearLayout mMiddleRightPickerView;

    @BindView(R.id.mode_picker_container_right) LinearLayout mRightPickerView;

    private TitleViewHolder titleViewHolder;
    private StatusViewHolder statusViewHolder;
    private BottomSheetBehavior bottomSheetBehavior;

    @BindView(R.id.new_device_actionbar)
    ViewGroup mActionBar;

    @BindView(R.id.new_device_statusbar)
    ViewGroup mStatusBar;

    @BindView(R.id.dropdown)
    RecyclerView mDropdown;

    @BindView(R.id.bottom_controls_frame)
    View mControlsFrame;

    @BindView(R.id.bottom_ai_frame)
    View mAIFrame;

    @BindView(R.id.new_device_controls_dialog_list)
    RecyclerView mControlsList;

    @BindView(R.id.bottomsheet_sliding_tabs)
    TabLayout mTabLayout;

    @BindView(R.id.new_device_ai_dialog_list)
    RecyclerView mAIList;

    @BindView(R.id.bottomsheet_title)
    AutoResizeTextView mBottomsheetTitle;

    @BindView(R.id.new_device_controls_dialog_intro)
    TextView mBottomsheetControlsText;

    @BindView(R.id.new_device_ai_dialog_intro)
    TextView mBottomsheetAIText;

    @BindView(R.id.bottom_controls_ambi_mode_title)
    AutoResizeTextView mBottomsheetAmbiModeTitle;
    @BindView(R.id.bottom_controls_ambi_mode_content)
    AutoResizeTextView mBottomsheetAmbiModeContent;
    @BindView(R.id.bottom_controls_ac_mode_title)
    AutoResizeTextView mBottomsheetACModeTitle;
    @BindView(R.id.bottom_controls_ac_mode_content)
    AutoResizeTextView mBottomsheetACModeContent;
    @BindView(R.id.bottom_controls_temperature_title)
    AutoResizeTextView mBottomsheetTargetTemperatureTitle;
    @BindView(R.id.bottom_controls_temperature_content)
    AutoResizeTextView mBottomsheetTargetTemperatureContent;

    @BindView(R.id.bottom_display_title_layout)
    View mBottomSheetDisplayTitleLayout;

    @BindView(R.id.bottom_display_content_layout)
    View mBottomSheetDisplayContentLayout;

    @BindView(R.id.bottom_display_align_bottom_layout)
    View mBottomSheetAlignBottomLayout;

    @BindView(R.id.bottom_display_align_empty_layout)
    View mBottomSheetAlignEmptyLayout;

    @BindView(R.id.bottom_sheet)
    View mBottomSheet;

    @BindView(R.id.new_device_bottom_navigation)
    ViewGroup mBottomNavigation;

    @BindView(R.id.new_device_background)
    ImageView mBackgroundImage;

    @BindView(R.id.root_view) View rootView;

    /**
     * Not reassigned in this class, so setupLists and applyThemeColors take their light branch.
     */
    private boolean useLightTheme = true;

    /**
     * Taken from the "device_id" argument in onCreateView unless already set, and passed to every
     * data-manager lookup; most views are only built when it is non-null.
     */
    String deviceId;

    private DashboardListener callback;
    private LogsViewHolder logsViewHolder;
    private DashboardMainFragment dashboardMainFragment;

    private ShowcaseView showcaseView;

    /**
     * Mirrors the sheet state reported by the bottom sheet callback, and is also cleared directly
     * whenever this fragment collapses the sheet itself.
     */
    private boolean isBottomSheetExpanded = false;

    /**
     * The three adapters are created with the fragment and take this fragment as their listener,
     * so room and control selections arrive in onRoomSelected and onControlSelected.
     */
    private DropdownAdapter dropdownAdapter = new DropdownAdapter(this);
    private ControlsBottomSheetAdapter controlsAdapter = new ControlsBottomSheetAdapter(this);
    private ControlsBottomSheetAdapter aiAdapter = new ControlsBottomSheetAdapter(this);

    private boolean isDropdownOpen = false;

    private DashboardTutorialDialogFragment tutorialDialog;
    /**
     * Index 1 to 5 of a mode whose tutorial was shown before the mode was applied; -1 means
     * nothing is pending.
     */
    private int pendingModeIndex = -1;
    /**
     * Hash of the mode preferences at the last updateControls call, compared to tell the AI
     * adapter whether preferences changed.
     */
    private int lastStateHash = 0;

    // Controls whether to restore the state or not
    private static boolean shouldRestoreState = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without a parent; the fragment manager attaches it to the container
        // itself.
        View rootView = inflater.inflate(R.layout.new_device_fragment, null);
        ButterKnife.bind(this, rootView);

        logsViewHolder = new LogsViewHolder(rootView);

        // The dropdown starts invisible and is only made visible when the title is tapped.
        mDropdown.setVisibility(View.INVISIBLE);

        // The child fragment gets the same arguments as this one, so it sees the same device id.
        dashboardMainFragment = new DashboardMainFragment();
        dashboardMainFragment.setArguments(getArguments());
        getChildFragmentManager().beginTransaction().replace(R.id.device_container, dashboardMainFragment).commit();

        // An id already set on the field is kept; otherwise it comes from the arguments.
        if (deviceId == null && getArguments() != null) {
            deviceId = getArguments().getString("device_id");
        }

        // Without a device id setupViews is skipped, so the pickers, bottom sheet behaviour and
        // view holders stay null and methods that use them must not be reached.
        if (deviceId != null) {
            setupViews();

            if (activityListener != null){
                activityListener.refresh();
            }
        }

        // The hosting activity must implement DashboardListener, or this cast throws
        // ClassCastException.
        callback = (DashboardListener) getActivity();

        // To update the Dashboard Background 1st time
        BackgroundPickerActivity.setDashboardBackgroundChanged(true);

        setAccessibilityFlags();
        return rootView;
    }

    /**
     * Refreshed at the end of onCreateView when non-null.
     */
    private DeviceActivity.Refreshable activityListener;

    /**
     * Handles two request codes: 9 carries a timer rule to update or delete, and 1000 picks a
     * navigation button to highlight with the showcase.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result is acted on; any other result for request 9 leaves the timers
        // untouched.
        if (requestCode == 9 &&
                resultCode == Activity.RESULT_OK) {

            // Each extra falls back to null or -1 when no intent came back, so a missing intent
            // skips the bundle branch.
            Bundle bundle = data == null ? null : data.getExtras();
            String message = data == null ? null : data.getStringExtra("ChangeTimerType");
            int timerId = data == null ? -1 : data.getIntExtra("timer_id", -1);

            if (bundle != null) {

                // The rule list for the device named in the bundle supplies the time zone the new
                // rule is built with, before the bundle fills in the rest.
                RuleList ruleList = AmbiApplication.getInstance().getAppDataManager().getRemote(bundle.getString("device_id"));

                TriggerRule triggerRule = new TriggerRule(bundle.getString("device_id"), ruleList.getTimeZoneId());
                triggerRule.fromBundle(bundle);

                // "update" and "delete" both reuse the returned timer id; the mode picker is reset
                // afterwards when it was expanded, since its expanded state was passed to the
                // timer call.
                if(message.equals("update")){
                    triggerRule.setTriggerId(timerId);
                    TimerSettingsFragment.updateTimer(getActivity(), triggerRule,modePopup.isExpanded(),null, modePopup);
                    if(modePopup.isExpanded()){ modePopup.reset(); }
                } else if(message.equals("delete")){
                    triggerRule.setTriggerId(timerId);
                    TimerSettingsFragment.deleteTimer(getActivity(), triggerRule,modePopup.isExpanded());
                    if(modePopup.isExpanded()){ modePopup.reset(); }
                }

            }

        }else if(requestCode == 1000){
            // Result codes 0 to 3 name a navigation child; for example code 2 moves the showcase
            // to the third button, while any other code, such as -1 for RESULT_OK, ends the
            // tutorial.
            if(resultCode < 4 && resultCode >= 0){

                View target = mBottomNavigation.getChildAt(resultCode);
                showShowcase(target);

            }else{
                dismissTutorial();
            }
        }
    }

    /**
     * Builds the four navigation pickers, each anchored to one navigation child by index and later
     * placed in its own container, so the navigation row must already hold at least four children.
     */
    private void setupPickers(){
        final boolean rtl = RtlUtil.isRtl(getActivity());

        String[] insightItemTitles = {getString(R.string.CommonString_Insights), getString(R.string.CommonString_History), getString(R.string.CommonString_Deployments)};
        // The three item pickers get !rtl while the mode picker below gets rtl, so the last
        // button's picker receives the opposite flag.
        insightsPopup = new DeviceModePicker(getActivity(), !rtl, true, deviceId, this, mBottomNavigation.getChildAt(0), insightItemTitles);
        insightsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0) callback.onInsightsStart();
                else if(position == 1) callback.onHistoryStart();
                else if(position == 2) callback.onLogsStart();
            }
        });

        String[] acSettingsItemTitles = {getString(R.string.Dashboard_AC_Settings_Mode), getString(R.string.Dashboard_AC_Settings_AI)};
        acSettingsPopup = new DeviceModePicker(getActivity(), !rtl, true, deviceId, this, mBottomNavigation.getChildAt(1), acSettingsItemTitles);
        acSettingsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0)
                {
                    showAcSettingsTab();
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                else if(position == 1)
                {
                    showAiTab();
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        String[] settingsItemTitles = {getString(R.string.Dashboard_Device_Timers), getString(R.string.Dashboard_Device_Settings), getString(R.string.CommonString_Settings)};
        timerSettingsPopup = new DeviceModePicker(getActivity(), !rtl, true, deviceId, this, mBottomNavigation.getChildAt(2), settingsItemTitles);
        timerSettingsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    modePopup.collapse();
                    callback.onTimerSettingsStart();
                } else if (position == 1) {
                    callback.onDeviceSettingsStart();
                } else if (position == 2) {
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                }
            }
        });

        // Passes null titles and listens with a ModeListener, so its entries come from the picker
        // itself rather than from a title array.
        modePopup = new DeviceModePicker(getActivity(), rtl, true, deviceId, this, mBottomNavigation.getChildAt(3), null);
        modePopup.setModeListener(new DeviceModePicker.ModeListener() {
            @Override
            public void onModeSelected(ControlMode selectedControlMode) {
                // Maps each mode to an index and a tutorial key: COMFORT 1, TEMPERATURE 2, AWAY 3,
                // MANUAL 4, OFF 5; any other mode keeps -1 and an empty key and is applied at
                // once.
                int modeIndex = -1;
                String tutorialKey = "";

                if(selectedControlMode == ControlMode.COMFORT){
                    modeIndex = 1;
                    tutorialKey = "SP_TUTORIAL_DASHBOARD_MODE_COMFORT";
                }else if(selectedControlMode == ControlMode.TEMPERATURE){
                    modeIndex = 2;
                    tutorialKey = "SP_TUTORIAL_DASHBOARD_MODE_TEMPERATURE";
                }else if(selectedControlMode == ControlMode.AWAY){
                    modeIndex = 3;
                    tutorialKey = "SP_TUTORIAL_DASHBOARD_MODE_AWAY";
                }else if(selectedControlMode == ControlMode.MANUAL){
                    modeIndex = 4;
                    tutorialKey = "SP_TUTORIAL_DASHBOARD_MODE_MANUAL";
                }else if(selectedControlMode == ControlMode.OFF){
                    modeIndex = 5;
                    tutorialKey = "SP_TUTORIAL_DASHBOARD_MODE_OFF";
                }

                // When the tutorial for that mode is due, the tutorial is reset and shown, and the
                // mode is stored in pendingModeIndex instead of being sent; applyPendingMode sends
                // it on the next onResume.
                if(modeIndex >= 0 && AmbiApplication.getInstance().shouldShowTutorial(tutorialKey, deviceId, modeIndex)) {
                    AmbiApplication.getInstance().resetTutorial(tutorialKey, modeIndex);

                    // For example choosing AWAY with its tutorial due stores 3 here, and
                    // applyPendingMode later turns 3 back into AWAY.
                    pendingModeIndex = modeIndex;
                    TutorialHelper tutorialHelper = new TutorialHelper(getActivity());
                    tutorialHelper.showDashboardTutorial(selectedControlMode.getDescription() + " " + getResources().getString(R.string.CommonString_Mode_Singular), modeIndex);
                } else {
                    callback.onControlModeChanged(selectedControlMode);
                }
            }
        });

        // Each picker lays out inside the container at the same position as its navigation button,
        // left to right.
        insightsPopup.setContainer(mLeftPickerView);
        acSettingsPopup.setContainer(mMiddleLeftPickerView);
        timerSettingsPopup.setContainer(mMiddleRightPickerView);
        modePopup.setContainer(mRightPickerView);
    }

    /**
     * Tab 0 shows the controls frame and any other tab the AI frame.
     */
    private void setupTabs() {
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                if(position == 0)
                    showAcSettingsTab();
                else
                    showAiTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The sheet starts on the AC settings tab.
        showAcSettingsTab();
    }

    /**
     * Shows the controls frame and hides the AI frame, then selects tab 0 so the tab strip
     * matches.
     */
    private void showAcSettingsTab() {
        mBottomsheetTitle.setText(getResources().getString(R.string.CommonString_ACSettings));
        mControlsFrame.setVisibility(View.VISIBLE);
        mAIFrame.setVisibility(View.GONE);

        selectTab(0);
    }

    /**
     * Same title as the controls tab; only the visible frame and selected tab differ.
     */
    private void showAiTab() {
        mBottomsheetTitle.setText(getResources().getString(R.string.CommonString_ACSettings));
        mControlsFrame.setVisibility(View.GONE);
        mAIFrame.setVisibility(View.VISIBLE);

        selectTab(1);
    }

    /**
     * Selecting a tab fires onTabSelected, which calls the show method and so comes back here; the
     * second select hits the already selected tab, which only reaches the empty onTabReselected,
     * so the cycle ends there.
     */
    private void selectTab(int tabIndex) {
        TabLayout.Tab currentTab = mTabLayout.getTabAt(tabIndex);

        if(currentTab != null) {
            currentTab.select();
        }
    }

    /**
     * Top alignment (used when the mode is OFF) gives the title a white background and stacks
     * title and content downward under the tabs; bottom alignment makes it transparent and stacks
     * them upward from the bottom spacer. Adding a rule with anchor 0 clears that rule, so each
     * branch removes the opposite direction set by the other.
     */
    private void setBottomSheetAlignment(boolean isAlignTop){
        if(isAlignTop){
            mBottomsheetTitle.setBackgroundColor(getResources().getColor(R.color.white));

            mBottomSheetAlignBottomLayout.setVisibility(View.GONE);
            mBottomSheetAlignEmptyLayout.setVisibility(View.VISIBLE);

            ((RelativeLayout.LayoutParams)mBottomSheetDisplayTitleLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.bottomsheet_sliding_tabs);
            ((RelativeLayout.LayoutParams)mBottomSheetDisplayTitleLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);

            ((RelativeLayout.LayoutParams)mBottomSheetDisplayContentLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.bottom_display_title_layout);
            ((RelativeLayout.LayoutParams)mBottomSheetDisplayContentLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
        }else{
            mBottomsheetTitle.setBackgroundColor(getResources().getColor(R.color.transparent));

            mBottomSheetAlignBottomLayout.setVisibility(View.VISIBLE);
            mBottomSheetAlignEmptyLayout.setVisibility(View.GONE);

            ((RelativeLayout.LayoutParams)mBottomSheetDisplayTitleLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.bottom_display_content_layout);
            ((RelativeLayout.LayoutParams)mBottomSheetDisplayTitleLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);

            ((RelativeLayout.LayoutParams)mBottomSheetDisplayContentLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.bottom_display_align_bottom_layout);
            ((RelativeLayout.LayoutParams)mBottomSheetDisplayContentLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
        }
    }

    /**
     * Sets up the controls and AI lists and the room dropdown; the adapters get dark-theme styling
     * under the light theme, matching the dark text colours applyThemeColors gives the sheet.
     */
    private void setupLists() {
        if (useLightTheme) {
            controlsAdapter.enableDarkTheme();
            aiAdapter.enableDarkTheme();
        }

        // Vertical scrolling is turned off in the layout manager and nested scrolling is disabled,
        // so the controls list does not scroll on its own.
        LinearLayoutManager controlsBottomSheetLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        mControlsList.setLayoutManager(controlsBottomSheetLayoutManager);
        mControlsList.setAdapter(controlsAdapter);
        mControlsList.setNestedScrollingEnabled(false);

        LinearLayoutManager aiBottomSheetLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        mAIList.setLayoutManager(aiBottomSheetLayoutManager);
        mAIList.setAdapter(aiAdapter);
        mAIList.setNestedScrollingEnabled(false);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // The dropdown is collapsed before it gets its adapter, matching isDropdownOpen starting
        // false.
        AmbiUtils.collapseView(mDropdown);
        mDropdown.setLayoutManager(mLayoutManager);
        mDropdown.setAdapter(dropdownAdapter);
    }

    /**
     * A peek height of 0 means the collapsed sheet is fully off screen, so it only appears when a
     * handler sets STATE_EXPANDED.
     */
    private void setupBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        bottomSheetBehavior.setPeekHeight(0);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // On expansion the sheet is locked when the behaviour attached in the layout is a
                // LockableBottomSheetBehavior; a plain BottomSheetBehavior is left as is.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    isBottomSheetExpanded = true;
                    if (bottomSheetBehavior instanceof LockableBottomSheetBehavior) {
                        ((LockableBottomSheetBehavior) bottomSheetBehavior).setLocked(true);
                    }
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    isBottomSheetExpanded = false;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Each tap opens one picker and closes any other expanded picker, so no more than one stays
     * open after a tap handled here.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = new NavigationBar(mBottomNavigation, getContext());
        navigationBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the tutorial dialog is up; while the main dashboard
                // tutorial is still due, any tap shows it instead of the button's action.
                if(!isTutorialShowing()) {
                    if(AmbiApplication.getInstance().shouldShowTutorial("SP_TUTORIAL_DASHBOARD_MAIN", deviceId, 0)){
                        showTutorial();
                    } else {
                        if (position == 0) {
                            insightsPopup.toggle();
                            if(acSettingsPopup.isExpanded()) acSettingsPopup.toggle();
                            if(timerSettingsPopup.isExpanded()) timerSettingsPopup.toggle();
                            if(modePopup.isExpanded()) modePopup.toggle();
                        } else if(position == 1) {
                            // Outside COMFORT, TEMPERATURE and AWAY the picker is skipped and the
                            // sheet opens straight on the AC settings tab; in those three modes
                            // the picker offers the choice between settings and AI.
                            ControlMode mode = AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).getMode();

                            if(mode != ControlMode.COMFORT && mode != ControlMode.TEMPERATURE && mode != ControlMode.AWAY)
                            {
                                showAcSettingsTab();
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                            else
                            {
                                acSettingsPopup.toggle();
                                if(insightsPopup.isExpanded()) insightsPopup.toggle();
                                if(timerSettingsPopup.isExpanded()) timerSettingsPopup.toggle();
                                if(modePopup.isExpanded()) modePopup.toggle();
                            }
                        } else if (position == 2) {
                            // Demo devices skip the timer picker and go straight to timer
                            // settings.
                            if(!DemoUtils.isDemoId(deviceId)){
                                timerSettingsPopup.toggle();
                                if(insightsPopup.isExpanded()) insightsPopup.toggle();
                                if(acSettingsPopup.isExpanded()) acSettingsPopup.toggle();
                                if(modePopup.isExpanded()) modePopup.toggle();
                            }else{
                                modePopup.collapse();
                                callback.onTimerSettingsStart();
                            }
                        } else if (position == 3) {
                            // Opening the mode picker also dismisses the mode display in the child
                            // fragment.
                            modePopup.toggle();
                            dashboardMainFragment.dismissModeDisplay();
                            if(insightsPopup.isExpanded()) insightsPopup.toggle();
                            if(acSettingsPopup.isExpanded()) acSettingsPopup.toggle();
                            if(timerSettingsPopup.isExpanded()) timerSettingsPopup.toggle();
                        }
                    }
                }
            }
        });
    }

    /**
     * Offline means a non-demo device with a mode of 0 or less, or with a status that reports not
     * online; a null status alone does not count as offline here.
     */
    private boolean isDeviceOffline(){
        Device device = AmbiApplication.getInstance().getAppDataManager().getController(deviceId);
        DeviceStatus status = device.getStatus();

        if (device != null && !DemoUtils.isDemoId(deviceId) && (device.getMode() <= 0 || (status != null && !status.isOnline()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks a state array for the navigation buttons: the not-paired set when offline, the off set
     * when the mode is OFF, and the normal set otherwise.
     */
    public void updateNavigationButtons() {
        int[] newStates;
        if(isDeviceOffline()){
            newStates = getResources().getIntArray(R.array.navigationbar_switch_not_pair);
        }else {
            ControlMode mode = AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).getMode();

            if (mode == ControlMode.OFF) {
                newStates = getResources().getIntArray(R.array.navigationbar_switch_off);
            } else { // ControlMode.COMFORT or others
                newStates = getResources().getIntArray(R.array.navigationbar_switch);
            }
        }

        // The array is indexed by child position, so it needs at least one entry per navigation
        // child.
        for (int i=0; i<mBottomNavigation.getChildCount(); i++){
            View buttonWrapper = mBottomNavigation.getChildAt(i);

            // 0 disables the button and greys its title; any other value enables it with a white
            // title; the view is only touched when its enabled state actually changes.
            switch (newStates[i]){
                case 0:
                    if(buttonWrapper.isEnabled()) {
                        buttonWrapper.setEnabled(false);
                        ((TextView)buttonWrapper.findViewById(R.id.button_title)).setTextColor(getResources().getColor(R.color.ambi_grey_text_disabled));
                    }
                    break;
                default:
                    if(!buttonWrapper.isEnabled()) {
                        buttonWrapper.setEnabled(true);
                        ((TextView)buttonWrapper.findViewById(R.id.button_title)).setTextColor(getResources().getColor(R.color.white));
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing until the navigation row has children; the main tutorial is reset before
     * showing, and the dialog instance is reused across calls.
     */
    private void showTutorial(){
        if(mBottomNavigation.getChildCount() > 0){
            AmbiApplication.getInstance().resetTutorial("SP_TUTORIAL_DASHBOARD_MAIN", 0);

            if(tutorialDialog == null) tutorialDialog = new DashboardTutorialDialogFragment();

            tutorialDialog.setShowsDialog(true);
            tutorialDialog.show(getChildFragmentManager(), "tutorDialog");
        }
    }

    /**
     * The first call builds the showcase. Later calls move it to the new target and show it again
     * if it was hidden.
     */
    private void showShowcase(View target) {
        if(showcaseView == null) {
            showcaseView = new ShowcaseView.Builder(getActivity())
                    .setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(target))
                    .setStyle(R.style.CustomShowcaseTheme)
                    .withMaterialShowcase()
                    .hideOnTouchOutside()
                    .build();

            // The showcase's own button is hidden, so it is closed by touching outside it or
            // through dismissTutorial.
            showcaseView.hideButton();
            showcaseView.show();
        }else{
            showcaseView.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(target));
            if (!showcaseView.isShowing()) {
                showcaseView.show();
            }
        }
    }

    /**
     * Closes both the tutorial dialog and the showcase; each is checked first since either may
     * never have been created.
     */
    private void dismissTutorial(){
        if(tutorialDialog != null && tutorialDialog.isAdded()){
            tutorialDialog.dismiss();
        }
        if(showcaseView != null){
            showcaseView.hide();
        }
    }

    /**
     * The tutorial counts as showing only while its dialog fragment is added.
     */
    private boolean isTutorialShowing(){
        if(tutorialDialog != null && tutorialDialog.isAdded()){
            return true;
        }
        return false;
    }

    private void applyPendingMode() {
        // apply the mode that was chosen before its tutorial was shown
        if (pendingModeIndex >= 0 && callback != null) {
            // Reverses the index mapping in onModeSelected; for example 4 is sent as MANUAL.
            if(pendingModeIndex == 1)
                callback.onControlModeChanged(ControlMode.COMFORT);
            else if(pendingModeIndex == 2)
                callback.onControlModeChanged(ControlMode.TEMPERATURE);
            else if(pendingModeIndex == 3)
                callback.onControlModeChanged(ControlMode.AWAY);
            else if(pendingModeIndex == 4)
                callback.onControlModeChanged(ControlMode.MANUAL);
            else if(pendingModeIndex == 5)
                callback.onControlModeChanged(ControlMode.OFF);
        }

        // Cleared even when no callback was available, so a stored mode is applied at most once.
        pendingModeIndex = -1;
    }

    /**
     * Dialog dismissal also hides the showcase, so closing the tutorial dialog closes the whole
     * tutorial.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissTutorial();
    }

    /**
     * Order matters: the pickers read bottomSheetBehavior when an item is clicked and the tabs
     * call showAcSettingsTab at once, so the sheet and lists are set up before them.
     */
    private void setupViews() {
        titleViewHolder = new TitleViewHolder(mActionBar);
        statusViewHolder = new StatusViewHolder(mStatusBar);

        titleViewHolder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title toggles the dropdown; it is made visible before expanding
                // because it starts invisible.
                if (isDropdownOpen) {
                    AmbiUtils.collapseView(mDropdown);
                } else {
                    mDropdown.setVisibility(View.VISIBLE);
                    AmbiUtils.expandView(mDropdown);
                }
                isDropdownOpen = !isDropdownOpen;
            }
        });

        statusViewHolder.setComfortClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dashboardMainFragment != null) {
                    dashboardMainFragment.showFeedbackPanel();
                }
            }
        });

        setupBottomSheet();

        setupLists();

        setupNavigationBar();

        applyThemeColors();

        setupPickers();

        setupTabs();
    }

    /**
     * Runs only when the background-changed flag is set; the flag is cleared first so later
     * resumes skip the reload until it is set again.
     */
    private void updateBackground() {
        if(BackgroundPickerActivity.getDashboardBackgroundChanged()) {
            Log.e("ambidash", "Do updateBackground()");
            BackgroundPickerActivity.setDashboardBackgroundChanged(false);

            Bitmap original = BackgroundPickerActivity.getBitmap(getActivity(), deviceId, AmbiUtils.getBackgroundResource(deviceId));

            // Blur only if it is the default background
            Bitmap blurred;
            // Only the default background is blurred, with radius 16; a chosen background is shown
            // as loaded.
            if (BackgroundPickerActivity.isDefaultBackground(getActivity(), deviceId)) {
                blurred = AmbiUtils.blurBitmap(getActivity(), original, 16f);
            } else {
                blurred = original;
            }

            mBackgroundImage.setImageBitmap(blurred);
        }
    }

    /**
     * The action bar and dropdown use the app's primary and secondary colours, while the
     * navigation row and sheet texts take opposite themes: under the light theme the row is light
     * and the sheet text uses dark-theme text colours.
     */
    private void applyThemeColors() {
        ThemeColors colorSet = new ThemeColors(getContext());

        mActionBar.setBackgroundColor(colorSet.getPrimaryColor(true));
        mDropdown.setBackgroundColor(colorSet.getSecondaryColor());

        ThemeColors primaryTheme;
        ThemeColors secondaryTheme;

        if (useLightTheme) {
            primaryTheme = new ThemeColors(getContext(), ThemeColors.Theme.LIGHT);
            secondaryTheme = new ThemeColors(getContext(), ThemeColors.Theme.DARK);
        } else {
            primaryTheme = new ThemeColors(getContext(), ThemeColors.Theme.DARK);
            secondaryTheme = new ThemeColors(getContext(), ThemeColors.Theme.LIGHT);
        }

        mBottomNavigation.setBackgroundColor(primaryTheme.getBackgroundColor());
        mBottomsheetTitle.setTextColor(secondaryTheme.getTextColor());
        mBottomsheetControlsText.setTextColor(secondaryTheme.getTextColor());
        mBottomsheetAIText.setTextColor(secondaryTheme.getTextColor());
    }

    /**
     * Primary controls always replace the list with false; the AI list gets true only when the
     * mode preferences hash differs from the previous call, for example hashes 0 then 512 give
     * true and 512 then 512 give false.
     */
    public void updateControls(DashboardState state) {
        controlsAdapter.setItems(state.getPrimaryControls(), false);
        aiAdapter.setVertical(true);

        ModePreferences modePreferences = AmbiApplication.getInstance().getAppDataManager().getPreferences(deviceId);
        // The hash is compared before being stored, so each call compares against the previous
        // call only.
        aiAdapter.setItems(state.getSecondaryControls(), lastStateHash != modePreferences.hashCode());
        lastStateHash = modePreferences.hashCode();

        refreshBottomSheet();

        controlsAdapter.notifyDataSetChanged();
        aiAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the three summary texts and the tab layout from the stored mode and settings; if
     * the device is offline while the sheet is open, it only collapses the sheet and returns.
     */
    private void refreshBottomSheet() {
        if(isDeviceOffline() && isBottomSheetExpanded) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            isBottomSheetExpanded = false;
            return;
        }
        ControlMode mode = AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).getMode();
        DeviceStatus2 modeStatus = AmbiApplication.getInstance().getAppDataManager().getSettings(deviceId);

        AmbiUtils.setHtmlOrText(mBottomsheetAmbiModeContent, ControlFormatter.modeLabel( getContext(), mode, useLightTheme ));
        AmbiUtils.setHtmlOrText(mBottomsheetACModeContent, ControlFormatter.statusLabel( getContext(), mode, modeStatus));
        AmbiUtils.setHtmlOrText(mBottomsheetTargetTemperatureContent, ControlFormatter.updateTargetTemperatureText(mode, modeStatus, getContext(), mBottomsheetTargetTemperatureTitle));

        updateContentDescription(mBottomsheetAmbiModeContent.getText().toString(), mBottomsheetACModeContent.getText().toString(), mBottomsheetTargetTemperatureContent.getText().toString());
        // Modes in AppConfig.comfortMetrics show the tab strip instead of the title, and only
        // COMFORT shows the controls intro text; other modes show the title alone.
        if(AppConfig.comfortMetrics.contains(mode)) {
            mBottomsheetTitle.setVisibility(View.GONE);
            mTabLayout.setVisibility(View.VISIBLE);

            if(mode.equals(ControlMode.COMFORT)) {
                mBottomsheetControlsText.setVisibility(View.VISIBLE);
            }
            else {
                mBottomsheetControlsText.setVisibility(View.GONE);
            }
        } else {
            mBottomsheetTitle.setVisibility(View.VISIBLE);
            mTabLayout.setVisibility(View.GONE);
            mBottomsheetControlsText.setVisibility(View.GONE);
        }

        // Only OFF uses top alignment.
        setBottomSheetAlignment(mode == ControlMode.OFF);
    }

    /**
     * Each press closes just one layer, in this order: tutorial, bottom sheet, dropdown, then
     * every open picker; returns false only when nothing was open.
     */
    public boolean handleBackPress(){
        if(isTutorialShowing()){ // dismiss tutorial page
            dismissTutorial();
            return true;
        }
        else if (isBottomSheetExpanded)
        {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            isBottomSheetExpanded = false;
            return true;
        }
        else if (isDropdownOpen)
        {
            AmbiUtils.collapseView(mDropdown);
            isDropdownOpen = false;
            return true;
        }
        else if(modePopup.isExpanded() || timerSettingsPopup.isExpanded() || acSettingsPopup.isExpanded() || insightsPopup.isExpanded())
        {
            if(modePopup.isExpanded()) modePopup.collapse();
            if(timerSettingsPopup.isExpanded()) timerSettingsPopup.collapse();
            if(acSettingsPopup.isExpanded()) acSettingsPopup.collapse();
            if(insightsPopup.isExpanded()) insightsPopup.collapse();

            return true;
        }
        return false;
    }

    /**
     * Without an online status only an updating message is shown and sensor values are left as
     * they were.
     */
    public void updateStatusBar(DashboardState state) {
        titleViewHolder.setTitle(state.getRoomName());
        boolean isWarningVisible = false;

        Device device = AmbiApplication.getInstance().getAppDataManager().getController(deviceId);
        DeviceStatus status = device.getStatus();

        if (status == null || !status.isOnline()) { // if device is not online, only update status text instead of sensor values
            statusViewHolder.setStatusMessage(true, getResources().getString(R.string.Dashboard_UpdatingStatusLabel), isWarningVisible);
        } else {

            // Check pair status
            if (device != null && !DemoUtils.isDemoId(deviceId) && device.getMode() <= 0) {
                isWarningVisible = true;
            }

            // With a status online, a paired non-demo device shows sensor values and its comfort
            // level, while an unpaired one (mode 0 or less) shows the warning and no comfort
            // level.
            statusViewHolder.setStatusMessage(false, "", isWarningVisible);

            statusViewHolder.updateSensorValues(state.getTargetTemperature(), state.getCurrentTemperature());
            if (!isWarningVisible) {
                statusViewHolder.setComfortLevel(state.getSelectedModeIndex());
            }
        }
    }

    /**
     * The dropdown shows the room options from the state; a tap comes back through onRoomSelected.
     */
    public void updateRoomList(DashboardState state) {
        dropdownAdapter.setItems(state.getRoomOptions());
    }

    /**
     * Only the power-change flag is forwarded to the child fragment.
     */
    public void updateDashboardState(DashboardState state, boolean powerChange){
        if(dashboardMainFragment != null){
            dashboardMainFragment.onPowerChanged(powerChange);
        }
    }

    public void onStatusCleared(DashboardState state) {
    }

    /**
     * Builds a control event from the item's key, its selected value and the full value list, and
     * passes it to the activity.
     */
    @Override
    public void onControlSelected(ControlFormatter.ControlItem item) {
        ControlEvent event = new ControlEvent(item.key);
        event.setValue(item.selectedValue);
        event.setValues(item.values); //set the current selected values
        callback.onControlChanged(event);
    }

    /**
     * Button id 0 switches the sheet to the AI tab through the tab listener; other ids are
     * ignored.
     */
    @Override
    public void onButtonClicked(int id) {
        if (id == 0) {
            selectTab(1);
        }
    }

    @Override
    public void onRoomSelected(DropdownModel.Room room) {
        callback.onRoomChanged(room.getRoomId());
    }

    /**
     * The progress key returned here is what onEventSuccess and onEventError later pass back to
     * the logs view.
     */
    @Override
    public int onEventStart(String action) {
        return logsViewHolder.onEventStart(action);
    }

    @Override
    public void onEventSuccess(int progressKey) {
        logsViewHolder.onEventSuccess(progressKey);
    }

    @Override
    public void onEventError(int progressKey) {
        logsViewHolder.onEventError(progressKey);
    }

    /**
     * The background reload and button states run before the pending mode is applied.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateBackground();
        updateNavigationButtons();
        logsViewHolder.reset();

        // Sends a mode chosen before its tutorial, so the change arrives after the tutorial screen
        // has returned.
        applyPendingMode();
    }

    /**
     * Collapses the mode picker when it reports dismissal and is still expanded.
     */
    @Override
    public void onDismissed() {
        if (modePopup.isExpanded()) {
            modePopup.collapse();
        }
    }

    /**
     * Sets the title icon and its label to match the mode.
     */
    @Override
    public void onControlModeSelected(ControlMode mode) {

        // Humidex shows as Comfort, as everywhere else in the app.
        if(mode == ControlMode.COMFORT || mode == ControlMode.HUMIDEX)
        {
            titleViewHolder.setImage(R.drawable.icn_mode_comfort, getString(R.string.CommonString_ComfortMode));
        }
        else if(mode == ControlMode.TEMPERATURE)
        {
            titleViewHolder.setImage(R.drawable.icn_mode_temperature, getString(R.string.CommonString_TemperatureMode));
        }
        else if(mode == ControlMode.AWAY)
        {
            titleViewHolder.setImage(R.drawable.icn_mode_away, getString(R.string.CommonString_AwayMode));
        }
        else if(mode == ControlMode.MANUAL)
        {
            titleViewHolder.setImage(R.drawable.icn_mode_manual, getString(R.string.CommonString_ManualMode));
        }
        else if(mode == ControlMode.OFF)
        {
            titleViewHolder.setImage(R.drawable.icn_mode_off, getString(R.string.CommonString_Off));
        }
        else {
            // Any other mode clears the icon with resource 0 and an empty label.
            titleViewHolder.setImage(0, "");
        }

    }

    /**
     * Only the ambi mode content stays visible to accessibility services; updateContentDescription
     * packs all three rows into its description, so the other titles and values are hidden to
     * avoid reading them twice.
     */
    private void setAccessibilityFlags(){
        mBottomsheetAmbiModeTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mBottomsheetAmbiModeContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mBottomsheetACModeTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mBottomsheetACModeContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mBottomsheetTargetTemperatureTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mBottomsheetTargetTemperatureContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Joins each title and value with a space and the rows with newlines; for example titles A and
     * B with values x and y give "A x" and "B y" on two lines.
     */
    private void updateContentDescription(String ambiValue, String acValue, String tempValue) {
        String desc;

        desc = mBottomsheetAmbiModeTitle.getText().toString() + " " + ambiValue + "\n" +
                mBottomsheetACModeTitle.getText().toString() + " " + acValue;

        // The temperature row is left out when its text is empty or a single dash.
        if(!tempValue.isEmpty() && !tempValue.equals("-")) {
            desc += "\n";
            desc += mBottomsheetTargetTemperatureTitle.getText().toString() + " " + tempValue;
        }

        mBottomsheetAmbiModeContent.setContentDescription(desc);
    }

    /**
     * State is restored before the super call, and only when the static flag allows it and a saved
     * bundle exists; the flag is static, so it applies to every instance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (shouldRestoreState && savedInstanceState != null) {
            DeviceFragmentStateSaver.restoreState(this, savedInstanceState);
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The fragment's own fields are written before the super call adds the framework's state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        DeviceFragmentStateSaver.saveState(this, outState);

        super.onSaveInstanceState(outState);
    }
}
