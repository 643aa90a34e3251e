package com.braterix.remote.airconditioner.mainapp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Reads the server's ISO-8601 times with an offset, e.g. "2016-11-18T03:40:10+00:00".
 */
public class DateParser {

    public static Calendar parse(String text) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(text));
        return calendar;
    }
}
