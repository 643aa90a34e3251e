package com.braterix.remote.airconditioner.mainapp.core;

import android.os.Bundle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.DateParser;

/**
 * Used to
 * store climate rules
 */
public class TriggerRule extends PersistentModel implements Comparable {

    Date time = new Date();
    Date createdAt = new Date();
    /**
     * Kept in UTC, so getMinuteOfDay reads the UTC hour and minute of time.
     */
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Index 0 is Monday through 6 for Sunday (see calendarDayToIndex). All false means a one-time
     * rule.
     */
    boolean[] recurrence = {false, false, false, false, false, false, false};

    ControlMode mode = ControlMode.COMFORT;
    AwayMode targetType = AwayMode.TEMPERATURE_UPPER;

    String name = "";
    boolean enabled = true;

    // Id of the rule, -1 until one is assigned
    int triggerId = -1;

    // Target value of the action
    double actionTarget = -1;

    private String timeZoneId;

    private boolean modified = false;

    @Override
    public int compareTo(Object another) {
        // Order is by minutes until the next trigger, so it changes with the clock. Any argument
        // that is not a TriggerRule throws ClassCastException.
        return compareNextTrigger((TriggerRule) another);
    }

    /**
     * The copy keeps the source triggerId and starts unmodified.
     */
    public TriggerRule(TriggerRule copyFrom) {
        super(copyFrom.getId());
        copyFrom(copyFrom, copyFrom.getTriggerId());
        modified = false;
    }

    public TriggerRule(String parentId, String timeZoneId) {
        super(parentId);
        this.timeZoneId = timeZoneId;
    }

