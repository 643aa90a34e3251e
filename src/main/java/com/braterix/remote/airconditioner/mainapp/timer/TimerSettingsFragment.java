/*
 * Builds the editing screen for one device timer and sends timer create, update and delete
 * requests to the server. onCreateView finds the existing rule by the timer_id argument, or starts
 * a new one, and fills the values map with a starting target for each mode from the fragment
 * arguments. A nine-row adapter builds rows for the name, time, weekdays and modes. Their
 * listeners write straight into the shared timer and values fields. save() checks the rule, copies
 * the chosen target from values into the timer and passes the timer to TimersSettingsActivity. The
 * static request methods keep the device's RuleList and its pending copies in step with the
 * server, and can put back the earlier local state when a request fails.
 */
package com.braterix.remote.airconditioner.mainapp.timer;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.core.ApplianceController;
import com.braterix.remote.airconditioner.mainapp.core.RuleList;
import com.braterix.remote.airconditioner.mainapp.core.TriggerRule;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.TimerCreatedListener;
import com.braterix.remote.airconditioner.mainapp.dashboard.views.DeviceModePicker;
import com.braterix.remote.airconditioner.mainapp.demo.DemoUtils;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.trigger.EventTriggerCreateRequest;
import com.braterix.remote.airconditioner.trigger.EventTriggerRequest;
import com.braterix.remote.airconditioner.trigger.EventTriggerUpdateRequest;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for editing a timer's name, time, days and mode.
 */
public class TimerSettingsFragment extends BaseFragment {

    /**
     * All three request methods pass this tag when they queue their server requests.
     */
    private static final String VOLLEY_TAG = "DeviceDetail";
    /**
     * A LengthFilter on the name field uses this value, so a timer name can hold at most 25
     * characters.
     */
    private static final int MAX_NAME_LENGTH = 25;

    /**
     * This is the rule being edited. Every row listener writes into it, and save() hands it to the
     * activity.
     */
    TriggerRule timer;
    /**
     * The flag stays true unless onCreateView finds a stored rule for the given id. It decides
     * whether the name field is prefilled and whether save() reports "new" or "update".
     */
    boolean isNew = true;
    String deviceId;
    /**
     * This holds temperature codes as numeric strings. Manual targets are kept in values as an
     * index into this array, and the code at that index is only looked up in save().
     */
    String[] temperatures;
    View saveButton;
    FakeListView settingsList;
    /**
     * The map is keyed by the lowercased action description of each mode. The MANUAL key holds an
     * index into temperatures, the TEMPERATURE key holds degrees in half-degree steps, and each
     * away key holds a threshold value.
     */
    HashMap<String,Double> values = new HashMap<String,Double>();
    /**
     * The field is set each time the adapter builds row 2. save() reads it, so that row must have
     * been built before save() runs.
     */
    EditText nameInput = null;

    /**
     * Logs every argument key and its value at error level, for debugging the bundle that opened
     * the screen.
     */
    void logBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Log.e("ambitimerbundle", key + ": " + bundle.get(key).toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.away_settings_fragment, null);

        Bundle bundle = getArguments();
        logBundle(bundle);
        // An id of -1 means no timer_id was passed, so a new timer is set up.
        int timerId = bundle.getInt("timer_id", -1);

        deviceId = bundle.getString("device_id", "");
        // A fresh rule that uses the device's time zone is built first, so it becomes the default
        // when no stored rule matches. getRemote(deviceId) must return a list here, because its
        // result is used without a null check.
        timer = new TriggerRule(deviceId, AmbiApplication.getInstance().getAppDataManager().getRemote(deviceId).getTimeZoneId());

        // isNew will be true if the given timerId is invalid or if the given id does not match any existing rule.
        if (timerId != -1) {
            TriggerRule rule = AmbiApplication.getInstance().getAppDataManager().getRemote(deviceId).findRule(timerId);
            isNew = rule == null;
            if (rule != null) {
                timer = new TriggerRule(rule);
            }
        }

        // The rule's id is the device id, not the trigger id. createTimer and the other request
        // methods use it for the demo check and for the RuleList lookup.
        timer.setId(deviceId);

        temperatures = bundle.getStringArray("temperatures");
        // The MANUAL default is read as an int, and the values map treats it as an index into
        // temperatures. The TEMPERATURE default of 18 is a temperature in degrees.
        values.put(TriggerRule.describeAction(ControlMode.MANUAL, null).toLowerCase(), Double.valueOf(bundle.getInt(ControlMode.MANUAL.toString(), 18)));
        values.put(TriggerRule.describeAction(ControlMode.TEMPERATURE, null).toLowerCase(), Double.valueOf(bundle.getDouble(ControlMode.TEMPERATURE.toString(), 18)));
        // Away thresholds are read as floats and stored as doubles through floatToDouble. Each one
        // falls back to its AwayMode default when the key is missing.
        values.put(TriggerRule.describeAction(ControlMode.AWAY, AwayMode.HUMIDITY_UPPER).toLowerCase(), floatToDouble(bundle.getFloat(AwayMode.HUMIDITY_UPPER.toString(), AwayMode.HUMIDITY_UPPER.getDefaultValue())));
        values.put(TriggerRule.describeAction(ControlMode.AWAY, AwayMode.TEMPERATURE_LOWER).toLowerCase(), floatToDouble(bundle.getFloat(AwayMode.TEMPERATURE_LOWER.toString(), AwayMode.TEMPERATURE_LOWER.getDefaultValue())));
        values.put(TriggerRule.describeAction(ControlMode.AWAY, AwayMode.TEMPERATURE_UPPER).toLowerCase(), floatToDouble(bundle.getFloat(AwayMode.TEMPERATURE_UPPER.toString(), AwayMode.TEMPERATURE_UPPER.getDefaultValue())));

