/*
 * Keeps a device's trigger rules, loaded from a JSON "data" array, in three lists: all rules
 * ordered by adjusted minute of day and then name, the enabled subset ordered by minutes until
 * next run, and independent copies kept as pending. applyJson rebuilds the full and pending lists
 * and then derives the active list. refreshActiveRules (or save) must run after any change to the
 * full list before upcoming rules reflect it. A time zone id is resolved against the platform's
 * known ids and pushed to every rule the first time it is set.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleList extends PersistentModel {

    /**
     * Enabled rules only, rebuilt from rules by refreshActiveRules and ordered by
     * TriggerRule.compareTo, so the soonest next run comes first.
     */
    private ArrayList<TriggerRule> activeRules = new ArrayList<>();
    private ArrayList<TriggerRule> rules = new ArrayList<>();
    /**
     * Holds copies made through the copy constructor, so edits to a rule in rules leave its
     * pending copy unchanged.
     */
    private ArrayList<TriggerRule> pendingRules = new ArrayList<>();
    private String timeZoneId;

    public RuleList(String id) {
        super(id);
    }

    /**
     * Walks the list and inserts before the first rule with a later adjusted minute, or with the
     * same minute and a name that sorts after it ignoring case. An equal minute and name lands
     * after the existing ties. Example: with rules at 480 and 600, a new rule at 540 goes to index
     * 1.
     */
    public synchronized void insertSorted(TriggerRule r) {
        for (int i = 0; i < rules.size(); i++) {
            TriggerRule current = rules.get(i);
            if (current.getAdjustedMinuteOfDay() > r.getAdjustedMinuteOfDay()) {
                rules.add(i, r);
                return;
            } else if (current.getAdjustedMinuteOfDay() == r.getAdjustedMinuteOfDay()) {
                // equal minute; now check title order
                if (current.getName().compareToIgnoreCase(r.getName()) > 0) {
                    rules.add(i, r);
                    return;
                }
            }
        }
        rules.add(r);
    }

    public synchronized void removeRule(TriggerRule r) {
        activeRules.remove(r);
        rules.remove(r);
    }

    public synchronized void refreshActiveRules() {

        activeRules.clear();
        for (TriggerRule r : rules) {
            if (r.isEnabled())
                activeRules.add(r);
        }
        // The order comes from minutes until next run, measured from the current clock, so it
        // holds only as of this call.
        Collections.sort(activeRules);
    }

    /**
     * Keeps the active subset in step with the stored rules after a local change, so lists show it
     * at once.
     */
    public synchronized void save() {
        refreshActiveRules();
    }

    public int getRuleCount() {
        return rules.size();
    }

    /**
     * Get up to 3 active rules that will run within the next 24 hours.
     *
     * @return ArrayList of upcoming rules
     */
    public ArrayList<TriggerRule> getUpcomingRules() {
        ArrayList<TriggerRule> fiveRules = new ArrayList<>();
        // Because the copy is already soonest first, the first three rules under 1440 minutes (one
        // day) are the nearest ones.
        ArrayList<TriggerRule> tempList = new ArrayList<>(activeRules);

        for (TriggerRule r : tempList) {
            if (r.getMinutesUntilNext() < 1440)
                fiveRules.add(r);
            if (fiveRules.size() >= 3)
                break;
        }

        return fiveRules;
    }

    public ArrayList<TriggerRule> getRules() {
        return rules;
    }

    public TriggerRule findRule(int ruleId) {
        for (TriggerRule rule : getRules()) {
            if (rule.getTriggerId() == ruleId) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Matches the platform ids ignoring case and returns the zone for the canonical id. An unknown
     * string yields the device default zone.
     */
    private TimeZone toTimeZone(final String timeZoneDisplayRef) {
        for (String s : TimeZone.getAvailableIDs()) {
            if (timeZoneDisplayRef.equalsIgnoreCase(s)) {
                return TimeZone.getTimeZone(s);
            }
        }
        return TimeZone.getDefault();
    }

    /**
     * Sets the time zone id for this container and, if it was unset, for all children
     *
     * @param timeZoneIdCandidate time zone id to apply
     */
    public void setTimeZoneId(String timeZoneIdCandidate) {
        if (timeZoneIdCandidate == null) return;

        TimeZone tz = toTimeZone(timeZoneIdCandidate);

        final String yes = tz.getID();

        // Existing rules are updated only when no id was stored before. Later calls change only
        // this list's id, which new rules from applyJson then take.
        if (timeZoneId == null || timeZoneId.length() == 0) {
            // Unset -> set for children as well
            for (int i = 0; i < rules.size(); i++) {
                rules.get(i).setTimeZoneId(yes);
            }
        }
        this.timeZoneId = yes;
    }

    /**
     * Returns an empty string for null or for the device's own zone. Otherwise underscores become
     * spaces, so "America/New_York" becomes "America/New York".
     */
    public static String toDisplayZone(String candidate) {
        String displayTZ = "";
        if (candidate == null) return displayTZ;
        if (TimeZone.getDefault().getID().equalsIgnoreCase(candidate)) {
            // local TimeZone
            displayTZ = "";
        } else {
            displayTZ = candidate.replace("_", " ");
        }
        return displayTZ;
    }

    public String getDisplayName() {
        return toDisplayZone(getTimeZoneId());
    }

    public String getTimeZoneId() {
        return this.timeZoneId;
    }

    @Override
    public synchronized void applyJson(JSONObject json) {
        if (json == null)
            return;
        // Both lists are cleared first, so a JSONException midway keeps only the rules read so
        // far. The active list is still rebuilt from them.
        rules.clear();
        pendingRules.clear();
        try {
            JSONArray jsonRules = json.getJSONArray("data");
            for (int i = 0; i < jsonRules.length(); ++i) {
                // Each rule is given this list's id and current zone before its JSON is applied,
                // since its adjusted minute depends on the zone.
                TriggerRule r = new TriggerRule(getId(), timeZoneId);
                r.applyJson(jsonRules.getJSONObject(i));
                insertSorted(r);
                pendingRules.add(new TriggerRule(r));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        refreshActiveRules();
    }

    @Override
    public int hashCode() {
        // Equals the ordered list hash of the rules, so a change in any rule's content or position
        // changes it.
        ArrayList<TriggerRule> list = new ArrayList<>(rules);
        int hash = list.hashCode();
        list.clear();
        return hash;
    }

    public synchronized void addPending(TriggerRule triggerRule) {
        // Stores a copy, so later edits to the argument leave the pending entry as it was.
        pendingRules.add(new TriggerRule(triggerRule));
    }

    public synchronized void removePending(TriggerRule triggerRule) {
        pendingRules.remove(triggerRule);
    }

    public ArrayList<TriggerRule> getPendingRules() {
        return pendingRules;
    }

    public synchronized TriggerRule findPendingRule(int id) {
        for (TriggerRule rule : getPendingRules()) {
            if (rule.getTriggerId() == id) {
                return rule;
            }
        }
        return null;
    }
}