    /**
     * A withId of -1 or less keeps the source triggerId. The parent id is not copied here; only
     * the constructors set it.
     */
    public void copyFrom(TriggerRule copyFrom, int withId) {
        // This retains the copied id if withId is not set
        if (withId > -1) {
            this.triggerId = withId;
        } else {
            this.triggerId = copyFrom.triggerId;
        }

        // Clones let the copy be edited without changing the source.
        this.time = (Date) copyFrom.time.clone();
        this.createdAt = (Date) copyFrom.createdAt.clone();
        this.calendar = (Calendar) copyFrom.calendar.clone();
        this.recurrence = copyFrom.recurrence.clone();
        this.mode = copyFrom.mode;
        this.targetType = copyFrom.targetType;
        this.name = copyFrom.name;
        this.enabled = copyFrom.enabled;
        this.actionTarget = copyFrom.actionTarget;
        this.timeZoneId = copyFrom.timeZoneId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTriggerId() {
        return triggerId;
    }

    public String getIdString() {
        return "" + triggerId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTriggerId(int triggerId) {
        this.triggerId = triggerId;
    }

    public ControlMode getActionMode() {
        return mode;
    }

    /**
     * Get minute of day (device "global time")
     *
     * @return int minute of day
     */
    public int getMinuteOfDay() {
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * Local minute of day. For example, 23:30 UTC (1410) at +9h (540) gives 1950 % 1440 = 510,
     * which is 08:30.
     */
    public int getAdjustedMinuteOfDay() {
        long totalMinutesUTC = (calendar.getTime().getTime() / 1000 / 60);
        final long totalMinutesInDay = 60 * 24;

        // Apply the time zone offset
        totalMinutesUTC += AmbiUtils.getTimeZoneOffsetFor(timeZoneId, createdAt) / 1000 / 60;

        // Java % keeps the sign of the dividend, so a negative total is raised first.
        while (totalMinutesUTC < 0L) {
            totalMinutesUTC += totalMinutesInDay;
        }

        return (int) (totalMinutesUTC % totalMinutesInDay);
    }

    public String getName() {
        return this.name;
    }

    public String getShortName() {
        String name = this.name;
        if (name.length() >= 16) {
            name = name.substring(0, 15) + "\u2026";
        }
        return name;
    }

    /**
     * Any int is accepted. For example, -1 maps to Sunday (6).
     */
    public boolean isRecurringOn(int day) {
        return recurrence[wrapDayIndex(day)];
    }

    public boolean isOneTime() {
        for (boolean b : recurrence) {
            if (b) {
                return false;
            }
        }
        return true;
    }

    public AwayMode getTargetType() {
        return targetType;
    }

    public void setRecurringOn(int day, boolean yes) {
        this.recurrence[this.wrapDayIndex(day)] = yes;
    }

    public void setName(String newName) {
        this.name = newName;
    }

    public void setTargetType(AwayMode newType) {
        this.targetType = newType;
    }

    public void setActionMode(ControlMode actionMode) {
        this.mode = actionMode;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    /**
     * Set the rule time from a local hour and minute
     *
     * @param hourOfDay local hour of day
     * @param minute    local minute
     */
    public void setTime(int hourOfDay, int minute) {
        // Local time minus the zone offset gives UTC. For example, 08:30 at +9h is 30600000 -
        // 32400000 = -1800000, which is 23:30 UTC the day before.
        long millis = hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000
                - AmbiUtils.getTimeZoneOffsetFor(timeZoneId, createdAt);
        // Anchored to today's UTC midnight. The calendar follows time.
        time.setTime(millis + getUtcMidnightMillis());
        calendar.setTime(time);
    }

    public void markCreatedNow() {
        this.createdAt = new Date();
    }

    /**
     * Get today's midnight in UTC
     *
     * @return long milliseconds
     */
    private long getUtcMidnightMillis() {
        GregorianCalendar cal0 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal0.set(Calendar.HOUR_OF_DAY, 0);
        cal0.set(Calendar.MINUTE, 0);
        cal0.set(Calendar.SECOND, 0);
        cal0.set(Calendar.MILLISECOND, 0);
        return cal0.getTime().getTime();
    }

    public void setActionTarget(double target) {
        this.actionTarget = target;
    }

    public double getActionTarget() {
        return actionTarget;
    }

    public String getTimeZoneId() {
        return this.timeZoneId;
    }

    public String getDisplayTimeZone() {
        return RuleList.toDisplayZone(getTimeZoneId());
    }

    /**
     * Get the localized time for display.
     *
     * @return String formatted time.
     */
    public String formatTime() {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        TimeZone tz = TimeZone.getDefault();
        // A null or empty zone id falls back to the device zone.
        if (timeZoneId != null && timeZoneId.length() > 0) {
            tz = TimeZone.getTimeZone(timeZoneId);
        }

        format.setTimeZone(tz);

        long timeUTC = time.getTime();
        timeUTC += AmbiUtils.getDaylightSavingOffset(tz, createdAt);

        return format.format(timeUTC);
    }

    /**
     * Get time in UTC
     *
     * @return String a string representing time in UTC
     */
    public String getTimeString() {
        // This is the same UTC HH:mm format that save() parses.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(time);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Only triggerId counts, so all rules still at -1 are equal. List remove() relies on this.
        return getTriggerId() == ((TriggerRule) obj).getTriggerId();
    }

    int wrapDayIndex(int day) {
        // Wraps any int into 0..6. For example, -1 gives 6 and 9 gives 2.
        return ((day % 7) + 7) % 7;
    }

    public JSONObject toTriggerRuleJson() {
        String timeString = getTimeString();
        JSONArray arr = new JSONArray();

        // Local weekdays are moved to UTC weekdays, because the time string is UTC.
        int shift = getUtcDayShift();
        for (int i = 0; i < recurrence.length; i++) {
            if (recurrence[i]) {
                arr.put(wrapDayIndex(i + shift));
            }
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("time", timeString);
            obj.put("recurrence", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static String describeMode(ControlMode mode) {
        return describeAction(mode, null);
    }

    public static String describeAction(ControlMode mode, AwayMode awayMode) {
        String actionMode = "";
        if (mode != ControlMode.AWAY) {
            actionMode = AmbiUtils.capitalize(mode.toString());
        } else {
            actionMode = "Away_" + awayMode;
        }
        return actionMode;
    }

    public String getActionName() {
        return describeAction(mode, targetType);
    }

    public JSONObject toActionJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("action_mode", getActionName());
            obj.put("action_target", actionTarget);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void applyJson(JSONObject json) {
        // Steps run in order, and a JSONException stops the rest while keeping earlier fields.
        // save() runs before created_on is read, so its day shift uses the createdAt held at that
        // moment.
        try {
            setName(json.getString("name"));
            save(json.getJSONObject("trigger_rule"));
            fromActionJson(json.getJSONObject("action"));
            triggerId = json.getInt("trigger_id");
            // Only 1 means enabled.
            setEnabled(json.getInt("enabled") == 1);
            String createdAtString = json.getString("created_on");
            try {
                createdAt = DateParser.parse(createdAtString).getTime();
            } catch (ParseException e) {
                // fallback
                markCreatedNow();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a UTC HH:mm time and UTC weekdays into local weekdays. An unparseable time leaves
     * time unchanged.
     */
    public void save(JSONObject json) throws JSONException {
        String timeString = json.getString("time");

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            time = sdf.parse(timeString);
            // A parse of only HH:mm lands on the epoch day. Adding today's UTC midnight moves it
            // to today.
            time.setTime(time.getTime() + this.getUtcMidnightMillis());
            Date date = new Date(time.getTime());
            this.calendar.setTime(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        final JSONArray arr = json.getJSONArray("recurrence");

        final int shift = this.getLocalDayShift();

        this.recurrence = new boolean[recurrence.length];
        for (int i = 0; i < arr.length(); i++) {

            // Previous days are cleared above, so only the listed days are set.
            setRecurringOn(wrapDayIndex(arr.getInt(i) + shift), true);
        }
    }

    /**
     * Day shift happens if the time point is over the 24hr boundary after offsets are applied.
     * <p>
     * Example: Rule set as ON for Tuesday time 0:10
     * UTC time = Tuesday 0:10
     * -1 hr from UTC  TimeZone's offset
     * Local time = Monday 23:10
     *
     * @return 1 if day shift should happen, -1 if the day shift is the other way around, 0 for unchanged
     */
    int getLocalDayShift() {
        // UTC minute plus the offset. For example, 23:30 UTC (1410) + 540 = 1950 gives 1, and
        // 00:10 UTC (10) - 60 = -50 gives -1. Exactly 1440 is local midnight of the next day, so
        // it gives 1 too.
        if (getMinuteOfDay() + AmbiUtils.getTimeZoneOffsetFor(timeZoneId, createdAt) / 1000 / 60 >= 24 * 60) {
            return 1;
        } else if (getMinuteOfDay() + AmbiUtils.getTimeZoneOffsetFor(timeZoneId, createdAt) / 1000 / 60 < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Using the adjusted time point, utc day shift can be different compared to local day shift
     *
     * @return 1 if day shift should happen, -1 if the day shift is the other way around, 0 for unchanged
     */
    int getUtcDayShift() {
        // Local minute minus the offset. For example, 08:30 (510) at +9h gives 510 - 540 = -30, so
        // -1: a local Tuesday becomes a UTC Monday. Exactly 1440 is UTC midnight of the next day.
        if (getAdjustedMinuteOfDay() - AmbiUtils.getTimeZoneOffsetFor(timeZoneId, createdAt) / 1000 / 60 >= 24 * 60) {
            return 1;
        } else if (getAdjustedMinuteOfDay() - AmbiUtils.getTimeZoneOffsetFor(timeZoneId, createdAt) / 1000 / 60 < 0) {
            return -1;
        }
        return 0;
    }

    public void fromActionJson(JSONObject json) throws JSONException {
        mode = ClimateSettings.parseMode(json.getString("action_mode"));
        // For non-away modes, targetType keeps its previous value.
        if (mode == ControlMode.AWAY) {
            targetType = ClimateSettings.parseTemperatureType(json.getString("action_mode"));
        }
        actionTarget = json.getDouble("action_target");
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The "action_target" key holds the whole action JSON. fromBundle reads the same keys.
        bundle.putString("action_target", toActionJson().toString());
        bundle.putString("name", getName());
        bundle.putString("device_id", getId());
        bundle.putString("trigger_rule", toTriggerRuleJson().toString());
        return bundle;
    }

    public void fromBundle(Bundle bundle) {
        try {
            save(new JSONObject(bundle.getString("trigger_rule")));
            fromActionJson(new JSONObject(bundle.getString("action_target")));
            // createdAt is reset after save(), so save() used the earlier createdAt. The name
            // below is read even when the JSON fails.
            markCreatedNow();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setName(bundle.getString("name"));
    }

    /**
     * Get the total number of minutes until the next TriggerRule from the current time
     *
     * @return int the total number of minutes until the next TriggerRule from the current time
     */
    public int getMinutesUntilNext() {
        // "Now" uses the device zone but is compared with the rule zone's adjusted minute.
        Calendar c = Calendar.getInstance();

        final int minsInDay = 60 * 24;

        int dayNum = this.calendarDayToIndex(c.get(Calendar.DAY_OF_WEEK)); // 0-6
        int minuteOfDayNow = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int minutesUntilMidnight = minsInDay - minuteOfDayNow;

        // Upper bound how many days to search forward

        final int NUM_DAYS_SEARCH = 7;

        // Days 0 through 7 are checked, so the same weekday next week is reached once today's time
        // has passed. For example, Monday 10:00 with a Monday 09:00 rule gives 840 + 6*1440 + 540
        // = 10020.
        for (int i = 0; i <= NUM_DAYS_SEARCH; i++) {

            if (this.isRecurringOn((i + dayNum) % 7)) {

                // An equal minute is not skipped and returns 0.
                if (i == 0 && minuteOfDayNow > this.getAdjustedMinuteOfDay()) {
                    // Same day but TriggerRule was already executed
                    continue;
                }

                if (i == 0) {
                    return this.getAdjustedMinuteOfDay() - minuteOfDayNow;
                } else {
                    return minutesUntilMidnight + (i - 1) * minsInDay + this.getAdjustedMinuteOfDay();
                }
            }
        }
        // One-time rules always land here: 8 * 1440 = 11520.
        return minsInDay * (NUM_DAYS_SEARCH + 1); // [days] * minsInDay
    }

    public int compareNextTrigger(TriggerRule other) {
        // Both values lie in 0..11520, so the difference cannot overflow.
        return this.getMinutesUntilNext() - other.getMinutesUntilNext();
    }

    @Override
    public int hashCode() {
        // Unlike equals, the hash covers most fields. Booleans add 1 when false.
        int hash = 6;
        hash = 83 * hash + (!this.enabled ? 1 : 0);
        hash = 83 * hash + (int) (Double.doubleToLongBits(this.actionTarget) ^ (Double.doubleToLongBits(this.actionTarget) >>> 32));
        hash = 83 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 83 * hash + (this.getId() != null ? this.getId().hashCode() : 0);
        hash = 83 * hash + (this.mode != null ? this.mode.hashCode() : 0);
        if (this.mode == ControlMode.AWAY) {
            hash = 83 * hash + (this.targetType != null ? this.targetType.hashCode() : 0);
        }
        for (boolean b : recurrence) {
            hash = 83 * hash + (!b ? 1 : 0);
        }
        hash = 83 * hash + (this.getTimeString() != null ? this.getTimeString().hashCode() : 0);
        return hash;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Convert calendar value to the rule's day index (Monday = 0)
     *
     * @param dow Calendar value for day of the week
     * @return index value for day of the week
     */
    int calendarDayToIndex(int dow) {
        switch (dow) {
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
            default:
                return 6;
        }
    }
}
