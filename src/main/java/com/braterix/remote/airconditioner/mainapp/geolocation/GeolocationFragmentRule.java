/*
 * Lets the user create or edit one geofence zone rule: its name, the arrival and departure
 * actions, the radius and the devices it applies to. onCreate builds four ChoiceItems (arrival and
 * departure rule and trigger) and stores them on the hosting GeolocationActivity, from defaults or
 * from the stored zone. The arrive/depart screens edit those shared items, and onResume reads them
 * back to redraw the row summaries. The radius seek bar writes both the radius field and the map
 * circle. submitRule checks the input, skips an unchanged edit, and otherwise sends an update or
 * create request through the activity.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.control.Constants;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.geolocation.adapter.ChoiceItem;
import com.braterix.remote.airconditioner.mainapp.geolocation.adapter.DeviceChoiceAdapter;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.Zone;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.ZoneRule;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;
import com.braterix.remote.airconditioner.mainapp.ui.OnlySeekableSeekBar;
import com.braterix.remote.airconditioner.mainapp.ui.ScrollGoogleMap;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AppUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Every activity access casts getActivity() to GeolocationActivity, so this fragment must be
 * hosted by that activity and attached whenever these methods run.
 */
public class GeolocationFragmentRule extends BaseFragment implements OnMapReadyCallback {

    /**
     * Child map fragment; its touch callback stops the activity's scroll view from intercepting,
     * so map gestures are not taken over by scrolling.
     */
    private ScrollGoogleMap mapFragment;
    /**
     * Null until onMapReady runs; updateMap does nothing while it is null.
     */
    private GoogleMap googleMap;

    @BindView(R.id.rule_name_editext)
    EditText mRuleNameEditText;
    @BindView(R.id.geolocation_arrival_layout)
    View mArrivalLayout;
    @BindView(R.id.geolocation_departure_layout)
    View mDepartureLayout;
    @BindView(R.id.devices_list)
    FakeListView mList;
    @BindView(R.id.radius_seekbar)
    OnlySeekableSeekBar mSeekBar;
    @BindView(R.id.confirm_button)
    Button mConfirmButton;
    @BindView(R.id.remove_button)
    Button mRemoveButton;

    /**
     * Child views of the arrival and departure rows, looked up in onCreateView and filled by
     * refreshSummaries.
     */
    private ImageView arrivalIcon, arrivalSubIcon;
    private TextView arrivalTitle, arrivalSubtitle;
    private ImageView departureIcon, departureSubIcon;
    private TextView departureTitle, departureSubtitle;

    /**
     * Radius in meters. New rules start at 500; edit mode clamps the stored value into 200..5000,
     * the same span the seek bar covers.
     */
    private int radius = 500;
    /**
     * Holds the DeviceItems shown in the device list. The adapter is built over this same list
     * instance, so loadZones clears and refills it in place rather than replacing it.
     */
    private List<DeviceItem> zones = new ArrayList<>();
    private DeviceChoiceAdapter adapter;

    /**
     * Circle drawn on the map. The seek bar only updates radius while this is non-null, so seek
     * bar moves made before the map is ready leave radius unchanged.
     */
    private Circle radiusCircle;
    /**
     * Center used for the marker, the circle and the camera; taken from the activity's devices
     * location.
     */
    private LatLng devicesLatLng;

    /**
     * Collects the selected device ids and is passed to DeviceChoiceAdapter; submitRule sends its
     * id string and isRuleChanged compares that string with the stored rule's.
     */
    private ZoneRule ruleSettings;

