package de.obvetec.calendar;

import de.obvetec.i18n.I18n;
import de.obvetec.util.ErrorLogger;
import de.obvetec.util.IntHashMap;
import de.obvetec.util.PropertiesFile;
import de.obvetec.util.PropertiesGroup;
import de.obvetec.util.ResourceLoader;
import de.obvetec.util.UniqueArrayList;
import de.obvetec.util.concurrent.UniqueInstanceCreatorMap;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A calendar interface to support business date and time.
 */
public abstract class BusinessCalendar {
    private static final ErrorLogger logger = ErrorLogger.getLogger(BusinessCalendar.class);
    private static final String PROPERTIES_RESOURCE = "/obvetec.calendar.properties";

    /**
     * One instance per calendar name, created on first request. A null name gives the 24/7
     * RegularCalendar. A ParseException is wrapped because createInstance cannot throw checked
     * exceptions; getInstance unwraps it again.
     */
    private static final UniqueInstanceCreatorMap<String, BusinessCalendar> name2calendar = new UniqueInstanceCreatorMap<String, BusinessCalendar>(4) {
        protected BusinessCalendar createInstance(String name) {
            if (name == null) {
                return new RegularCalendar();
            } else {
                try {
                    return new BusinessCalendarImpl(name);
                } catch (ParseException e) {
                    logger.error(e.getMessage(), e);
                    throw new RuntimeException(e);
                }
            }
        }
    };
    private static final PropertiesGroup allProperties;
    private static List<String> allCalendarNames;
    private static final String DEFAULT_BUSINESS_HOURS = "09:00-17:00";

    private final String name;
    private final PropertiesGroup calProperties;
    private final IntHashMap<BusinessHours> businessHours;
    private final List<Holiday> holidays;
    private final I18n i18n;
    private boolean businessOnHoliday = false;
    /**
     * Bit masks indexed by [year - 1900][month - 1], covering the years 1900 to 2199. Bit d-1 is
     * set when day d is a holiday. -1 means the month is not computed yet; a computed mask uses at
     * most bits 0..30, so it is never negative.
     */
    private final long[][] isPublicHolidayCache = new long[300][12];

    private static final int FIRST_YEAR_IN_CACHE = 1900;

    static {
        // Static initialisers run in textual order, so name2calendar already exists here; the
        // reload hook below clears it.
        allProperties = loadProperties();
    }

    private static PropertiesGroup loadProperties() {
        PropertiesFile propertiesFile = new PropertiesFile(PROPERTIES_RESOURCE, PropertiesFile.UtilsPropertiesLoader.INSTANCE) {
            protected void reload() {
                // Drops every cached calendar so the next getInstance builds it again from the
                // reloaded properties.
                name2calendar.clear();
                allCalendarNames = loadCalendarNames(this);
            }
        };
        allCalendarNames = loadCalendarNames(propertiesFile);
        return propertiesFile.getPropertiesGroup("calendar");
    }

