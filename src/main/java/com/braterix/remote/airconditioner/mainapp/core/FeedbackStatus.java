/*
 * Keeps feedback progress for one id (a day count, a feedback count and an unlock flag), restored
 * from stored JSON in the constructor and refreshed by applyJson, which also stores that JSON. The
 * -99 defaults keep needsMoreFeedback true until data arrives.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackStatus extends PersistentModel {
    private int days = -99;
    private boolean unlocked = false;
    private boolean received = false;
    private int feedbackCount = -99;

    public FeedbackStatus(String id) {
        super(id);
        load();
    }

    @Override
    public void applyJson(JSONObject jsonObject) {
        super.applyJson(jsonObject);
        try {
            // Set before parsing, so hasData is true even when a key is missing; keys are read in
            // order, and a missing one leaves itself and the later fields unchanged.
            received = true;
            feedbackCount = jsonObject.getInt("feedback_count");
            days = jsonObject.getInt("days");
            unlocked = jsonObject.getBoolean("unlocked");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean hasData() {
        return received;
    }

    public int getDays() {
        return days;
    }

    // true while fewer than 7 days or fewer than 8 feedback entries are recorded
    public boolean needsMoreFeedback() {
        return (getDays() < 7 || getFeedbackCount() < 8);
    }

    public int getFeedbackCount() {
        return feedbackCount;
    }

    public void setFeedbackCount(int feedbackCount) {
        this.feedbackCount = feedbackCount;
    }

    public boolean isLocked() {
        return !unlocked;
    }

    @Override
    public int hashCode() {
        // Example: locked, 3 days and 5 entries give (112*37+3)*37+5 = 153444 before the id hash
        // is mixed in.
        int result = (isLocked() ? 1 : 0) + 111;
        result = 37 * result + days;
        result = 37 * result + feedbackCount;
        result = 37 * result + getId().hashCode();
        return result;
    }
}
