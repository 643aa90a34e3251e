/*
 * Represents one entry in a device's log: a type, a user, an ISO creation timestamp, free-form
 * JSON info, and a section type that marks the entry as content, title or header. The date helpers
 * all go through getDate. It takes the time zone of the controller for a location id from the
 * app's data manager, parses the timestamp and shifts it by that zone's offset. getTimeString,
 * getDateString and getDay then format or split the shifted date. They return empty text or -1
 * when the timestamp does not parse.
 */
package com.braterix.remote.airconditioner.retrofitobjects;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Container class for entry in list of device specific logs.
 */
public class DeviceLog {

    /**
     * Values for section_type; the constructor starts every entry as content.
     */
    public final static int SECTION_TYPE_CONTENT = 0;
    public final static int SECTION_TYPE_TITLE = 1;
    public final static int SECTION_TYPE_HEADER = 2;

    // General arrangement; not all fields shall be present/non-empty at any time
    private String type;
    private String user;
    private String created_on;
    private JsonObject info;

    /**
     * Left out of equals and hashCode, so a title entry and a content entry with the same data
     * compare equal.
     */
    private int section_type;

    /**
     * The strings start empty rather than null, while info stays null until it is filled.
     */
    public DeviceLog() {
        this.section_type = SECTION_TYPE_CONTENT;
        this.type = "";
        this.user = "";
        this.created_on = "";
    }

    public String toString() {
        return type + " " + user + " " + created_on + " " + info;
    }

    /**
     * Compares type, user, created_on and info with null-safe checks; section_type is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceLog that = (DeviceLog) o;

        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (user != null ? !user.equals(that.user) : that.user != null) return false;
        if (created_on != null ? !created_on.equals(that.created_on) :
                that.created_on != null) return false;
        return info != null ? info.equals(that.info) : that.info == null;

    }

    /**
     * Uses the same four fields as equals, so equal entries get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + (created_on != null ? created_on.hashCode() : 0);
        result = 31 * result + (info != null ? info.hashCode() : 0);
        return result;
    }

    public String getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public String getCreated_on() {
        return created_on;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public int getSectionType() {
        return section_type;
    }

    public void setSectionType(int section_type) {
        this.section_type = section_type;
    }

    /**
     * Gives the time of day in the default locale's medium style, or empty text when created_on
     * does not parse.
     */
    public String getTimeString(String location_id) {
        Date date = getDate(location_id);

        if (date == null) {
            return "";
        }

        return SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * Shared by the three public date helpers; returns null when created_on cannot be parsed.
     */
    private Date getDate(String location_id) {

        // Takes the zone from the controller for location_id; a null or empty zone falls back to
        // the device's default zone.
        String timeZone = AmbiApplication.getInstance().getAppDataManager().getController(location_id).getTimezone();
        if (timeZone == null || timeZone.isEmpty()) {
            timeZone = TimeZone.getDefault().getID();
        }

        Date date = AmbiUtils.parseIsoDate(getCreated_on());
        if (date == null) return null;
        // Shifts the parsed instant by the millisecond offset AmbiUtils returns for that zone at
        // that date; the formatters that follow still use the device's default zone.
        date.setTime(date.getTime() + AmbiUtils.getTimeZoneOffsetFor(timeZone, date));

        return date;
    }

    /**
     * Returns the day of the year, 1 to 366, in the default zone, or -1 on a parse failure. The
     * year is not part of the result, so the same date in two years gives the same number.
     */
    public int getDay(String location_id) {
        Date date = getDate(location_id);

        if (date == null) {
            return -1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Gives the date in the default locale's full style, or empty text when created_on does not
     * parse.
     */
    public String getDateString(String location_id) {
        Date date = getDate(location_id);

        if (date == null) {
            return "";
        }

        return SimpleDateFormat.getDateInstance(DateFormat.FULL).format(date);
    }

    public JsonObject getInfo() {
        return info;
    }

    /**
     * Returns the nested ac_state object from info, or null when info itself is null.
     */
    public JsonObject getACState() {
        return info == null ? null : info.getAsJsonObject("ac_state");
    }
}
