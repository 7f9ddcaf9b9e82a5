/*
 * Converts between three date forms: numeric yyyyMM or yyyyMMdd values held in a long, text in
 * yyyy-MM-dd form, and French "month year" labels. convertString produces the yyyyMM number that
 * conversion reads back as a label, and convertMillis turns an epoch timestamp into a yyyyMMdd
 * number.
 */
package com.quabedor.flippad.function;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Dates {
    /**
     * Reads the decimal digits of the long as year then month, then prints the full French month
     * name followed by the year.
     */
    public String conversion(long date){
        String formatteddate = Long.toString(date);
        SimpleDateFormat parseDate = new SimpleDateFormat("yyyyMM", Locale.FRENCH);
        Date dateObject = null;
        try {
            dateObject = parseDate.parse(formatteddate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat printDate = new SimpleDateFormat("MMMM yyyy", Locale.FRENCH);
        String datestring = printDate.format(dateObject);
        // French month names are lowercase, so the first character is uppercased to start the
        // label with a capital.
        String first = datestring.substring(0, 1).toUpperCase();
        String rest = datestring.substring(1);
        datestring = first + rest;
        return datestring;
    }
    /**
     * Keeps only the year and month of the parsed day, so any two days of the same month give the
     * same yyyyMM number.
     */
    public static long convertString(String string){
        SimpleDateFormat parseString = new SimpleDateFormat("yyyy-MM-dd");
        Date dateObject = null;
        try {
            dateObject = parseString.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat printDate = new SimpleDateFormat("yyyyMM");
        String datestring = printDate.format(dateObject);
        return Long.parseLong(datestring);
    }
    /**
     * Formats the epoch milliseconds in the device's default time zone, so later days always give
     * larger numbers.
     */
    public static long convertMillis(long date){
        SimpleDateFormat printDate = new SimpleDateFormat("yyyyMMdd");
        String datestring = printDate.format(date);
        long convertedDate = Long.parseLong(datestring);
        Log.d("convertMillis", datestring + " et " + convertedDate);
        return convertedDate;
    }
}
