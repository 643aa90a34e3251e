/*
 * Lets the user pick an arrival or departure rule and the condition that triggers it, then hands
 * both choices back to the hosting GeolocationActivity. onCreateView asks the activity which side
 * is being edited, takes the current rule and trigger from it, and builds two choice lists through
 * setupRules and setupTriggers. Back presses are caught by a key listener set in onResume and
 * routed to saveSettings. saveSettings checks that a rule is chosen and, for an enabled rule, that
 * a trigger is chosen. It then stores both on the activity and leaves through onBackPressed.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.geolocation.adapter.ChoiceItem;
import com.braterix.remote.airconditioner.mainapp.geolocation.adapter.ChoiceListAdapter;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;

import java.util.ArrayList;
import java.util.List;

public class GeolocationFragmentArriveDeparture extends BaseFragment {

    @BindView(R.id.header_textview) TextView mHeaderText;
    @BindView(R.id.rules_list) FakeListView mRulesList;
    @BindView(R.id.trigger_layout) View mTriggerLayout;
    @BindView(R.id.triggers_list) FakeListView mTriggersList;

    /**
     * Both adapters are rebuilt on each onCreateView. saveSettings reads the chosen rows back from
     * them, so they must exist before Back can be handled.
     */
    private ChoiceListAdapter rulesAdapter;
    private ChoiceListAdapter triggersAdapter;
    /**
     * These hold the choices read from the activity when the view was built. selectedRule must be
     * non-null, because setupRules reads its key and saveSettings copies its selection onto the
     * new choice.
     */
    private ChoiceItem selectedRule = null;
    private ChoiceItem selectedTrigger = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.geolocation_fragment_arrive_depart, container, false);
        ButterKnife.bind(this, fragmentLayout);
        // The same isArrival check is repeated in setupRules, setupTriggers and saveSettings. The
        // header, both lists and the write-back only match when it answers the same way each time.
        if (!((GeolocationActivity) getActivity()).isArrival()) {
            mHeaderText.setText(getResources().getString(R.string.Geolocation_DepartureSettingsTitle));
            selectedRule = ((GeolocationActivity) getActivity()).getDepartureRule();
            selectedTrigger = ((GeolocationActivity) getActivity()).getDepartureTrigger();
        } else {
            mHeaderText.setText(getResources().getString(R.string.Geolocation_ArrivalSettingsTitle));
            selectedRule = ((GeolocationActivity) getActivity()).getArrivalRule();
            selectedTrigger = ((GeolocationActivity) getActivity()).getArrivalTrigger();
        }
        setupRules(selectedRule);
        setupTriggers(selectedTrigger);
        // A row that is already selected is passed through select once more, so the adapter's own
        // selection handling also runs for the choice loaded from the activity.
        int selectedIndex = rulesAdapter.getSelectedIndex();
        if (selectedIndex != -1) {
            rulesAdapter.select(rulesAdapter.getSelectedItem(), selectedIndex);
        }
        return fragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView is null before onCreateView has returned a view. In that case no keyboard hiding
        // and no Back interception are set up.
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) getView().getContext()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            // The root view must be focusable in touch mode and hold focus, or its OnKeyListener
            // never receives the Back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of Back is consumed and turned into saveSettings. The
                    // key-down and all other keys return false and pass on unhandled.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        saveSettings();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

    }

    private void saveSettings() {
        ChoiceItem selectedRuleItem = rulesAdapter.getSelectedItem();
        ChoiceItem selectedTriggerItem = triggersAdapter.getSelectedItem();
        // Checks run in order: a missing rule is reported first. A missing trigger is an error
        // only when the chosen rule reports isEnabled, so a rule with isEnabled false can be saved
        // with a null trigger.
        if (selectedRuleItem == null) {
            AppDialog.newMessageDialog(getString(R.string.Geolocation_RuleSettingTitle), getString(R.string.Geolocation_MissingRuleErrorMessage), getString(R.string.CommonString_OK)).attachActivity(getActivity());
        } else if (selectedRuleItem.isEnabled() && selectedTriggerItem == null) {
            AppDialog.newMessageDialog(getString(R.string.Geolocation_TriggerTitle), getString(R.string.Geolocation_MissingTriggerErrorMessage), getString(R.string.CommonString_OK)).attachActivity(getActivity());
        } else {
            // List rows carry no server trigger id, so the id of the choice being replaced is kept.
            selectedRuleItem.setSelection(selectedRule.getSelection());
            // The choices go back to the same side the screen was opened for. If either check
            // above fails, a dialog is shown instead and the screen stays open.
            if (!((GeolocationActivity) getActivity()).isArrival()) {
                ((GeolocationActivity)getActivity()).setDepartureRule(selectedRuleItem);
                ((GeolocationActivity)getActivity()).setDepartureTrigger(selectedTriggerItem);
            } else {
                ((GeolocationActivity)getActivity()).setArrivalRule(selectedRuleItem);
                ((GeolocationActivity)getActivity()).setArrivalTrigger(selectedTriggerItem);
            }
            ((GeolocationActivity) getActivity()).onBackPressed();
        }

    }

    private void setupRules(ChoiceItem rule) {
        List<ChoiceItem> items = new ArrayList<>();

        // On the departure side, each of the three slider rows starts from its AwayMode default.
        if (!((GeolocationActivity)getActivity()).isArrival()) {
            // Value for mode selection
            double fTemperatureUpperValue = AwayMode.TEMPERATURE_UPPER.getDefaultValue();
            double fTemperatureLowerValue = AwayMode.TEMPERATURE_LOWER.getDefaultValue();
            double fHumidityUpperValue = AwayMode.HUMIDITY_UPPER.getDefaultValue();

            // Keys match case-insensitively, and only the slider matching the stored rule may take
            // its value, and only if that value is within the mode's min and max. Example: a
            // stored Away_Temperature_Lower value outside that range leaves the default in place.
            if (rule.getKey().equalsIgnoreCase("Away_Temperature_Upper")) {
                if (rule.getSliderValue() >= AwayMode.TEMPERATURE_UPPER.getMinValue() && rule.getSliderValue() <= AwayMode.TEMPERATURE_UPPER.getMaxValue()) {
                    fTemperatureUpperValue = rule.getSliderValue();
                }
            } else if (rule.getKey().equalsIgnoreCase("Away_Temperature_Lower")) {
                if (rule.getSliderValue() >= AwayMode.TEMPERATURE_LOWER.getMinValue() && rule.getSliderValue() <= AwayMode.TEMPERATURE_LOWER.getMaxValue()) {
                    fTemperatureLowerValue = rule.getSliderValue();
                }
            } else if (rule.getKey().equalsIgnoreCase("Away_Humidity_Upper")) {
                if (rule.getSliderValue() >= AwayMode.HUMIDITY_UPPER.getMinValue() && rule.getSliderValue() <= AwayMode.HUMIDITY_UPPER.getMaxValue()) {
                    fHumidityUpperValue = rule.getSliderValue();
                }
            }

            // The seven departure rows are Off, an Away mode row with an empty key, three rows of
            // kind 2 carrying slider bounds, then Notification and No_Action built with an extra
            // false argument. Bounds are passed max first, then min.
            items.add(new ChoiceItem(0, getString(R.string.Geolocation_RuleSetting_OffMode), "Off", -1));
            items.add(new ChoiceItem(1, getString(R.string.Geolocation_RuleSetting_AwayMode), "", -1));
            items.add(new ChoiceItem(2, getString(R.string.Geolocation_RuleSetting_AwayCooling), "Away_Temperature_Upper", R.drawable.icn_acmode_cool_grey, 1, AwayMode.TEMPERATURE_UPPER.getMaxValue(), AwayMode.TEMPERATURE_UPPER.getMinValue(), 1, fTemperatureUpperValue, false, "%.0f"));
            items.add(new ChoiceItem(2, getString(R.string.Geolocation_RuleSetting_AwayHeating), "Away_Temperature_Lower", R.drawable.icn_acmode_heat_grey, 1, AwayMode.TEMPERATURE_LOWER.getMaxValue(), AwayMode.TEMPERATURE_LOWER.getMinValue(), 1, fTemperatureLowerValue, false, "%.0f"));
            items.add(new ChoiceItem(2, getString(R.string.Geolocation_RuleSetting_AwayDrying), "Away_Humidity_Upper", R.drawable.icn_acmode_dry_grey, 1, AwayMode.HUMIDITY_UPPER.getMaxValue(), AwayMode.HUMIDITY_UPPER.getMinValue(), 1, fHumidityUpperValue, true, "%.0f"));

            items.add(new ChoiceItem(0, getString(R.string.Geolocation_RuleSetting_Notification), "Notification", -1, false));
            items.add(new ChoiceItem(0, getString(R.string.Geolocation_RuleSetting_NoAction), "No_Action", -1, false));
        } else {
            // Value for mode selection
            double fTemperatureValue = 25;
            // Only a stored Temperature rule within 18 to 32 inclusive replaces the default of 25.
            // For example, a stored 17.5 shows as 25.
            if (rule.getKey().equalsIgnoreCase("Temperature")) {
                if (rule.getSliderValue() >= 18 && rule.getSliderValue() <= 32) {
                    fTemperatureValue = rule.getSliderValue();
                }
            }

            items.add(new ChoiceItem(0, getString(R.string.Geolocation_RuleSetting_ComfortMode), "Climate", -1));
            // The bounds are passed as max 32 then min 18, with 0.5 after them. The display format
            // follows the unit setting through getTemperatureFormat.
            items.add(new ChoiceItem(0, getString(R.string.Geolocation_RuleSetting_TemperatureMode), "Temperature", -1, -1, 32, 18, 0.5, fTemperatureValue, false,
                    getTemperatureFormat()));
            items.add(new ChoiceItem(0, getString(R.string.Geolocation_RuleSetting_NoAction), "No_Action", -1, false));
        }

        // The adapter receives the stored rule to mark the initial selection. It also receives
        // mTriggerLayout, the same view given to the triggers adapter.
        rulesAdapter = new ChoiceListAdapter(getActivity(), items, rule, mTriggerLayout);
        mRulesList.setAdapter(rulesAdapter);
    }

    private void setupTriggers(ChoiceItem trigger) {
        List<ChoiceItem> items = new ArrayList<>();

        // Both sides offer always. Departure adds ac_on and last_out; arrival adds ac_off and
        // first_in.
        if (!((GeolocationActivity) getActivity()).isArrival()) {
            items.add(new ChoiceItem(0, getString(R.string.Geolocation_TriggerAlwaysTrigger), "always", -1));
            items.add(new ChoiceItem(0, getString(R.string.Geolocation_TriggerDepartureACOn), "ac_on", -1));
            items.add(new ChoiceItem(0, getString(R.string.Geolocation_TriggerDepartureLastOut), "last_out", -1));
        } else {
            items.add(new ChoiceItem(0, getString(R.string.Geolocation_TriggerAlwaysTrigger), "always", -1));
            items.add(new ChoiceItem(0, getString(R.string.Geolocation_TriggerArrivalOffOrAway), "ac_off", -1));
            items.add(new ChoiceItem(0, getString(R.string.Geolocation_TriggerArrivalFirstIn), "first_in", -1));
        }

        triggersAdapter = new ChoiceListAdapter(getActivity(), items, trigger, mTriggerLayout);
        mTriggersList.setAdapter(triggersAdapter);
    }

    /**
     * Metric units show one decimal and other units show none. For example, 24.0 formats as "24.0"
     * or as "24".
     */
    public static String getTemperatureFormat() {
        if (AmbiApplication.getInstance().isMetricUnit())
            return "%.1f";
        else
            return "%.0f";
    }
}
