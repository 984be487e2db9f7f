package de.obvetec.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class contains some helpful methods to deal with dates.<br/>
 * It contains for example methods to set the begin or the end of a day,<br/>
 * or something like combining a date and a time to one timestamp.
 *
 */
public class DateTimeHelper {

    /**
     * Sets the date's time to the end of day.
     * 
     * @param date
     * @return
     */
    public static Date setEndOfDay(Date date) {
        // Calendar.getInstance() uses the default time zone, so "end of day" is the end of the day
        // in that zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return setEndOfDay(cal).getTime();
    }
    
    /**
     * Sets the date's time to the end of day.
     * 
     * @param cal
     * @return
     */
    public static Calendar setEndOfDay(Calendar cal) {
        // With a Gregorian calendar the maxima are 23, 59, 59 and 999, giving 23:59:59.999. The
        // passed Calendar is changed in place and returned.
        cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
        return cal;
    }
    
    /**
     * Sets the date's time to the begin of day.
     * 
     * @param date
     * @return
     * @see #setBeginOfDay(Calendar)
     */
    public static Date setBeginOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return setBeginOfDay(cal).getTime();
    }
    
    /**
     * Sets the date's time to the begin of day.
     * 
     * @param cal
     * @return
     */
    public static Calendar setBeginOfDay(Calendar cal) {
        // With a Gregorian calendar the minima give 00:00:00.000. The passed Calendar is changed
        // in place and returned.
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
        return cal;
    }
    
    /**
     * Combines a given date and time - they may be initialized as Date objects (with proper time values set)
     * to a new Date field, with the milliseconds set to 0. If any of the fields is null,
     * the given date is returned unchanged.
     *
     * @param date
     * @param time
     * @param locale
     * @return
     */
    public static Date combineDateAndTime(Date date, Date time, Locale locale) {
        // If either argument is null, the date is returned as given, which may itself be null.
        if (date != null && time != null) {                   
            // get date calendar
            Calendar dateCal = Calendar.getInstance(locale);
            dateCal.setTime(date);
            
            // Starting from the time keeps its hour, minute and second. Only the calendar day is
            // replaced, and the milliseconds are cleared. For example, day D with 14:30:15.250
            // gives day D at 14:30:15.000.
            Calendar cal = Calendar.getInstance(locale);
            cal.setTime(time);
            // All three fields are set before getTime recomputes. A day 31 copied in is therefore
            // checked against the copied month, not against the month of the time value.
            cal.set(Calendar.YEAR, dateCal.get(Calendar.YEAR));
            cal.set(Calendar.MONTH,dateCal.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH,dateCal.get(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.MILLISECOND, 0);
            
            date = cal.getTime();
        }
        return date;        
    }
}