        // If this is an existing event then rule could have different action value. Overwrite local config with current trigger action value.
        if (! isNew) {
            // Other modes store their target directly. For MANUAL, the stored target is a
            // temperature code, so it is changed into an index before it is put in the map.
            if (timer.getActionMode() != ControlMode.MANUAL) {
                values.put(timer.getActionName().toLowerCase(), timer.getActionTarget());
            } else {
                // MANUAL targets are stored as temperature codes; the values map holds indexes.
                int index = temperatureIndex(timer.getActionTarget());
                // If no entry in temperatures matches the stored code, the default MANUAL index
                // from the arguments is kept.
                if (index >= 0) {
                    values.put(timer.getActionName().toLowerCase(), Double.valueOf(index));
                }
            }
        }

        Log.e("ambitimerbundle", values.toString());

        settingsList = (FakeListView) v.findViewById(R.id.away_settings_list);
        // The adapter holds no items. Its fixed count and its getView method build every row.
        SettingsListAdapter adapter = new SettingsListAdapter(getActivity());
        settingsList.setAdapter(adapter);

        saveButton = v.findViewById(R.id.away_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return v;
    }

    // Converts through the decimal string so the double keeps the float's printed value.
    private double floatToDouble(float value) {
        // Widening 0.1f directly gives 0.10000000149011612. Going through the string "0.1" gives
        // exactly 0.1, so the labels and the stored values show the value as printed.
        return Double.valueOf(Float.valueOf(value).toString());
    }

    /**
     * Scans for the first entry whose parsed integer equals the code cut down to an int. For
     * example, with temperatures {"16","17","18"} and code 17.9, the result is index 1. The method
     * returns -1 when nothing matches, and parseInt throws on any entry that is not a number.
     */
    private int temperatureIndex(double code) {
        for (int i = 0; i < temperatures.length; i++) {
            if (Integer.parseInt(temperatures[i]) == (int) code) {
                return i;
            }
        }
        return -1;
    }

    /**
     * getView builds a new view on every call and ignores the view offered for reuse. Each row
     * therefore reads its state again from timer and values, and attaches new listeners each time.
     */
    class SettingsListAdapter extends ArrayAdapter<AwayMode> {

        public SettingsListAdapter(Context context) {
            super(context, R.layout.timer_list_settings_item);
        }