    @Override
    public synchronized void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRules();
    }

    /**
     * Starts every side at "No_Action" with trigger "always", then in edit mode overwrites them
     * from the stored zone. The four items are then set on the activity, replacing what it held,
     * so each new onCreate resets the selections to the stored values.
     */
    private void initRules() {
        ChoiceItem enterRule = new ChoiceItem("No_Action", getString(R.string.Geolocation_RuleSetting_NoAction));
        ChoiceItem enterTrigger = new ChoiceItem("always", getString(R.string.Geolocation_TriggerAlwaysTrigger));
        ChoiceItem exitRule = new ChoiceItem("No_Action", getString(R.string.Geolocation_RuleSetting_NoAction));
        ChoiceItem exitTrigger = new ChoiceItem("always", getString(R.string.Geolocation_TriggerAlwaysTrigger));

        // Fresh rule object used here only to hold the device selection.
        ruleSettings = new ZoneRule();

        if (((GeolocationActivity) getActivity()).isRulePageEdit()) {
            // Loads the zone selected for editing by location id and zone id.
            Zone zone = AmbiApplication.getInstance().getGeolocationManager().getOrCreateZone(((GeolocationActivity) getActivity()).getLocationId(), ((GeolocationActivity) getActivity()).getRuleSelectedLocationZoneId());
            List<String> deviceIds = zone.getRule().getDeviceIds();

            // Seeds the selection with the devices the stored rule already applies to.
            for (int i = 0; i < deviceIds.size(); i++) {
                ruleSettings.addDeviceId(deviceIds.get(i));
            }

            // The cast truncates and the bounds clamp: 812.7 becomes 812, 7000 becomes 5000, 150
            // becomes 200.
            radius = (int) zone.getSettings().getRadius();
            if (radius > 5000) {
                radius = 5000;
            } else if (radius < 200) {
                radius = 200;
            }

            // A negative enter trigger id means no stored arrival action, so the No_Action/always
            // defaults are kept.
            if (zone.getRule().getEnterTriggerId() >= 0) {
                enterRule.setSelection(zone.getRule().getEnterTriggerId());
                enterRule.setKey(zone.getRule().getEnterActionMode());
                enterRule.setSliderValue(zone.getRule().getEnterActionTarget());

                // An empty stored criteria is mapped to "always", so the trigger key is never left
                // empty.
                if (zone.getRule().getEnterCriteria().isEmpty()) {
                    enterTrigger.setKey("always");
                } else {
                    enterTrigger.setKey(zone.getRule().getEnterCriteria());
                }
            }

            // Same as the arrival block, for the stored departure action.
            if (zone.getRule().getLeaveTriggerId() >= 0) {
                exitRule.setSelection(zone.getRule().getLeaveTriggerId());
                exitRule.setKey(zone.getRule().getLeaveActionMode());
                exitRule.setSliderValue(zone.getRule().getLeaveActionTarget());

                // Only the departure side marks the slider as rounded, and only for
                // Away_Humidity_Upper.
                if (zone.getRule().getLeaveActionMode().equals("Away_Humidity_Upper")) {
                    exitRule.setSliderRounded(true);
                }

                if (zone.getRule().getLeaveCriteria().isEmpty()) {
                    exitTrigger.setKey("always");
                } else {
                    exitTrigger.setKey(zone.getRule().getLeaveCriteria());
                }
            }

        }

        ((GeolocationActivity) getActivity()).setArrivalRule(enterRule);
        ((GeolocationActivity) getActivity()).setArrivalTrigger(enterTrigger);
        ((GeolocationActivity) getActivity()).setDepartureRule(exitRule);
        ((GeolocationActivity) getActivity()).setDepartureTrigger(exitTrigger);

    }

    /**
     * These getters read from the activity on each call, so they see changes made on the
     * arrive/depart screens.
     */
    private ChoiceItem getArrivalRule() {
        return ((GeolocationActivity) getActivity()).getArrivalRule();
    }

    private ChoiceItem getArrivalTrigger() {
        return ((GeolocationActivity) getActivity()).getArrivalTrigger();
    }

    private ChoiceItem getDepartureRule() {
        return ((GeolocationActivity) getActivity()).getDepartureRule();
    }

    private ChoiceItem getDepartureTrigger() {
        return ((GeolocationActivity) getActivity()).getDepartureTrigger();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views must be bound before any of the @BindView fields below are used.
        View view = inflater.inflate(R.layout.geolocation_fragment_rule, container, false);
        ButterKnife.bind(this, view);

        // Assumes the activity already holds a devices location; its coordinates become the map
        // center.
        Location devicesLocation = ((GeolocationActivity) getActivity()).getDevicesLocation();
        devicesLatLng = new LatLng(devicesLocation.getLatitude(), devicesLocation.getLongitude());

        mapFragment = (ScrollGoogleMap) getChildFragmentManager().findFragmentById(R.id.map);
        // Each map touch asks the scroll view not to intercept the rest of the gesture, so
        // dragging on the map does not scroll the page.
        mapFragment.setListener(new ScrollGoogleMap.TouchListener() {
            @Override
            public void onTouch() {
                ((GeolocationActivity) getActivity()).getScollView().requestDisallowInterceptTouchEvent(true);
            }
        });
        // The map is ready later; onMapReady then draws the marker and circle.
        mapFragment.getMapAsync(this);

        // Fills the name field from whatever zone getOrCreateZone returns, in both edit and create
        // mode.
        mRuleNameEditText.setText(AmbiApplication.getInstance().getGeolocationManager()
                .getOrCreateZone(((GeolocationActivity) getActivity()).getLocationId(),
                        ((GeolocationActivity) getActivity()).getRuleSelectedLocationZoneId()).getRule()
                .getName());

        // Both rows use the same child ids, so each lookup is scoped to its own row layout.
        arrivalIcon = (ImageView) mArrivalLayout.findViewById(R.id.item_image);
        arrivalTitle = (TextView) mArrivalLayout.findViewById(R.id.item_text);
        arrivalSubtitle = (TextView) mArrivalLayout.findViewById(R.id.item_additional_text);
        arrivalSubIcon = (ImageView) mArrivalLayout.findViewById(R.id.item_additional_image);

        departureIcon = (ImageView) mDepartureLayout.findViewById(R.id.item_image);
        departureTitle = (TextView) mDepartureLayout.findViewById(R.id.item_text);
        departureSubtitle = (TextView) mDepartureLayout.findViewById(R.id.item_additional_text);
        departureSubIcon = (ImageView) mDepartureLayout.findViewById(R.id.item_additional_image);

        // Icons and titles are fixed here; the sub icons stay hidden until refreshSummaries
        // decides what to show.
        arrivalIcon.setImageResource(R.drawable.icn_arrival_grey);
        arrivalTitle.setText(getString(R.string.Geolocation_RuleArrivalTitle));
        arrivalSubIcon.setVisibility(View.GONE);

        departureIcon.setImageResource(R.drawable.icn_departure_grey);
        departureTitle.setText(getString(R.string.Geolocation_RuleDepartureTitle));
        departureSubIcon.setVisibility(View.GONE);

        // loadZones reads getDepartureRule, so it relies on initRules having run in onCreate.
        loadZones();
        setupSeekBar();

        // Tapping a row opens the screen that edits the shared ChoiceItems; onResume redraws the
        // summary when this fragment returns.
        mArrivalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GeolocationActivity) getActivity()).goToArriveDepartFragment(3);
            }
        });

        mDepartureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GeolocationActivity) getActivity()).goToArriveDepartFragment(4);
            }
        });

        // Removing is only possible for an existing zone; in create mode the button is hidden.
        if (((GeolocationActivity) getActivity()).isRulePageEdit()) {

            mRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final AppDialog dialog = AppDialog.newSingleButtonDialog(getResources().getString(R.string.Geolocation_GeolocationTitle),
                            getResources().getString(R.string.Geolocation_DeleteZoneAlertMessage),
                            getResources().getString(R.string.CommonString_Yes),
                            getResources().getString(R.string.CommonString_Cancel));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction buttonAction, int id, String extraInfo, String prevMessage) {
                            // Only CONFIRM sends the delete request and shows the processing
                            // state; cancel does nothing more.
                            if (buttonAction == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                ((GeolocationActivity) getActivity()).deleteZoneRequest(((GeolocationActivity) getActivity()).getLocationId(), ((GeolocationActivity) getActivity()).getRuleSelectedLocationZoneId(), 0);
                                ((GeolocationActivity) getActivity()).displayProcessing(true);
                            }
                            // Cleared after any button, so the dialog drops its reference to this
                            // fragment.
                            dialog.setListener(null);
                        }
                    });
                    dialog.attachActivity(getActivity());

                }
            });

        } else {
            mRemoveButton.setVisibility(View.GONE);
        }

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation and sending both happen in submitRule.
                submitRule();

            }
        });

        return view;
    }

    /**
     * Checks run in order: empty name, both sides No_Action, then no devices selected. The first
     * failure shows a dialog and stops. The name check uses isEmpty, so a name made only of spaces
     * passes. When all checks pass, edit mode sends an update (or returns if nothing changed),
     * create mode sends a new-zone request, and both then show the processing state.
     */
    public void submitRule() {
        if (mRuleNameEditText.getText().toString().isEmpty()) {
            AppDialog.newMessageDialog(getString(R.string.Geolocation_RuleGeoRuleNameTitle),
                    getString(R.string.Geolocation_MissingRuleNameErrorMessage),
                    getString(R.string.CommonString_OK))
                    .attachActivity(getActivity());
        } else if (getArrivalRule().getKey().equalsIgnoreCase("No_Action") && getDepartureRule().getKey().equalsIgnoreCase("No_Action")) {
            AppDialog.newMessageDialog(getString(R.string.Geolocation_RuleSettingTitle),
                    getString(R.string.Geolocation_MissingRuleActionErrorMessage),
                    getString(R.string.CommonString_OK))
                    .attachActivity(getActivity());
        } else if (ruleSettings.getDeviceIds().isEmpty()) {
            AppDialog.newMessageDialog(getString(R.string.Geolocation_RuleApplyForTitle),
                    getString(R.string.Geolocation_MissingApplyForErrorMessage),
                    getString(R.string.CommonString_OK))
                    .attachActivity(getActivity());
        } else {
            // Edits reuse the stored rule id so the existing rule is updated rather than added.
            if (((GeolocationActivity) getActivity()).isRulePageEdit()) {

                Zone zone = AmbiApplication.getInstance().getGeolocationManager().getOrCreateZone(((GeolocationActivity) getActivity()).getLocationId(), ((GeolocationActivity) getActivity()).getRuleSelectedLocationZoneId());

                int locationZoneRuleId = zone.getRule().getId();

                // With nothing changed, no request is sent; the unchanged id is logged remotely
                // and the screen is closed.
                if (!isRuleChanged(zone)) {
                    Log.e("ambigeo", "Rule nothing changed");
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=GEO_RULE_UNCHANGE location_zone_rule_id=" + locationZoneRuleId);

                    getActivity().onBackPressed();
                    return;
                }

                Log.e("ambigeo", "getLocationZoneRuleId():" + locationZoneRuleId);

                ((GeolocationActivity) getActivity()).updateLocationZonesRequest(((GeolocationActivity) getActivity()).getLocationId(), //locationId
                        ((GeolocationActivity) getActivity()).getRuleSelectedLocationZoneId(), //locationZoneId
                        AppUtils.getAppId(),
                        true,
                        radius,  //radiusMeters
                        true,
                        locationZoneRuleId, //locationZoneRuleId
                        mRuleNameEditText.getText().toString(),  //ruleName
                        ZoneRule.buildTriggerJson(false, getArrivalRule(), getArrivalTrigger()),     //enterRule
                        ZoneRule.buildTriggerJson(true, getDepartureRule(), getDepartureTrigger()),     //leaveRule
                        ruleSettings.getDeviceIdsString(),   //deviceIds
                        0,
                        false);

            } else {

                // New zones have no rule id yet, so the create request omits both the zone id and
                // the rule id.
                Log.e("ambigeo", "getLocationZoneRuleId() New Zone");

                ((GeolocationActivity) getActivity()).newLocationZonesRequest(((GeolocationActivity) getActivity()).getLocationId(), //locationId
                        AppUtils.getAppId(),
                        true,
                        radius,  //radiusMeters
                        true,
                        mRuleNameEditText.getText().toString(),  //ruleName
                        ZoneRule.buildTriggerJson(false, getArrivalRule(), getArrivalTrigger()),     //enterRule
                        ZoneRule.buildTriggerJson(true, getDepartureRule(), getDepartureTrigger()),     //leaveRule
                        ruleSettings.getDeviceIdsString(),   //deviceIds
                        0);
            }

            ((GeolocationActivity) getActivity()).displayProcessing(true);
        }
    }

    /**
     * Runs two separate else-if chains. The first checks name, device id string, radius and then
     * the arrival mode, target and criteria; the second checks the departure mode, target and
     * criteria. Within a chain the first difference stops further checks, but the departure chain
     * always runs. Modes and criteria are compared ignoring case; name and device ids are compared
     * exactly. Because radius was clamped in initRules, a stored 7000 against radius 5000 counts
     * as a change even if the slider was never moved.
     */
    public boolean isRuleChanged(Zone zone) {
        boolean requestUpdate = false;

        //compare Rule name
        if (!zone.getRule().getName().equals(mRuleNameEditText.getText().toString())) {
            requestUpdate = true;
        }
        //compare Rule deviceIds
        else if (!zone.getRule().getDeviceIdsString().equals(ruleSettings.getDeviceIdsString())) {
            requestUpdate = true;
        }
        //compare radius Settings
        else if ((int) zone.getSettings().getRadius() != radius) {
            requestUpdate = true;
        }
        //compare Arrival Rule ActionMode
        else if (!zone.getRule().getEnterActionMode().equalsIgnoreCase(getArrivalRule().getKey())) {
            requestUpdate = true;
        }
        //compare Arrival Rule ActionTarget
        else if (zone.getRule().getEnterActionTarget() != getArrivalRule().getSliderValue()) {
            requestUpdate = true;
        }
        //compare Arrival Rule Criteria
        else {
            // Criteria only matter for real actions; for No_Action or Notification the trigger key
            // is ignored.
            if (!zone.getRule().getEnterActionMode().equalsIgnoreCase("No_Action") && !zone.getRule().getEnterActionMode().equalsIgnoreCase("Notification")) {
                if (!zone.getRule().getEnterCriteria().equalsIgnoreCase(getArrivalTrigger().getKey())) {
                    requestUpdate = true;
                }
            }
        }

        //compare Departure Rule ActionMode
        if (!zone.getRule().getLeaveActionMode().equalsIgnoreCase(getDepartureRule().getKey())) {
            requestUpdate = true;
        }
        //compare Departure Rule ActionTarget
        else if (zone.getRule().getLeaveActionTarget() != getDepartureRule().getSliderValue()) {
            requestUpdate = true;
        }
        //compare Departure Rule Criteria
        else {
            // Same rule as on arrival: departure criteria are skipped when the stored mode is
            // No_Action or Notification.
            if (!zone.getRule().getLeaveActionMode().equalsIgnoreCase("No_Action") && !zone.getRule().getLeaveActionMode().equalsIgnoreCase("Notification")) {
                if (!zone.getRule().getLeaveCriteria().equalsIgnoreCase(getDepartureTrigger().getKey())) {
                    requestUpdate = true;
                }
            }
        }

        // The result is the flag gathered from both chains.
        if (requestUpdate) {
            return true;
        }

        return false;
    }

    /**
     * Runs again when returning from the arrive/depart screens, so the list and both summaries
     * pick up changed selections.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // Hides the keyboard that the name field may have left open.
            InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        // The adapter is created in loadZones; it is attached here on each resume.
        mList.setAdapter(adapter);

        refreshSummaries();
    }

    /**
     * For each side, shows the sub icon and hides the subtitle, then sets both by key, ignoring
     * case. Climate and Off show an icon only. Temperature adds the value in the temperature
     * format. The three Away keys add the value in the item's own format. Any other key hides the
     * icon and shows a text label.
     */
    private void refreshSummaries() {
        if (getArrivalRule() != null) {
            arrivalSubIcon.setVisibility(View.VISIBLE);
            arrivalSubtitle.setVisibility(View.GONE);

            if (getArrivalRule().getKey().equalsIgnoreCase("Climate")) {
                arrivalSubIcon.setImageResource(R.drawable.icn_mode_comfort_grey);
                arrivalSubIcon.setContentDescription(getString(R.string.CommonString_ComfortMode));
            } else if (getArrivalRule().getKey().equalsIgnoreCase("Temperature")) {
                arrivalSubIcon.setImageResource(R.drawable.icn_mode_temperature_grey);
                arrivalSubIcon.setContentDescription(getString(R.string.CommonString_TemperatureMode));

                arrivalSubtitle.setVisibility(View.VISIBLE);
                arrivalSubtitle.setText(AmbiUtils.formatWithUnit(getArrivalRule().getSliderValue(),
                        getArrivalRule().isSliderRounded(),
                        GeolocationFragmentArriveDeparture.getTemperatureFormat()));
            } else if (getArrivalRule().getKey().equalsIgnoreCase("Off")) {
                arrivalSubIcon.setImageResource(R.drawable.icn_mode_off_grey);
                arrivalSubIcon.setContentDescription(getString(R.string.CommonString_Off));
            } else if (getArrivalRule().getKey().equalsIgnoreCase("Away_Temperature_Upper") ||
                    getArrivalRule().getKey().equalsIgnoreCase("Away_Temperature_Lower") ||
                    getArrivalRule().getKey().equalsIgnoreCase("Away_Humidity_Upper")) {
                arrivalSubIcon.setImageResource(R.drawable.icn_mode_away_grey);
                arrivalSubIcon.setContentDescription(getString(R.string.CommonString_AwayMode));

                arrivalSubtitle.setVisibility(View.VISIBLE);
                arrivalSubtitle.setText(AmbiUtils.formatWithUnit(getArrivalRule().getSliderValue(),
                        getArrivalRule().isSliderRounded(),
                        getArrivalRule().getValueFormat()));
            } else {
                // This fallback covers No_Action and any unknown key, and it writes the label into
                // the shared ChoiceItem itself.
                if (getArrivalRule().getKey().equalsIgnoreCase("Notification")) {
                    getArrivalRule().setLabel(getString(R.string.Geolocation_RuleSetting_NotificationShortForm));
                } else {
                    getArrivalRule().setLabel(getString(R.string.Geolocation_RuleSetting_NoAction));
                }
                arrivalSubIcon.setVisibility(View.GONE);
                arrivalSubtitle.setVisibility(View.VISIBLE);
                arrivalSubtitle.setText(getArrivalRule().getLabel());
            }
        }

        // Mirrors the arrival block for the departure row.
        if (getDepartureRule() != null) {
            departureSubIcon.setVisibility(View.VISIBLE);
            departureSubtitle.setVisibility(View.GONE);

            if (getDepartureRule().getKey().equalsIgnoreCase("Climate")) {
                departureSubIcon.setImageResource(R.drawable.icn_mode_comfort_grey);
                departureSubIcon.setContentDescription(getString(R.string.CommonString_ComfortMode));
            } else if (getDepartureRule().getKey().equalsIgnoreCase("Temperature")) {
                departureSubIcon.setImageResource(R.drawable.icn_mode_temperature_grey);
                departureSubIcon.setContentDescription(getString(R.string.CommonString_TemperatureMode));

                departureSubtitle.setVisibility(View.VISIBLE);
                departureSubtitle.setText(AmbiUtils.formatWithUnit(getDepartureRule().getSliderValue(),
                        getDepartureRule().isSliderRounded(),
                        GeolocationFragmentArriveDeparture.getTemperatureFormat()));
            } else if (getDepartureRule().getKey().equalsIgnoreCase("Off")) {
                departureSubIcon.setImageResource(R.drawable.icn_mode_off_grey);
                departureSubIcon.setContentDescription(getString(R.string.CommonString_Off));
            } else if (getDepartureRule().getKey().equalsIgnoreCase("Away_Temperature_Upper") ||
                    getDepartureRule().getKey().equalsIgnoreCase("Away_Temperature_Lower") ||
                    getDepartureRule().getKey().equalsIgnoreCase("Away_Humidity_Upper")) {
                departureSubIcon.setImageResource(R.drawable.icn_mode_away_grey);
                departureSubIcon.setContentDescription(getString(R.string.CommonString_AwayMode));

                departureSubtitle.setVisibility(View.VISIBLE);
                departureSubtitle.setText(AmbiUtils.formatWithUnit(getDepartureRule().getSliderValue(),
                        getDepartureRule().isSliderRounded(),
                        getDepartureRule().getValueFormat()));
            } else {
                if (getDepartureRule().getKey().equalsIgnoreCase("Notification")) {
                    getDepartureRule().setLabel(getString(R.string.Geolocation_RuleSetting_NotificationShortForm));
                } else {
                    getDepartureRule().setLabel(getString(R.string.Geolocation_RuleSetting_NoAction));
                }
                departureSubIcon.setVisibility(View.GONE);
                departureSubtitle.setVisibility(View.VISIBLE);
                departureSubtitle.setText(getDepartureRule().getLabel());
            }
        }
    }

    /**
     * Rebuilds the device list. When the departure rule is Away_Temperature_Lower, devices without
     * heat support are left out and also removed from the selection, so they cannot be submitted.
     * The adapter is created on the first call and only notified on later calls.
     */
    private synchronized void loadZones() {
        zones.clear();
        for (DeviceItem device : AmbiApplication.getInstance().getDeviceManager().getDevices()) {
            // A device is listed only if its position is 0, its model equals the location id and
            // its address is not UNSET_ADDRESS.
            if (device.getPosition() == 0 && device.getModel() != null && device.getModel().equals(((GeolocationActivity) getActivity()).getLocationId()) && !device.getAddress().equals(Constants.UNSET_ADDRESS)) {
                if (!isHeatAvailable(device.getAddress()) && getDepartureRule().getKey().equalsIgnoreCase("Away_Temperature_Lower")) {
                    if (ruleSettings != null) {
                        ruleSettings.removeDeviceId(device.getAddress());
                    }
                    continue;
                }
                zones.add(device);
            }
        }

        // The adapter keeps the zones list and ruleSettings it was given, so later refills reach
        // it through notifyDataSetChanged.
        if (adapter == null) {
            adapter = new DeviceChoiceAdapter(getActivity(), zones, ruleSettings, false);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The dialog appears whenever the list is empty under Away_Temperature_Lower, including
        // when no device matched the other filters at all.
        if (zones.size() == 0 && getDepartureRule().getKey().equalsIgnoreCase("Away_Temperature_Lower")) {
            AppDialog.newMessageDialog(getString(R.string.Geolocation_DepartureSettingsTitle),
                    getString(R.string.Geolocation_DevicesNoHeatAvailableErrorMessage) + "\n\n" + getString(R.string.Geolocation_DevicesNoHeatAvailableSubMessage),
                    getString(R.string.CommonString_OK))
                    .attachActivity(getActivity());
        }
    }

    /**
     * Seek bar progress 0..4800 maps to a radius of 200..5000 meters: radius 500 starts at
     * progress 300, and progress 1800 gives 2000 m.
     */
    private void setupSeekBar() {
        // radius range is 200..5000 meters
        mSeekBar.setMax(4800);
        mSeekBar.setProgress(radius - 200);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (radiusCircle != null) {
                    // Stored value and drawn circle change together, so the circle always matches
                    // what submitRule sends.
                    radius = progress + 200;
                    radiusCircle.setRadius(radius);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // On down the parent is told not to intercept, so the scroll view does not steal the drag;
        // on up interception is allowed again.
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // The event is forwarded to the seek bar by hand and then consumed, so nothing
                // else handles it.
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Applies the raw style and turns off every gesture except zoom, then draws the map content.
     */
    @Override
    public synchronized void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_json));
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        updateMap();
    }

    /**
     * Removes the previous circle before drawing a new one, so repeated calls do not stack
     * circles. The zoom is fixed by the 5000 m maximum rather than the current radius:
     * radiusToZoom(5000) gives 12, with a minimum zoom of 11.
     */
    public void updateMap() {
        if (googleMap != null) {

            if (radiusCircle != null) {
                radiusCircle.remove();
            }

            googleMap.setMinZoomPreference(11.0F);
            int zoom = radiusToZoom(5000.0);

            googleMap.moveCamera(CameraUpdateFactory.newLatLng(devicesLatLng));
            // Bounds collapsed to one point keep the camera centered on the devices, so the map
            // cannot be panned away.
            googleMap.setLatLngBoundsForCameraTarget(new LatLngBounds(devicesLatLng, devicesLatLng));
            addDeviceMarker(devicesLatLng);
            drawRadiusCircle(devicesLatLng);
            // Animates from the jump above to the computed zoom level.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(devicesLatLng, zoom));
        }
    }

    private void addDeviceMarker(LatLng latLng) {

        googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_location_32_grey))
                .position(latLng));

        // Returning true consumes marker taps, so the map's default marker behavior does not run.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });
    }

    /**
     * Drawn with the radius current at that moment; later changes come through the seek bar
     * resizing radiusCircle.
     */
    private void drawRadiusCircle(LatLng latLng) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        circleOptions.radius(radius);
        circleOptions.fillColor(getResources().getColor(R.color.ambi_geo_map_circle_red));
        circleOptions.strokeWidth(2);
        // A stroke color of 0 is fully transparent ARGB, so only the fill is visible.
        circleOptions.strokeColor(0);

        radiusCircle = googleMap.addCircle(circleOptions);
    }

    /**
     * Each zoom level halves the visible span, so zoom drops by log2(radius/500) from 16. The
     * radius is first scaled by 1.5 to leave a margin. For 5000: 7500/500 = 15, log2 15 ≈ 3.91, 16
     * − 3.91 = 12.09, truncated to 12. For 500: 750 gives about 15.4, truncated to 15.
     */
    public int radiusToZoom(double radius) {
        double defaultZoom = 16; // zoom level for 500 meters
        double defaultRadius = 500; // Radius value of default zoom
        radius += radius/2;
        return (int)(defaultZoom - Math.log(radius / defaultRadius) / Math.log(2));
    }

    /**
     * Looks up the device's stored settings by address to see whether it supports heating.
     */
    private boolean isHeatAvailable(String address) {

        return AmbiApplication.getInstance().getAppDataManager().getSettings(address).supportsHeat();
    }

}
