package com.braterix.remote.airconditioner.mainapp.core;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A timer's local time and weekday go to the server in UTC, shifted a day where the zone offset
 * crosses midnight, and come back as the same local time and weekday.
 */
public class TriggerRuleTest {

    /** Sends a timer set on one local day (0 Monday) and checks the UTC time and day, then reads it back. */
    private static void roundTrip(String zone, int hour, int minute, int localDay, String utcTime, int utcDay) throws JSONException {
        TriggerRule timer = new TriggerRule("dev-1", zone);
        timer.setTime(hour, minute);
        timer.setRecurringOn(localDay, true);
        JSONObject sent = timer.toTriggerRuleJson();
        assertEquals(utcTime, sent.getString("time"));
        assertEquals(1, sent.getJSONArray("recurrence").length());
        assertEquals(utcDay, sent.getJSONArray("recurrence").getInt(0));

        TriggerRule read = new TriggerRule("dev-1", zone);
        read.save(sent);
        assertEquals(hour * 60 + minute, read.getAdjustedMinuteOfDay());
        for (int day = 0; day < 7; day++) {
            assertEquals(zone + " " + hour + ":" + minute + " day " + day, day == localDay, read.isRecurringOn(day));
        }
    }

    @Test
    public void weekdaysShiftBetweenLocalAndUtc() throws JSONException {
        roundTrip("UTC", 7, 30, 2, "07:30", 2);
        // Tokyo is UTC+9: a Tuesday morning, and Tuesday midnight, are Monday in UTC.
        roundTrip("Asia/Tokyo", 8, 30, 1, "23:30", 0);
        roundTrip("Asia/Tokyo", 0, 0, 1, "15:00", 0);
        // Bogota is UTC-5: a Monday evening is Tuesday in UTC, and a Sunday night wraps to Monday.
        roundTrip("America/Bogota", 19, 0, 0, "00:00", 1);
        roundTrip("America/Bogota", 22, 15, 6, "03:15", 0);
    }
}
