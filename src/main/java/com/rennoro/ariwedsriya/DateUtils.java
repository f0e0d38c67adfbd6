/*
 * Helpers that turn fixed event times into epoch milliseconds and reformat date and time strings
 * with SimpleDateFormat. Each method builds its own formatter on every call, so no formatter state
 * is shared between calls. Parse errors are caught and printed rather than rethrown. Formatters
 * built without a locale use the device's default locale and time zone.
 */
package com.rennoro.ariwedsriya;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The fixed text is read in the device's default time zone, so the millisecond value changes
     * with that zone.
     */
    public long getFeb16Millis() {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);
        Date mDate = null;
        try {
            mDate = format.parse("16 Feb 2018 10:30 AM");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mDate.getTime();
    }

    public long getFeb17Millis() {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);
        Date mDate = null;
        try {
            mDate = format.parse("17 Feb 2018 10:30 AM");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mDate.getTime();
    }
    public long getFeb12Millis() {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);
        Date mDate = null;
        try {
            mDate = format.parse("12 Feb 2018 10:30 AM");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mDate.getTime();
    }

    public long getFeb21Millis() {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);
        Date mDate = null;
        try {
            mDate = format.parse("21 Feb 2018 10:30 AM");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mDate.getTime();
    }

    /**
     * Turns an ISO-style date into a display date, e.g. "2018-02-16" becomes "16 Feb, 2018"; month
     * names follow the default locale.
     */
    public String formatDisplayDate(String dateValue) {
        SimpleDateFormat ip = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat op = new SimpleDateFormat("dd MMM, yyyy");
        Date mDate = null;
        try {
            mDate = ip.parse(dateValue);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return op.format(mDate);
    }

    /**
     * Converts 24-hour time to 12-hour time, e.g. "14:05" becomes "02:05 PM"; returns null when
     * the input fails to parse.
     */
    public String formatTime12h(String value) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        SimpleDateFormat displaySdf = new SimpleDateFormat("hh:mm a");
        String dateFormatted = null;
        try {
            Date date = sdf.parse(value);
            dateFormatted = displaySdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateFormatted;
    }

}