        /**
         * The button shows the same short label whether it is checked or not. The content
         * description carries the spoken day name. dayIndex goes to the rule unchanged, and only
         * the name lookups reduce it modulo 7.
         */
        public void addDayToggle(LayoutInflater inflater,
                                 ViewGroup parentView, String shortVoiceDayName, String voiceDayName, final int dayIndex) {
            View toggleDayLayoutView = inflater
                    .inflate(R.layout.timers_settings_list_item_day, parentView, false);
            ToggleButton toggleDayButton = (ToggleButton) toggleDayLayoutView.findViewById(R.id.timers_day_toggle);
            toggleDayButton.setText(shortVoiceDayName);
            toggleDayButton.setTextOn(shortVoiceDayName);
            toggleDayButton.setTextOff(shortVoiceDayName);
            toggleDayButton.setContentDescription(voiceDayName);
            // The checked state is set before the listener is attached, so setting the starting
            // state does not write back into the rule.
            toggleDayButton.setChecked(timer.isRecurringOn(dayIndex));
            toggleDayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    timer.setRecurringOn(dayIndex, isChecked);
                }
            });
            parentView.addView(toggleDayLayoutView);
        }

        /**
         * Maps a Calendar weekday constant to a Monday-based index from 0 to 6. Any unrecognised
         * value falls back to Monday (0).
         */
        int dayIndex(int firstDayOfWeek) {
            switch(firstDayOfWeek) {
                case Calendar.MONDAY:
                    return 0;
                case Calendar.TUESDAY:
                    return 1;
                case Calendar.WEDNESDAY:
                    return 2;
                case Calendar.THURSDAY:
                    return 3;
                case Calendar.FRIDAY:
                    return 4;
                case Calendar.SATURDAY:
                    return 5;
                case Calendar.SUNDAY:
                    return 6;
            }
            return 0;
        }


        @Override
        public int getCount() {
            // Even positions 0, 2, 4, 6 and 8 hold the intro, name, time, days and modes rows. Odd
            // positions 1 to 7 hold section titles.
            return 9;
        }

        /**
         * The index is reduced modulo 7, so the indexes 7 to 12 that the days loop produces wrap
         * back to the right name. The resource array is built again on every call.
         */
        String getShortDayName(int i) {
            String result = new String[]{
                    getResources().getString(R.string.CommonString_MondaySymbol),
                    getResources().getString(R.string.CommonString_TuesdaySymbol),
                    getResources().getString(R.string.CommonString_WednesdaySymbol),
                    getResources().getString(R.string.CommonString_ThursdaySymbol),
                    getResources().getString(R.string.CommonString_FridaySymbol),
                    getResources().getString(R.string.CommonString_SaturdaySymbol),
                    getResources().getString(R.string.CommonString_SundaySymbol),
                }[i % 7];
            return result;
        }

        String getVoiceDayName(int i) {
            String result = new String[]{
                    getResources().getString(R.string.TimerSetup_Voice_MondaySymbol),
                    getResources().getString(R.string.TimerSetup_Voice_TuesdaySymbol),
                    getResources().getString(R.string.TimerSetup_Voice_WednesdaySymbol),
                    getResources().getString(R.string.TimerSetup_Voice_ThursdaySymbol),
                    getResources().getString(R.string.TimerSetup_Voice_FridaySymbol),
                    getResources().getString(R.string.TimerSetup_Voice_SaturdaySymbol),
                    getResources().getString(R.string.TimerSetup_Voice_SundaySymbol),
            }[i % 7];
            return result;
        }

        @Override
        public View getView(int position, View reuseView, ViewGroup parent) {
            View v = null;
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // A title row reads titles[position / 2]. Position 5 gives titles[2], so the titles
            // array needs at least four entries for positions 1 to 7.
            if ((position % 2) == 1) {
                v = inflater.inflate(R.layout.timers_settings_list_item_title, null);
                TextView name = (TextView) v.findViewById(R.id.title);
                String titles[] = getResources().getStringArray(R.array.timers_settings_titles);
                String title = titles[position / 2];
                name.setText(title);
            } else {
                if (position == 0) {
                    v = inflater.inflate(R.layout.timers_settings_list_item_intro, null);
                } else if (position == 2) {
                    v = inflater.inflate(R.layout.timers_settings_list_item_name, null);
                    nameInput = (EditText) v.findViewById(R.id.timers_settings_name);
                    nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_NAME_LENGTH) });
                    nameInput.setHint(getResources().getString(R.string.TimerSetup_TimerNamePlaceholder));
                    // Only an existing rule prefills the name. A new timer shows the placeholder
                    // hint instead.
                    if (! isNew) {
                        nameInput.setText(timer.getName());
                    }
                } else if (position == 4) {
                    v = inflater.inflate(R.layout.timers_settings_list_item_time, null);
                    final TextView timeField = (TextView) v.findViewById(R.id.timers_settings_time);
                    TextView tzNameField = (TextView) v.findViewById(R.id.timers_settings_timezone);
                    tzNameField.setText(timer.getDisplayTimeZone());
                    timeField.setText(timer.formatTime());

                    View timeButton = v.findViewById(R.id.timers_settings_time_button);
                    timeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                                // The picker opens at the rule's adjusted minute of day. For
                                // example, 870 gives 870 / 60 = 14 hours and 870 % 60 = 30
                                // minutes. The final false argument asks for 12-hour display.
                                TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        // The rule is marked as created now before the new time is
                                        // applied. The field then shows the newly formatted time.
                                        timer.markCreatedNow();
                                        timer.setTime(hourOfDay, minute);
                                        timeField.setText(timer.formatTime());
                                    }
                                }, timer.getAdjustedMinuteOfDay() / 60, timer.getAdjustedMinuteOfDay() % 60, false);
                                timePicker.show();
                        }
                    });
                } else if (position == 6) {
                    v = inflater.inflate(R.layout.timers_settings_list_item_days_list, null);
                    // The toggles start on the locale's first day of the week.
                    int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
                    int startDay = dayIndex(firstDayOfWeek);
                    // The loop makes exactly seven toggles. With Sunday first, startDay is 6, and
                    // i runs from 6 to 12. It stops at 13, because 13 % 7 is 6 and 13 is not below
                    // 7. With Monday first, it runs from 0 to 6.
                    for (int i = startDay; i%7 != startDay || i < 7; i++) {
                        addDayToggle(inflater, (ViewGroup) v, getShortDayName(i), getVoiceDayName(i), i);
                    }
                } else if (position == 8) {
                    v = inflater.inflate(R.layout.timers_settings_list_item_modes_list, null);
                    // The mode rows all share one parent. Their checkboxes clear one another, so
                    // at most one mode stays selected.
                    addModeRow(inflater, (ViewGroup) v, ControlMode.COMFORT);
                    addModeRow(inflater, (ViewGroup) v, ControlMode.TEMPERATURE);
                    addModeRow(inflater, (ViewGroup) v, ControlMode.AWAY);
                    addModeRow(inflater, (ViewGroup) v, ControlMode.OFF);
                } else if (position == 10) {
                    v = inflater.inflate(R.layout.timers_settings_list_item_modes_list, null);

                } else {
                    v = inflater.inflate(R.layout.timers_settings_list_item_title, null);
                }
            }
            return v;
        }
    }

    /**
     * Expects every child to hold a checkbox with this id. Returns true when none is checked,
     * including when the group has no children.
     */
    boolean allUnchecked(ViewGroup views) {
        for (int i=0; i<views.getChildCount(); i++) {
            View v = views.getChildAt(i);
            CompoundButton cb = (CompoundButton) v.findViewById(R.id.timers_settings_item_checkbox);
            if (cb.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Metric units use the formatted degree value. Otherwise the value is changed to display
     * units, cut down to a whole number, and shown with a degree sign.
     */
    void showTemperature(TextView target, double temp) {
        String s = AmbiUtils.formatDegrees(false, temp);
        target.setText(AmbiApplication.getInstance().isMetricUnit() ? s : String.valueOf((int)AmbiApplication.toDisplayTemperature(temp)) + "°");
    }

    /**
     * Builds one mode row and adds it to views before setting its starting state. This way, the
     * sibling loop in the listener already sees the new row when the row matching the timer's mode
     * is checked at the end.
     */
    void addModeRow(LayoutInflater inflater, final ViewGroup views, final ControlMode mode) {
        LayoutInflater childInflater = LayoutInflater.from(views.getContext());
        View v = childInflater.inflate(R.layout.timers_settings_list_item, null);
        final CompoundButton cb = (CompoundButton) v.findViewById(R.id.timers_settings_item_checkbox);
        final TextView title = (TextView) v.findViewById(R.id.timers_settings_item_title);
        final TextView title2 = (TextView) v.findViewById(R.id.timers_settings_item_title_2);
        final SeekBar sb = (SeekBar) v.findViewById(R.id.timers_settings_item_seekbar);
        final ImageView imgLeft = (ImageView) v.findViewById(R.id.timers_settings_item_img_left);
        final ImageView imgRight = (ImageView) v.findViewById(R.id.timers_settings_item_img_right);

        // Hides the divider on the OFF row, which addModeRow is called for last.
        if (mode == ControlMode.OFF) {
            View divider = v.findViewById(R.id.timers_settings_item_divider);
            divider.setVisibility(View.GONE);
        }

        final ViewGroup awayFrame = (ViewGroup) v.findViewById(R.id.timers_settings_item_away_frame);
        final ViewGroup container = (ViewGroup) v.findViewById(R.id.timers_settings_item_container);

        imgLeft.setImageResource(mode.getIconRes());
        imgRight.setImageResource(mode.getLegendRes());

        // Tapping either label flips the checkbox, which runs the same listener as tapping the
        // box.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb.setChecked(!cb.isChecked());
            }
        });

        title2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb.setChecked(!cb.isChecked());
            }
        });

        // The value label stays hidden until the row is checked.
        title2.setVisibility(View.INVISIBLE);

        if (mode == ControlMode.MANUAL) {
            int manual = (int) values.get(TriggerRule.describeMode(ControlMode.MANUAL).toLowerCase()).doubleValue();
            showTemperatureLabel(title2, manual);
            // The manual bar runs over the indexes of temperatures, so its progress is the index
            // itself.
            sb.setMax(temperatures.length - 1);
            sb.setProgress(manual);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    showTemperatureLabel(title2, progress);
                    values.put(TriggerRule.describeMode(ControlMode.MANUAL).toLowerCase(), Double.valueOf(progress));
                    // The manual index is also written into the rule right away. save() later
                    // swaps it for the temperature code at that index.
                    timer.setActionTarget((double) progress);
                }
            });
        } else if (mode == ControlMode.TEMPERATURE) {
            double temperature  = values.get(TriggerRule.describeMode(ControlMode.TEMPERATURE).toLowerCase());
            // The bar covers 18 to 32 degrees in half-degree steps. For example, 22.5 gives
            // progress (22.5 − 18) × 2 = 9. Values outside that range clamp to the ends of the
            // bar.
            sb.setMax(28);
            sb.setProgress((int) ((temperature - 18.0) * 2.0));
            showTemperature(title2, temperature);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Half-degree steps starting at 18 degrees.
                    double temp = progress / 2.0f + 18.0f;
                    showTemperature(title2, temp);
                    values.put(TriggerRule.describeMode(ControlMode.TEMPERATURE).toLowerCase(), temp);
                }
            });
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The away frame only appears while the row is checked and the mode is neither OFF
                // nor COMFORT.
                setVisibilityAnimated(awayFrame, isChecked && isActiveMode(mode));
                title2.setTextColor(getResources().getColor(isChecked ? R.color.ambi_main_color_enabled : R.color.ambi_grey_text_disabled));
                title.setTextColor(getResources().getColor(isChecked ? R.color.ambi_grey_text_enabled : R.color.ambi_grey_text_disabled));

                // Checking a row sets the rule's action mode. It then unchecks every other row and
                // hides its value label.
                if (isChecked) {
                    timer.setActionMode(mode);
                    title2.setVisibility(View.VISIBLE);
                    // This checkbox is already checked when the siblings are unchecked. As a
                    // result, their listeners find a checked row and do not reset the mode to
                    // UNKNOWN.
                    for (int j = 0; j < views.getChildCount(); j++) {
                        View siblingView = views.getChildAt(j);
                        CompoundButton scb = (CompoundButton) siblingView.findViewById(R.id.timers_settings_item_checkbox);
                        TextView stv = (TextView) siblingView.findViewById(R.id.timers_settings_item_title_2);
                        if (cb != scb) {
                            if (scb != null) {
                                scb.setChecked(false);
                                stv.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } else {
                    // Only when no row is left checked does the mode become UNKNOWN, which save()
                    // then rejects.
                    if (allUnchecked(views)) {
                        timer.setActionMode(ControlMode.UNKNOWN);
                        title2.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        title.setText(mode.getDescription());

        // The away row hides its own bar. Instead, it holds threshold rows for cooling, an
        // optional heating row, and drying, each with its own bar.
        if (mode == ControlMode.AWAY) {
            sb.setVisibility(View.GONE);

            addThresholdRow(childInflater, container, AwayMode.TEMPERATURE_UPPER);

            boolean enabled = AmbiApplication.getInstance().getAppDataManager().getSettings(deviceId).isAwayEnabled();
            AwayMode awayMode = AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).getTemperatureType();
            // The heating row is added when away is enabled in the device settings, or when the
            // device's temperature type is TEMPERATURE_LOWER, or when the timer already targets
            // TEMPERATURE_LOWER.
            if (enabled || awayMode == AwayMode.TEMPERATURE_LOWER || timer.getTargetType() == AwayMode.TEMPERATURE_LOWER) {
                addThresholdRow(childInflater, container, AwayMode.TEMPERATURE_LOWER);
            }

            addThresholdRow(childInflater, container, AwayMode.HUMIDITY_UPPER);
        }

        // The frame starts out gone, so that checking the row fades it in through
        // setVisibilityAnimated.
        awayFrame.setVisibility(View.GONE);
        views.addView(v);

        boolean enabled = (timer.getActionMode() == mode);
        // CompoundButton only notifies its listener when the state actually changes. So here, only
        // the row matching the rule's mode runs its listener, which sets its colours and its
        // frame.
        cb.setChecked(enabled);
    }

    /**
     * Only changes between gone and visible are acted on. A gone view fades in over 300 ms, and a
     * visible view fades out over 50 ms before it is set to gone. An invisible view, or a call
     * that asks for the current state, leaves the view as it is.
     */
    void setVisibilityAnimated(final View view, boolean val) {
        if (val && view.getVisibility() == View.GONE) {
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(300);
            view.startAnimation(anim);
            view.setVisibility(View.VISIBLE);
        } else if (!val && view.getVisibility() == View.VISIBLE){
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(50);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view stays visible while it fades out, and becomes gone only when the
                    // animation ends.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(anim);
        }
    }

    boolean isActiveMode(ControlMode controlModel) {
        // Only modes other than OFF and COMFORT show the away frame when their row is checked.
        return controlModel != ControlMode.OFF && controlModel != ControlMode.COMFORT;
    }

    /**
     * Uses the threshold stored in values under the away key for this mode. If there is none, it
     * uses the mode's default value.
     */
    double getThresholdValue(AwayMode mode) {
        if (values.containsKey(TriggerRule.describeAction(ControlMode.AWAY, mode).toLowerCase())) {
            return values.get(TriggerRule.describeAction(ControlMode.AWAY, mode).toLowerCase()).doubleValue();
        }
        return (double) mode.getDefaultValue();
    }

    void showTemperatureLabel(TextView target, int index) {
        // index must be a valid position in temperatures. The label is built from the entry at
        // that position.
        target.setText(AmbiUtils.formatValueList(temperatures, temperatures[index], false, true));
    }

    String formatThreshold(AwayMode mode, int value) {
        // Humidity is formatted as a proportion, and temperature thresholds are not. Both are
        // shown without decimal places.
        boolean isProportion = mode == AwayMode.HUMIDITY_UPPER;
        return AmbiUtils.formatWithUnit(value, isProportion, "%.0f");
    }

    /**
     * Builds one away threshold row. Its checkbox clears the other threshold checkboxes in the
     * same container and sets the rule's target type. Its bar shows the value offset by the mode's
     * minimum.
     */
    void addThresholdRow(LayoutInflater inflater, final ViewGroup views, final AwayMode mode) {
        View v = inflater.inflate(R.layout.timers_settings_list_item, null);
        final ImageView imgLeft = (ImageView) v.findViewById(R.id.timers_settings_item_img_left);
        final ImageView imgRight = (ImageView) v.findViewById(R.id.timers_settings_item_img_right);
        final CompoundButton cb = (CompoundButton) v.findViewById(R.id.timers_settings_item_checkbox);
        final TextView title = (TextView) v.findViewById(R.id.timers_settings_item_title);
        final TextView title2 = (TextView) v.findViewById(R.id.timers_settings_item_title_2);
        final View sbParent = v.findViewById(R.id.timers_settings_item_seekbar_parent);
        final SeekBar sb = (SeekBar) v.findViewById(R.id.timers_settings_item_seekbar);

        if (mode == AwayMode.HUMIDITY_UPPER) {
            View divider = v.findViewById(R.id.timers_settings_item_divider);
            divider.setVisibility(View.GONE);
        }

        imgLeft.setImageResource(mode.getIconRes());
        imgRight.setImageResource(mode.getLegendRes());

        // The row label depends on the mode. Any mode other than the two temperature thresholds is
        // labelled as drying.
        String awayName = "";
        if (mode == AwayMode.TEMPERATURE_LOWER) {
            awayName = getResources().getString(R.string.CommonString_Heating);
        } else if (mode == AwayMode.TEMPERATURE_UPPER) {
            awayName = getResources().getString(R.string.CommonString_Cooling);
        } else {
            awayName = getResources().getString(R.string.CommonString_Drying);
        }

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb.setChecked(!cb.isChecked());
            }
        });

        title2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb.setChecked(!cb.isChecked());
            }
        });

        String desc2 = formatThreshold(mode, (int) getThresholdValue(mode));

        title.setText(awayName);
        title2.setText(desc2);
        title2.setVisibility(View.INVISIBLE);

        // Only the row for the rule's current target type starts with its bar shown.
        sbParent.setVisibility(mode == timer.getTargetType() ? View.VISIBLE : View.GONE);

        // The bar runs from 0 to max − min. For example, with a minimum of 16 and a maximum of 30,
        // a stored 24 shows as progress 8.
        sb.setMax(mode.getMaxValue() - mode.getMinValue());
        sb.setProgress((int) getThresholdValue(mode) - mode.getMinValue());
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds the minimum back, so progress 8 with a minimum of 16 is stored as 24.
                int val = mode.getMinValue() + progress;
                String desc2 = formatThreshold(mode, val);
                title2.setText(desc2);
                values.put(TriggerRule.describeAction(ControlMode.AWAY, mode).toLowerCase(), Double.valueOf(val));
            }
        });

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                title2.setTextColor(getResources().getColor(isChecked ? R.color.ambi_main_color_enabled : R.color.ambi_grey_text_disabled));
                title.setTextColor(getResources().getColor(isChecked ? R.color.ambi_grey_text_enabled : R.color.ambi_grey_text_disabled));

                // The rule's target type follows whichever threshold row is checked.
                if (mode != timer.getTargetType() && isChecked) {
                    timer.setTargetType(mode);
                }

                if (isChecked) {
                    // Unchecking the siblings runs their listeners. Each one finds this row
                    // checked and hides its own bar.
                    for (int j = 0; j < views.getChildCount(); j++) {
                        View siblingView = views.getChildAt(j);
                        CompoundButton scb = (CompoundButton) siblingView.findViewById(R.id.timers_settings_item_checkbox);
                        if (cb != scb) {
                            if (scb != null) {
                                scb.setChecked(false);
                            }
                        }
                    }
                    setVisibilityAnimated(sbParent, true);
                    title2.setVisibility(View.VISIBLE);
                } else {
                    // When the last checked row is unchecked, it is checked again. That call runs
                    // this listener once more with isChecked true, and the lines after it bring
                    // back the bar and the colours.
                    if (allUnchecked(views)) {
                        // Keep one threshold selected at all times.
                        cb.setChecked(true);
                        sbParent.setVisibility(View.VISIBLE);
                        title2.setTextColor(getResources().getColor(R.color.ambi_main_color_enabled));
                        title.setTextColor(getResources().getColor(R.color.ambi_grey_text_enabled));
                    } else {
                        setVisibilityAnimated(sbParent, false);
                        title2.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // The row is checked before it is added to the container. At this point the sibling loop
        // only reaches rows that were added earlier.
        boolean enabled = (mode == timer.getTargetType());
        cb.setChecked(enabled);

        views.addView(v);
    }

    public void save() {
        // The checks run in order: name, then mode, then days. Each failure shows a dialog and
        // returns without saving.
        timer.setName(nameInput.getText().toString());
        // An empty name is rejected. The input filter already caps its length at 25.
        if (timer.getName().isEmpty()) {
            AppDialog.newMessageDialog(
                    getResources().getString(R.string.TimerSetup_TimerSettingsTitle),
                    getResources().getString(R.string.TimerSetup_TimerNameValidationErrorMessage),
                    getResources().getString(R.string.CommonString_OK)).attachActivity(getActivity());
            return;
        }

        if (timer.getActionMode() == ControlMode.UNKNOWN) {
            AppDialog.newMessageDialog(
                    getResources().getString(R.string.TimerSetup_TimerSettingsTitle),
                    getResources().getString(R.string.TimerSetup_TimerModeValidationErrorMessage),
                    getResources().getString(R.string.CommonString_OK)).attachActivity(getActivity());
            return;
        }

        // A rule for which isOneTime returns true is rejected with the day validation message.
        if (timer.isOneTime()) {
            AppDialog.newMessageDialog(
                    getResources().getString(R.string.TimerSetup_TimerSettingsTitle),
                    getResources().getString(R.string.TimerSetup_TimerDayValidationErrorMessage),
                    getResources().getString(R.string.CommonString_OK)).attachActivity(getActivity());
            return;
        }

        // Copies the stored target for the chosen mode into the rule. If the action name has no
        // entry in values, the rule keeps its current target.
        if (values.containsKey(timer.getActionName().toLowerCase())) {
            double target = values.get(timer.getActionName().toLowerCase());
            timer.setActionTarget(target);
            if (timer.getActionMode() == ControlMode.MANUAL) {

                // A manual target is an index, so it is replaced by the code at that index. For
                // example, with temperatures {"16","17","18"}, index 2 becomes 18.0.
                int code = Integer.parseInt(temperatures[(int) target]);
                timer.setActionTarget((double) code);
            }
        }

        Log.e("ambitimer", "" + timer.getActionTarget());

        if (isNew) {
            ((TimersSettingsActivity) getActivity()).onFinish(timer, "new");
        } else {
            ((TimersSettingsActivity) getActivity()).onFinish(timer, "update");
        }
    }

    /**
     * Resumes the request timer of the device's poller, if the device has one. Each request method
     * calls this before queuing its request.
     */
    public static void resetDeviceTimers(String deviceId) {
        ApplianceController controller = AmbiApplication.getInstance().getAppDataManager().getPoller(deviceId);
        if (controller != null) {
            controller.resumeRequestTimer();
        }
    }

    /**
     * Demo devices send nothing. The rule is marked modified while the request is pending. When
     * the response holds a trigger_id, the rule gets that id and is inserted in sorted order into
     * the device's list and added as a pending copy.
     */
    public static void createTimer(final Activity activity, final TriggerRule timer, final TimerCreatedListener listener) {
        if (DemoUtils.isDemoId(timer.getId())) {
            return;
        }
        final Resources r = activity.getResources();

        Log.e("ambitimer", "createtimer");
        timer.setModified(true);
        resetDeviceTimers(timer.getId());

        ApiClient.getInstance().getRequestManager().addRequest(new EventTriggerCreateRequest(timer.getId(), AmbiApplication.getInstance().getLoginManager().getUserId(), timer.toTriggerRuleJson(), timer.toActionJson(), timer.getName()),
            new ResponseCallback<String, Void>() {
                @Override
                public Void parseResponse(String response) {
                    Log.e("ambitimer", "Response: " + response);
                    // The modified flag is cleared before parsing, so it is also cleared when the
                    // response is not valid JSON.
                    timer.setModified(false);

                    try {
                        JSONObject json = new JSONObject(response);
                        // A response without trigger_id leaves the rule out of the local list.
                        if (json.has("trigger_id")) {
                            int triggerId = json.getInt("trigger_id");

                            timer.setTriggerId(triggerId);
                            RuleList ruleList = AmbiApplication.getInstance().getAppDataManager().getRemote(timer.getId());
                            ruleList.insertSorted(timer);
                            ruleList.addPending(timer);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onResult(Void result) {
                    // The listener is only notified through onResult. The error path shows a
                    // dialog instead.
                    listener.onTimerCreated();
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e("ambitimer", "CREATE ERROR: " + error.toString());
                    timer.setModified(false);

                    String content = r.getString(R.string.TimerSetup_Volley_Error);
                    // For 4xx responses, the "reason" field from the UTF-8 JSON body is added to
                    // the message. If decoding or parsing fails, only the base message is shown.
                    if (error.networkResponse != null && 400 <= error.networkResponse.statusCode && error.networkResponse.statusCode < 500) {
                        try {
                            content += "\n" + new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("reason");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    AppDialog.newMessageDialog(
                            r.getString(R.string.TimerSetup_TimerSettingsTitle),
                            content,
                            r.getString(R.string.CommonString_Error_Dismiss))
                            .attachActivity(activity);
                }
            }
            , VOLLEY_TAG);
    }


    /**
     * Sends the timer to the server. When updateLocal is set, the stored rule is updated first
     * and restored from the pending copy if the request fails.
     */
    public static void updateTimer(final Activity activity, final TriggerRule timer, final boolean updateLocal, final SwitchCompat onoff, final DeviceModePicker picker) {

        // Demo devices, and rules without a server trigger id (a negative value), return without a
        // request and without a dialog.
        if (DemoUtils.isDemoId(timer.getId())) {
            return;
        }

        if (timer.getTriggerId() < 0) {
            return;
        }

        final RuleList ruleList = AmbiApplication.getInstance().getAppDataManager().getRemote(timer.getId());
        final Resources r = activity.getResources();

        Log.e("ambitimer", "updatetimer");

        // A missing device list, or a trigger id that is not in the list, shows the error dialog
        // and stops before any request is made.
        if (ruleList == null || ruleList.findRule(timer.getTriggerId()) == null) {
            AppDialog.newMessageDialog(
                    r.getString(R.string.TimerSetup_TimerSettingsTitle),
                    r.getString(R.string.TimerSetup_Volley_Error),
                    r.getString(R.string.CommonString_Error_Dismiss))
                    .attachActivity(activity);
            return;
        }

        // With updateLocal, the stored rule takes the edited values and is saved before the
        // request. The onError method uses the pending copy to put it back.
        if (updateLocal) {
            final TriggerRule localTimer = ruleList.findRule(timer.getTriggerId());
            if (localTimer != null) {
                localTimer.copyFrom(timer, timer.getTriggerId());
            }

            ruleList.save();
        }

        timer.setModified(true);
        resetDeviceTimers(timer.getId());

        ApiClient.getInstance().getRequestManager().addRequest(new EventTriggerUpdateRequest(timer.getIdString(), timer.getName(), timer.toTriggerRuleJson(), timer.toActionJson(), timer.isEnabled()) ,
            new ResponseCallback<String, Void>(){

                @Override
                public Void parseResponse(String response) {
                    Log.e("ambitimer", "Response: " + response);
                    timer.setModified(false);

                    // The current trigger id is used unless the response gives a new one.
                    int triggerId = timer.getTriggerId();
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.has("trigger_id")) {
                            triggerId = json.getInt("trigger_id");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Both lookups use the id from before the response, since the copies below may
                    // change it. When the response has no trigger_id, the current id is kept.
                    TriggerRule oldPendingTimer = ruleList.findPendingRule(timer.getTriggerId());
                    TriggerRule localTimer = ruleList.findRule(timer.getTriggerId());

                    // Copying the rule onto itself with triggerId applies the returned id to the
                    // rule.
                    timer.copyFrom(timer, triggerId);
                    if (localTimer != null) {
                        localTimer.copyFrom(timer, triggerId);
                        // The updated stored rule is added as a pending copy. Any older pending
                        // copy takes its contents but keeps its own trigger id.
                        ruleList.addPending(localTimer);

                        if (oldPendingTimer != null) {
                            oldPendingTimer.copyFrom(localTimer, oldPendingTimer.getTriggerId());
                        }

                        ruleList.save();
                    }
                    return null;
                }

                @Override
                public void onError(VolleyError error) {
                    // An error without a network response logs an empty status code.
                    Log.e("ambitimer", "UPDATE ERROR: " + (error.networkResponse == null ? "" : error.networkResponse.statusCode) + " timer.getId(): " + timer.getTriggerId());
                    timer.setModified(false);

                    AppDialog.newMessageDialog(
                            r.getString(R.string.TimerSetup_TimerSettingsTitle),
                            r.getString(R.string.TimerSetup_Volley_Error),
                            r.getString(R.string.CommonString_Error_Dismiss))
                            .attachActivity(activity);

                    // With updateLocal, both the stored rule and the passed rule are reset from
                    // the pending copy, but only when both are found. The list is saved either
                    // way.
                    if (updateLocal) {
                        TriggerRule localTimer = ruleList.findRule(timer.getTriggerId());
                        TriggerRule oldPendingTimer = ruleList.findPendingRule(timer.getTriggerId());

                        if (localTimer != null && oldPendingTimer != null) {
                            localTimer.copyFrom(oldPendingTimer, timer.getTriggerId());

                            timer.copyFrom(oldPendingTimer, timer.getTriggerId());
                            if (activity != null) {
                                final boolean enabled = oldPendingTimer.isEnabled();
                                // The restored enabled state and the picker reset are applied on
                                // the UI thread, because this callback does not promise to run
                                // there.
                                if (onoff != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            onoff.setChecked(enabled);
                                        }
                                    });
                                }
                                if (picker != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The picker is only reset when it is expanded.
                                            if (picker.isExpanded()) {
                                                picker.reset();
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        ruleList.save();
                    }
                }

                @Override
                public void onResult(Void result) {

                }
            }, VOLLEY_TAG);
    }

    /**
     * Deletes the timer on the server. When updateLocal is set, the stored rule is removed first
     * and added back from the pending copy if the request fails.
     */
    public static void deleteTimer(final Activity activity, final TriggerRule timer, final boolean updateLocal) {
        // Same early exits as updateTimer. Only a missing device list shows a dialog, since no
        // rule lookup is made before the request.
        if (DemoUtils.isDemoId(timer.getId())) {
            return;
        }

        if (timer.getTriggerId() < 0) {
            return;
        }

        final RuleList ruleList = AmbiApplication.getInstance().getAppDataManager().getRemote(timer.getId());
        final Resources r = activity.getResources();

        if (ruleList == null) {
            AppDialog.newMessageDialog(
                    r.getString(R.string.TimerSetup_TimerSettingsTitle),
                    r.getString(R.string.TimerSetup_Volley_Error),
                    r.getString(R.string.CommonString_Error_Dismiss))
                    .attachActivity(activity);
            return;
        }

        // With updateLocal, the rule is removed from the list and saved right away. onError can
        // then put it back from the pending copy.
        if (updateLocal) {
            ruleList.removeRule(timer);
            ruleList.save();
        }

        timer.setModified(true);
        resetDeviceTimers(timer.getId());

        ApiClient.getInstance().getRequestManager().addRequest(new EventTriggerRequest(timer.getIdString()),
            new ResponseCallback<String, Void>(){
                @Override
                public Void parseResponse(String response) {
                    Log.e("ambitimer", "DELETE Response: " + response);
                    timer.setModified(false);
                    // On success, the rule and its pending copy are both removed, so a later error
                    // cannot bring the rule back.
                    ruleList.removeRule(timer);
                    ruleList.removePending(timer);

                    return null;
                }

                @Override
                public void onResult(Void result) {

                }

                @Override
                public void onError(VolleyError error) {
                    Log.e("ambitimer", "DELETE ERROR: " + error.toString());
                    timer.setModified(false);
                    String content = r.getString(R.string.TimerSetup_Volley_Error);

                    AppDialog.newMessageDialog(
                            r.getString(R.string.TimerSetup_TimerSettingsTitle),
                            content,
                            r.getString(R.string.CommonString_Error_Dismiss))
                            .attachActivity(activity);

                    // The rule is only put back when the local removal happened and a pending copy
                    // exists. It goes back in sorted order, and the list is saved.
                    if (updateLocal) {
                        TriggerRule oldPendingTimer = ruleList.findPendingRule(timer.getTriggerId());
                        if (oldPendingTimer != null) {
                            Log.e("ambitimer", "DELETE Add Back");
                            ruleList.insertSorted(oldPendingTimer);
                            ruleList.save();
                        }
                    }
                }
            }, VOLLEY_TAG);
    }

    /**
     * Returns the working rule itself, which is the same object the row listeners keep changing.
     */
    public TriggerRule getTimer() {
        return timer;
    }
}