    /**
     * Collects the <name> part of keys "calendar.<name>.name", skipping names with a dot and
     * duplicates. Returns an empty list when the keys cannot be read.
     */
    private static List<String> loadCalendarNames(PropertiesFile propertiesFile) {
        List<String> allKeys = null;
        try {
            allKeys = propertiesFile.getKeyList();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        if (allKeys == null) {
            return Collections.emptyList();
        }
        UniqueArrayList<String> names = new UniqueArrayList<String>();
        for (String key: allKeys) {
            if (key.startsWith("calendar.")) {
                int nameIndex = key.lastIndexOf(".name");
                if (nameIndex > 0) {
                    // 9 is the length of "calendar." and 5 the length of ".name", e.g.
                    // "calendar.de.name" gives "de".
                    key = key.substring(9, key.length() - 5);
                    if (!key.contains(".")) {
                        names.add(key);
                    }
                }
            }
        }
        names.trimToSize();
        return names;
    }

    /**
     * Get a business calendar by given name.
     * 
     * @param name
     *            The calendar name or null for regular 24/7 calendar (no
     *            holidays, no business hours)
     */
    public static BusinessCalendar getInstance(String name) throws ParseException {
        try {
            return name2calendar.getOrCreate(name);
        } catch (RuntimeException re) {
            // Restores the checked ParseException wrapped by createInstance; other runtime
            // failures pass through unchanged.
            if (re.getCause() instanceof ParseException) {
                throw (ParseException) re.getCause();
            } else {
                throw re;
            }
        }
    }

    /**
     * Add a {@link ResourceLoader.ResourceCallback} to property configuration
     * to get notified by configuration changes.
     * 
     * @param callback
     */
    public static void addConfigurationChangedCallback(ResourceLoader.ResourceCallback callback) {
        PropertiesFile.UtilsPropertiesLoader.INSTANCE.addCallback(PROPERTIES_RESOURCE, callback);
    }

    public static List<String> getConfiguredCalendarNames() {
        // Replaced on every reload of the properties file.
        return allCalendarNames;
    }

    /**
     * Used only by RegularCalendar: no name, properties or business hours, and no holidays.
     */
    private BusinessCalendar() {
        for (long[] longs : isPublicHolidayCache) {
            Arrays.fill(longs, -1l);
        }

        this.name = null;
        this.calProperties = null;
        this.businessHours = null;
        this.holidays = Collections.emptyList();
        this.i18n = null;
    }

    /**
     * Create a new business calendar.
     * 
     * @param name
     *            The calendar name.<br>
     */
    protected BusinessCalendar(String name) throws ParseException {
        // Marks every cached month as not yet computed.
        for (long[] longs : isPublicHolidayCache) {
            Arrays.fill(longs, -1l);
        }

        this.calProperties = allProperties.getPropertiesGroup(name);
        // The calendar name comes from the "name" property of the group, not from the constructor
        // argument.
        this.name = calProperties.get("name");
        this.businessHours = new IntHashMap<BusinessHours>();

        // An empty group gives Monday to Friday 09:00-17:00 with no holidays and no messages.
        if (calProperties.isEmpty()) {
            // log a warning and use default settings
            logger.warn("Found no properties for businiess calendar '" + name + "'. Use default configuration.");
            addDefaultBusinessHours(businessHours);
            this.holidays = new ArrayList<Holiday>(0);
            this.i18n = null;
        } else {
            final PropertiesGroup weekdays = calProperties.getPropertiesGroup("weekday");
            // A day whose value is empty or holds no period gets no entry and is not a business
            // day.
            addBusinessHoursForDay(Calendar.MONDAY, BusinessHours.createBusinessHours(weekdays.get("monday")));
            addBusinessHoursForDay(Calendar.TUESDAY, BusinessHours.createBusinessHours(weekdays.get("tuesday")));
            addBusinessHoursForDay(Calendar.WEDNESDAY, BusinessHours.createBusinessHours(weekdays.get("wednesday")));
            addBusinessHoursForDay(Calendar.THURSDAY, BusinessHours.createBusinessHours(weekdays.get("thursday")));
            addBusinessHoursForDay(Calendar.FRIDAY, BusinessHours.createBusinessHours(weekdays.get("friday")));
            addBusinessHoursForDay(Calendar.SATURDAY, BusinessHours.createBusinessHours(weekdays.get("saturday")));
            addBusinessHoursForDay(Calendar.SUNDAY, BusinessHours.createBusinessHours(weekdays.get("sunday")));
            // Falls back to the defaults only when no weekday at all has business hours.
            if (businessHours.isEmpty()) {
                logger.warn("Found no business hours for calendar '" + name + "'. Use default business days.");
                addDefaultBusinessHours(businessHours);
            }

            this.i18n = I18n.getInstance(calProperties.get("i18n", "de.obvetec.calendar#message"));
            final PropertiesGroup holidayProps = calProperties.getPropertiesGroup("holiday");
            final Set<Map.Entry<String, String>> holiEntries = holidayProps.getEntries();
            this.holidays = new ArrayList<Holiday>(holiEntries.size());
            for (Map.Entry<String, String> holidayEntry : holiEntries) {
                final String key = holidayEntry.getKey();
                // The holiday key also selects its message "holiday.<key>".
                holidays.add(new Holiday(key, i18n != null ? i18n.message("holiday." + key) : null
                    , holidayEntry.getValue()));
            }
        }
    }

    private void addBusinessHoursForDay(int day, BusinessHours businessHours) throws ParseException {
        if (businessHours != null) {
            this.businessHours.put(day, businessHours);
        }
    }

    /**
     * Weekend days get no entry, so they are never business days here.
     */
    private static void addDefaultBusinessHours(IntHashMap<BusinessHours> businessHours) throws ParseException {
        businessHours.put(Calendar.MONDAY, BusinessHours.createBusinessHours(DEFAULT_BUSINESS_HOURS));
        businessHours.put(Calendar.TUESDAY, BusinessHours.createBusinessHours(DEFAULT_BUSINESS_HOURS));
        businessHours.put(Calendar.WEDNESDAY, BusinessHours.createBusinessHours(DEFAULT_BUSINESS_HOURS));
        businessHours.put(Calendar.THURSDAY, BusinessHours.createBusinessHours(DEFAULT_BUSINESS_HOURS));
        businessHours.put(Calendar.FRIDAY, BusinessHours.createBusinessHours(DEFAULT_BUSINESS_HOURS));
    }

    public String getName() {
        return name;
    }

    /**
     * Get the holiday names for given date or null if it isn't a holiday.
     * 
     * @param cal
     *            The date-time Value
     * @param locale
     *            The locale to use for holiday names or null for default locale
     */
    public String[] getHolidayNames(Calendar cal, Locale locale) {
        Holiday[] holidays = getHolidayForDay(cal);
        if (holidays == null) {
            // Null rather than an empty array; several matching holidays give several names.
            return null;
        }

        final String[] names = new String[holidays.length];
        for (int i = 0; i < holidays.length; i++) {
            names[i] = holidays[i].getName(locale);
        }
        return names;
    }

    /**
     * Check if the given date is a public holiday for this business calendar
     * (provided as holiday).
     */
    public final boolean isPublicHoliday(Calendar cal) {
        final Holiday.DayValue day = new Holiday.DayValue(cal);
        final int yearIndex = day.year - FIRST_YEAR_IN_CACHE;
        // Years outside the cache range are checked directly against every holiday on each call.
        if (yearIndex < 0 || yearIndex >= isPublicHolidayCache.length) {
            return getFirstHolidayForDay(day) != null;
        }
        // Read before the mask is built, because getPublicHolidaysForMonth overwrites day.day.
        final int dayIndex = day.day - 1;
        long cachedMonth = isPublicHolidayCache[yearIndex][day.month - 1];
        if (cachedMonth < 0) {
            int monthIndex = day.month - 1;
            // getMaximum gives the largest day count of any month, so the mask covers every day
            // that can be asked for. Bits for days past the month's end are never read.
            cachedMonth = getPublicHolidaysForMonth(day, cal.getMaximum(Calendar.DAY_OF_MONTH));
            isPublicHolidayCache[yearIndex][monthIndex] = cachedMonth;
        }
        // E.g. a mask of 0b101 marks days 1 and 3; day 3 tests bit 2.
        return ((cachedMonth >> dayIndex) & 1l) == 1l;
    }

    /* Set public holidays in 'month' by reading long variable from right (Least Significant Bit) to left */
    private long getPublicHolidaysForMonth(Holiday.DayValue day, int maximum) {
        long month = 0;
        // Walks from the last day down and shifts after every day except day 1, so day i ends at
        // bit i-1. E.g. maximum 3 with holidays on days 1 and 3: 1, then 2, then 4, then 5
        // (0b101).
        for (int i = maximum; i > 0; i--) {
            day.day = i;
            if (getFirstHolidayForDay(day) != null) {
                month += 1;
            }
            if (i > 1) { /* Shift one bit to left */
                month <<= 1;
            }
        }
        return month;
    }

    /**
     * Check if the given date is a regular business day for this business
     * calendar (provided as business hours). Every day is one for the regular 24/7 calendar.
     */
    public final boolean isBusinessDay(Calendar cal) {
        return businessHours == null || getBusinessHours(cal) != null;
    }

    /**
     * Get the business hours for the requested date or null if the date isn't a
     * business day for this business calendar. Respect holidays if
     * 'businessOnHoliday' isn't set. If it's set to <code>true</code> ignore
     * holidays.
     */
    protected final BusinessHours getBusinessHours(final Calendar cal) {
        // Keys are the Calendar.DAY_OF_WEEK constants; a weekday without an entry is never a
        // business day.
        final BusinessHours bHours = businessHours.get(cal.get(Calendar.DAY_OF_WEEK));
        if (bHours == null) {
            return null;
        }
        // A holiday removes the business hours only while businessOnHoliday is false.
        if (!businessOnHoliday && isPublicHoliday(cal)) {
            return null;
        }
        return bHours;
    }

    private Holiday[] getHolidayForDay(Calendar cal) {
        final Holiday.DayValue day = new Holiday.DayValue(cal);
        final List<Holiday> holidays = new ArrayList<Holiday>(1);
        for (Holiday holiday : this.holidays) {
            if (holiday.isInTime(day)) {
                holidays.add(holiday);
            }
        }
        if (holidays.size() > 0) {
            return holidays.toArray(new Holiday[holidays.size()]);
        }
        return null;
    }

    private Holiday getFirstHolidayForDay(Holiday.DayValue day) {
        for (Holiday holiday : holidays) {
            if (holiday.isInTime(day)) {
                return holiday;
            }
        }
        return null;
    }

    /**
     * Add the given duration to the date.<br>
     * If the baseDate is null the current date will be used.
     */
    public abstract Calendar add(Calendar baseDate, Duration duration);

    /**
     * Add the given duration to the date.<br>
     * The returned date (a new instance) is the baseDate converted to a
     * date-time value with applied business rules.<br>
     * If the baseDate is null the current date will be used.
     */
    public abstract Date add(Date baseDate, Duration duration);

    /**
     * Move the date forward to the next business time if it isn't within
     * business hours and return it.
     */
    public abstract Calendar jumpToNextBusinessTime(Calendar cal);

    private static class RegularCalendar extends BusinessCalendar {

        protected RegularCalendar() {
            super();
        }

        public Calendar add(Calendar baseDate, Duration duration) {
            return duration.addToDate(baseDate);
        }

        public Date add(Date baseDate, Duration duration) {
            return duration.addToDate(baseDate);
        }

        public Calendar jumpToNextBusinessTime(Calendar cal) {
            return cal;
        }

    }

    public static class CalendarRules {

    }

}
