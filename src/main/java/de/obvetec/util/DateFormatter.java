package de.obvetec.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date formatter class that takes locale information into account format and parse Strings <-> Dates.
 */
public class DateFormatter {

    /**
     * Strict parsing: out-of-range fields such as month 13 or day 32 raise ParseException instead
     * of rolling into the next month or year.
     */
    private static final boolean LENIENT = false;
            
    /**
     * Caches one SimpleDateFormat per locale and pattern pair. The instances are shared across
     * threads and are not thread-safe, so every use below holds the instance's own lock.
     */
    private static TwoKeyMap<Locale, String, DateFormat> dateFormatPatternMap = new TwoKeyMap<Locale, String, DateFormat>() {
        public DateFormat createValue(Locale locale, String pattern) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
            dateFormat.setLenient(LENIENT);
            return dateFormat;
        }
    };
    
    /**
     * Formats with the pattern in the GMT time zone.
     */
    private static TwoKeyMap<Locale, String, DateFormat> dateFormatPatternMapGMT = new TwoKeyMap<Locale, String, DateFormat>() {
        public DateFormat createValue(Locale locale, String pattern) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
            dateFormat.setLenient(LENIENT);
            // The zone is fixed when the instance is created, so this cache always formats in GMT.
            // A separate map keeps a GMT instance from being handed out for the same locale and
            // pattern as a local-zone one.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat;
        }
    };
    
    /**
     * Compare to public static final int fields in of java.text.DateFormat 
     */
    private static TwoKeyMap<Locale, Integer, DateFormat> datetimeFormatStyleMap = new TwoKeyMap<Locale, Integer, DateFormat>() {
        public DateFormat createValue(Locale locale, Integer dateTimeStyle) {
            if(locale == null) {
                locale = Locale.getDefault();
            }
            int style = dateTimeStyle.intValue();
            // One style is used for both the date part and the time part.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(style, style, locale);
            dateFormat.setLenient(LENIENT);
            return dateFormat;
        }
    };
    
    /**
     * Compare to public static final int fields in of java.text.DateFormat 
     */
    private static TwoKeyMap<Locale, Integer, DateFormat> dateFormatStyleMap = new TwoKeyMap<Locale, Integer, DateFormat>() {
        public DateFormat createValue(Locale locale, Integer dateStyle) {
            if(locale == null) {
                locale = Locale.getDefault();
            }
            int style = dateStyle.intValue();
            DateFormat dateFormat = DateFormat.getDateInstance(style, locale);
            dateFormat.setLenient(LENIENT);
            return dateFormat;
        }
    };
    
    /**
     * Compare to public static final int fields in of java.text.DateFormat 
     */
    private static TwoKeyMap<Locale, Integer, DateFormat> timeFormatStyleMap = new TwoKeyMap<Locale, Integer, DateFormat>() {
        public DateFormat createValue(Locale locale, Integer timeStyle) {
            if(locale == null) {
                locale = Locale.getDefault();
            }
            int style = timeStyle.intValue();
            DateFormat dateFormat = DateFormat.getTimeInstance(style, locale);
            dateFormat.setLenient(LENIENT);
            return dateFormat;
        }
    };
        
    /**
     * A null locale selects the JVM default locale.
     */
    public static String format(String pattern, Date date) {
        return format(pattern, null, date);
    }
    
    public static String format(String pattern, Locale locale, Date date) {
        DateFormat df = getDateFormat(pattern, locale);
        // The lock must cover the whole format call, because DateFormat keeps per-call state in
        // fields of the shared cached instance.
        synchronized (df) {
            return df.format(date);
        }         
    }
    
    public static String formatGMT(String pattern, Locale locale, Date date) {
        DateFormat df = getDateFormatGMT(pattern, locale);
        synchronized (df) {
            return df.format(date);
        }
    }
    
    /**
     * Formats a date with java.text.DateFormat.MEDIUM and the to the default locale.
     * 
     * @param date
     * @return
     */
    public static String format(Date date) {
        // The cast is needed because a bare null would be ambiguous between format(String, Date)
        // and format(Locale, Date).
        return format((Locale) null, date);
    }
    
    /**
     * Formats a date with java.text.DateFormat.MEDIUM and the specified locale.
     * 
     * @param locale
     * @param date
     * @return
     */
    public static String format(Locale locale, Date date) {
        return format(DateFormat.MEDIUM, locale, date);
    }
    
    /**
     * Formats a date with the specified DateFormat style id and to the current locale.
     * 
     * @param dateTimeStyle
     * @param date
     * @return
     * @see DateFormat
     */
    public static String format(int dateTimeStyle, Date date) {
        return format(dateTimeStyle, null, date);    
    }
    
    /**
     * Formats a date with the specified DateFormat style id and the specified locale.
     * 
     * @param dateTimeStyle
     * @param locale
     * @param date
     * @return
     * @see DateFormat
     */
    public static String format(int dateTimeStyle, Locale locale, Date date) {
        DateFormat df = getDateTimeFormat(new Integer(dateTimeStyle), locale);
        synchronized (df) {
            return df.format(date);
        }
    }
    
    public static String formatDate(int dateStyle, Date date) {
        return formatDate(dateStyle, null, date);
    }
    
    public static String formatDate(int dateStyle, Locale locale, Date date) {
        DateFormat df = getDateFormat(new Integer(dateStyle), locale);
        synchronized (df) {
            return df.format(date);
        }
    }
    
    /**
     * DateFormat.format(Object) accepts a Date or a Number taken as epoch milliseconds. Any other
     * type throws IllegalArgumentException.
     */
    public static String formatDate(int dateStyle, Locale locale, Object date) {
        DateFormat df = getDateFormat(new Integer(dateStyle), locale);
        synchronized (df) {
            return df.format(date);
        }
    }
    
    public static String formatTime(int timeStyle, Date date) {
        return formatTime(timeStyle, null, date);
    }
    
    public static String formatTime(int timeStyle, Locale locale, Date date) {
        DateFormat df = getTimeFormat(new Integer(timeStyle), locale);
        synchronized (df) {
            return df.format(date);
        }
    }
    
    public static String formatTime(int timeStyle, Locale locale, Object date) {
        DateFormat df = getTimeFormat(new Integer(timeStyle), locale);
        synchronized (df) {
            return df.format(date);
        }
    }
    
    /**
     * If the format string is invalid use parseDateFormats()
     * @param pattern
     * @param dateString
     * @return
     * @throws ParseException
     * @see SimpleDateFormat
     * @see DateFormat
     * @see #parseDateFormats(int, Locale, String)
     */
    public static Date parse(String pattern, String dateString) throws ParseException {
        return parse(pattern, null, dateString);
    }
    
    /**
     * If the format string is invalid use parseDateFormats()
     * @param pattern
     * @param locale
     * @param dateString
     * @return
     * @throws ParseException
     * @see SimpleDateFormat
     * @see DateFormat
     * @see #parseDateFormats(int, Locale, String)
     */
    public static Date parse(String pattern, Locale locale, String dateString) throws ParseException {
        // DateFormat.parse(String) does not reject text that follows a matching prefix.
        // ParseException is thrown only when nothing at the start matches.
        DateFormat df = getDateFormat(pattern, locale);
        synchronized (df) {
            return df.parse(dateString);
        }        
    }
    
    public static Date parseGMT(String pattern, Locale locale, String dateString) throws ParseException {
        DateFormat df = getDateFormatGMT(pattern, locale);
        synchronized (df) {
            return df.parse(dateString);
        }
    }
    
    /**
     * 
     * @param dateTimeStyle
     * @param dateString
     * @return
     * @throws ParseException
     * @see DateFormat
     */
    public static Date parse(int dateTimeStyle, String dateString) throws ParseException {
        return parse(dateTimeStyle, null, dateString);
    }
    
    /**
     * 
     * @param dateTimeStyle
     * @param locale
     * @param dateString
     * @return
     * @throws ParseException
     * @see DateFormat
     */
    public static Date parse(int dateTimeStyle, Locale locale, String dateString) throws ParseException {
        DateFormat df = getDateTimeFormat(new Integer(dateTimeStyle), locale);
        synchronized (df) {
            return df.parse(dateString);
        }
    }
    
    public static Date parseDate(int dateStyle, String dateString) throws ParseException {
        return parseDate(dateStyle, null, dateString);
    }
    
    /**
     * If the date format is invalid use parseDateFormats()
     * @param dateStyle e.g. DateFormat.SHORT, DateFormat.MEDIUM,...
     * @param locale the locale
     * @param dateString string containing date
     * @return
     * @throws ParseException
     * @see #parseDateFormats(int, Locale, String)
     */
    public static Date parseDate(int dateStyle, Locale locale, String dateString) throws ParseException {
        DateFormat df = getDateFormat(new Integer(dateStyle), locale);
        synchronized (df) {
            return df.parse(dateString);
        }
    }
    
    public static Date parseTime(int timeStyle, String dateString) throws ParseException {
        return parseTime(timeStyle, null, dateString);
    }
    
    public static Date parseTime(int timeStyle, Locale locale, String timeString) throws ParseException {
        DateFormat df = getTimeFormat(new Integer(timeStyle), locale);
        synchronized (df) {
            return df.parse(timeString);
        }
    }    
    
    /**
     * Parses a date trying different formats.
     * This may be helpful if it cannot guaranteed that the date string has a valid date format.
     * <p>The method tries the date styles beginning with
     * java.text.DateFormat.SHORT down to the given maximum date style.
     * 
     * @param maxDateStyle maximum accepted date style (e.g. java.text.DateFormat.MEDIUM)
     * @param locale
     * @param dateString
     * @return
     * @throws ParseException
     */
    public static Date parseDateFormats(int maxDateStyle, Locale locale, String dateString) throws ParseException {
        // DateFormat styles run FULL=0, LONG=1, MEDIUM=2, SHORT=3. This loop tries SHORT down to
        // one above maxDateStyle and swallows failures. For example, MEDIUM tries SHORT, then
        // MEDIUM, and only the MEDIUM failure is thrown. If maxDateStyle is SHORT or higher, there
        // is a single attempt.
        for(int style = DateFormat.SHORT; style > maxDateStyle; style--) {
            try{
                return parseDate(style, locale, dateString);
            }catch(ParseException ignore) {               
            }
        }
        
        // last try -> throw exception if parse fails
        return parseDate(maxDateStyle, locale, dateString);
    }
    
    
    /**
     * Parses a time trying different formats.
     * This may be helpful if it cannot guaranteed that the time string has a valid time format.
     * <p>The method tries the time styles beginning with the given
     * maximum time style up to java.text.DateFormat.SHORT.
     * 
     * @param maxTimeStyle maximum accepted time style (e.g. java.text.DateFormat.SHORT)
     * @param locale
     * @param timeString
     * @return
     * @throws ParseException
     */
    public static Date parseTimeFormats(int maxTimeStyle, Locale locale, String timeString) throws ParseException {
        // Unlike the date variant, this goes upward from maxTimeStyle toward SHORT. For example,
        // MEDIUM tries MEDIUM, then SHORT, and only the SHORT failure is thrown.
        for(int style = maxTimeStyle; style < DateFormat.SHORT; style++) {
            try {
                return parseTime(style, locale, timeString);
            }catch(ParseException ignore) {}
        }

        // last try -> throw exception if parse fails
        return parseTime(DateFormat.SHORT, locale, timeString);
    }
    
    /**
     * The default locale is read on every call, so changing it switches to a different cached
     * instance. Instances built for earlier defaults stay in the map.
     */
    private static DateFormat getDateFormat(String pattern, Locale locale) {
        if(locale == null) {
            locale = Locale.getDefault();
        }

        return dateFormatPatternMap.getOrCreate(locale, pattern);
    }    
    
    private static DateFormat getDateFormatGMT(String pattern, Locale locale) {
        if(locale == null) {
            locale = Locale.getDefault();
        }

        return dateFormatPatternMapGMT.getOrCreate(locale, pattern);
    }    
    
    private static DateFormat getDateTimeFormat(Integer dateTimeStyle, Locale locale) {
        if(locale == null) {
            locale = Locale.getDefault();
        }

        return datetimeFormatStyleMap.getOrCreate(locale, dateTimeStyle);
    }
    
    /**
     * @see DateFormat#getDateInstance(int, Locale)
     * @param dateStyle
     * @param locale
     * @return
     */
    private static DateFormat getDateFormat(Integer dateStyle, Locale locale) {
        if(locale == null) {
            locale = Locale.getDefault();
        }

        return dateFormatStyleMap.getOrCreate(locale, dateStyle);
    }
    
    /**
     * @see DateFormat#getTimeInstance(int, Locale)
     * @param timeStyle
     * @param locale
     * @return
     */
    private static DateFormat getTimeFormat(Integer timeStyle, Locale locale) {
        if(locale == null) {
            locale = Locale.getDefault();
        }

        return timeFormatStyleMap.getOrCreate(locale, timeStyle);
    }
}
