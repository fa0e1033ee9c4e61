package com.fenretra.android.flightspecials.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static calendar helper class
 */
public class CalendarUtils {
    
    /**
     * Both conversion methods share this one formatter. Each call applies its own pattern before
     * use, so the pattern from a previous call never carries over.
     */
    private static SimpleDateFormat sDateFormatter = null;

    /**
     * Returns true if the specified calendar is today
     *
     * @param c the calendar
     * @return true if the calendar specifies today
     */
    public static boolean isToday(Calendar c) {
        // Only year, month and day are compared, so any time of day on the same date counts as
        // today. Each calendar is read in its own time zone.
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && 
                now.get(Calendar.MONTH) == c.get(Calendar.MONTH) && 
                now.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * Returns true if the specified date is today
     * 
     * @param date the date
     * @return true if the calendar specifies today
     */
    public static boolean isToday(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return isToday(c);
    }

    /**
     * Returns true if the specified date (in millis) is today
     * 
     * @param date the date
     * @return true if the calendar specifies today
     */
    public static boolean isToday(long date) {
        return isToday(new Date(date));
    }
    
    /**
     * Converts a date string to milliseconds (time as long)
     * 
     * @param format the format the string represents
     * @param date the date string
     * @return the date in milliseconds (long), or 0 if it can't be parsed
     */
    public static long getTimeAsLong(String format, String date) {
        if (sDateFormatter == null) {
            // Created lazily with the default pattern, which applyPattern below replaces at once.
            sDateFormatter = new SimpleDateFormat();
        }
        
        // An invalid pattern throws IllegalArgumentException here, outside the try, so it is not
        // turned into 0.
        sDateFormatter.applyPattern(format);
        
        long time = 0;
        
        // A ParseException, or a NullPointerException from a null date, leaves time at 0.
        try {
            Date d = sDateFormatter.parse(date);
            time = d.getTime();
        } catch (Exception e) {
        }
        
        return time;
    }
    
    /**
     * Converts a long time value (assumed in milliseconds) into a String representation
     * of the date.
     * 
     * @param format the format of the date string
     * @param time the time in milliseconds
     * @return the date as a String
     */
    public static String getLongAsString(String format, long time) {
        if (sDateFormatter == null) {
            sDateFormatter = new SimpleDateFormat();
        }
        
        sDateFormatter.applyPattern(format);
        // time is taken as milliseconds since the epoch and formatted in the default time zone.
        // For example, pattern "yyyy-MM-dd" with 0 gives "1970-01-01" in a UTC default zone.
        return sDateFormatter.format(new Date(time));
    }
}
