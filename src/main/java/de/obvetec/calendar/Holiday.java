/*
 * Decides whether a calendar day falls on a holiday described by a configuration string. The
 * constructor parses the string into a start rule, an optional end rule and an optional year
 * range. isInTime then checks the year range and compares the day against the rules. Fixed rules
 * hold a day, a month and perhaps a year. The Easter and Advent rules compute, for each year, the
 * day reached by adding a Duration offset to Easter Sunday or to the Sunday from getAdventDay, and
 * cache it.
 */
package de.obvetec.calendar;

import de.obvetec.i18n.Message;
import de.obvetec.util.IntHashMap;
import de.obvetec.util.Numbers;
import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Holiday {

    private final String propertyName;
    private final Message holidayName;
    /**
     * endDay stays null for single days and always stays null for Easter and Advent rules, which
     * then match only their one computed day.
     */
    private HolidayRule startDay;
    private HolidayRule endDay = null;
    /**
     * Inclusive year bounds, where -1 means no bound on that side.
     */
    private int startYear = -1;
    private int endYear = -1;

    public static final String PATTERN_EASTER_DAY = "$easter_day";
    public static final String PATTERN_ADVENT = "$advent";

    public Holiday(String propertyName, Message holidayName, String config) throws ParseException {
        this.propertyName = propertyName;
        this.holidayName = holidayName;
        parseConfig(config);
    }

    /**
     * Falls back to the property name when no message was given.
     */
    String getName(Locale locale) {
        if (holidayName != null) {
            return holidayName.toString(locale, true);
        } else {
            return propertyName;
        }
    }

    public boolean isInTime(Calendar cal) {
        DayValue day = new DayValue(cal);
        return isInTime(day);
    }


    public boolean isInTime(DayValue day) {
        // Year bounds apply only when the day carries a year. Example: (2000-2010) accepts 2010
        // but not 2011.
        if (day.year > -1) {
            if (startYear > -1 && day.year < startYear) {
                return false;
            }
            if (endYear > -1 && day.year > endYear) {
                return false;
            }
        }
        if (endDay == null) {
            return startDay.compareTo(day) == 0;
        }
        // A range matches every day from start to end, both included.
        return startDay.compareTo(day) <= 0 && endDay.compareTo(day) >= 0;
    }

    /**
     * The part before '(' is the day spec and the part inside the parentheses is an optional year
     * range, such as 24.12.-26.12.(2000-2010). The Easter and Advent prefixes are checked before
     * splitting at '-', so a negative offset such as $easter_day-2d is not read as a range.
     */
    private void parseConfig(String config) throws ParseException {
        String[] strings = Strings.splitAtFirst(config, '(');
        config = strings[0];
        if (strings[1] != null) {
            parseYearRange(
                    Strings.splitAtFirst(
                            strings[1],
                            ')'
                    )[0]
            );
        }
        if (config.startsWith(PATTERN_EASTER_DAY)) {
            startDay = parseEasterRule(config.substring(PATTERN_EASTER_DAY.length()));
            return;
        }
        if (config.startsWith(PATTERN_ADVENT)) {
            startDay = parseAdventRule(config.substring(PATTERN_ADVENT.length()));
            return;
        }
        List<String> dates = Strings.split(config, '-');
        if (dates.size() == 0 || dates.size() > 2) {
            throw new ParseException("invalid holiday configuration '" + config + "'", 0);
        }
        startDay = parseDay(dates.get(0));
        if (dates.size() == 2) {
            endDay = parseDay(dates.get(1));
            // An end day without a year takes the start day's year, so when the start has a year,
            // the order check and later matching both compare full dates.
            if (endDay instanceof FixedDayRule && ((FixedDayRule) endDay).year < 0) {
                ((FixedDayRule) endDay).year = ((FixedDayRule) startDay).year;
            }
            // Yearless days compare by month and day only, so a range across the year end, such as
            // 30.12.-2.1., is rejected here.
            if (startDay.compareTo(endDay) > 0) {
                throw new ParseException("start date must be less or equal to end date", 0);
            }
        }
    }

    private HolidayRule parseEasterRule(String durationStr) throws ParseException {
        Duration duration = DurationParser.parse(durationStr);
        return new EasterDayRule(duration);
    }

    private HolidayRule parseAdventRule(String durationStr) throws ParseException {
        Duration duration = DurationParser.parse(durationStr);
        return new AdventRule(duration);
    }

    private void parseYearRange(String rangeStr) {
        String[] strings = Strings.splitAtFirst(rangeStr, '-');
        startYear = Numbers.parseInt(strings[0], -1);
        endYear = Numbers.parseInt(strings[1], -1);
    }

    /**
     * Accepts day.month or day.month.year; a blank last part, as a trailing dot leaves, is
     * dropped. A missing year stays -1 and matches every year. Non-numeric parts throw
     * NumberFormatException, not ParseException.
     */
    private static FixedDayRule parseDay(String dayStr) throws ParseException {
        dayStr = dayStr.trim();
        List<String> strings = Strings.split(dayStr, '.');
        if (Strings.isWhite(strings.get(strings.size() - 1))) {
            strings.remove(strings.size() - 1);
        }
        FixedDayRule day = new FixedDayRule();
        switch (strings.size()) {
            // Three parts set the year and fall through to the day and month parsing shared with
            // two parts.
            case 3:
                day.year = Integer.parseInt(strings.get(2));
            case 2:
                break;
            default:
                throw new ParseException("invalid day format '" + dayStr + "'", 0);
        }
        day.month = Integer.parseInt(strings.get(1));
        day.day = Integer.parseInt(strings.get(0));
        return day;
    }

    /**
     * calculates Easter Sunday of the given year
     */
    private static Calendar getEasterDay(int year) {
        int x;
        if (year <= 1583) {
            final int d = (19 * (year % 19) + 15) % 30;
            final int e = (2 * (year % 4) + 4 * (year % 7) - d + 34) % 7;
            x = d + e + 114;
        } else {
            final int a = year % 19;
            final int b = year / 100;
            final int h = (19 * a + b - year / 400 - (b - (b + 8) / 25 + 1) / 3 + 15) % 30;
            final int k = (32 + 2 * (b % 4) + 2 * (year % 100 / 4) - h - year % 4) % 7;
            final int l = (a + 11 * h + 22 * k) / 451;
            x = h + k - 7 * l + 114;
        }
        // x holds month and day together: x / 31 is the month number and x % 31 + 1 the day.
        // Example: x = 114 gives month 3, passed as Calendar index 2 for March, and day 22.
        return new GregorianCalendar(year, x / 31 - 1, x % 31 + 1);
    }

    private static Calendar getAdventDay(int year) {
        // DAY_OF_WEEK runs from Sunday = 1, so this goes back 0 to 6 days to the Sunday between 27
        // Nov and 3 Dec.
        Calendar advent = new GregorianCalendar(year, Calendar.DECEMBER, 3);
        // Sunday: 1 ... Monday: 2 ...
        int dayOffset = advent.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // Example: if 3 December is a Wednesday, DAY_OF_WEEK is 4, the offset is 3 and the result
        // is 30 November.
        advent.add(Calendar.DAY_OF_MONTH, -dayOffset);
        return advent;
    }

    /**
     * Rules compare with rules of the same class through the raw compareTo(Object), used by
     * parseConfig's start-before-end check, and with a tested day through compareTo(DayValue),
     * where 0 means the rule falls on that day.
     */
    static interface HolidayRule extends Comparable {

        public int compareTo(DayValue date);
    }

    static class FixedDayRule implements HolidayRule {

        int day;
        int month;
        int year = -1;

        public FixedDayRule() {
        }

        FixedDayRule(Calendar calendar) {
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
            this.month = calendar.get(Calendar.MONTH) + 1;
            this.year = calendar.get(Calendar.YEAR);
        }

        /**
         * returns negative or positive values, if one date is after the other.
         * Note that this comparison method is not consistent with the equals method, since two dates
         * may also be equal with different year-settings (only if one of these is set to -1)
         *
         * @param o the other date to compare to
         * @return a negative value if this instance is before the other, 0, if both are equal, a positive value if this instance is after the other
         * @throws ClassCastException if other is not an instance of a fixed date holiday rule
         */
        public int compareTo(Object o) {
            FixedDayRule other = (FixedDayRule) o;
            if (year >= 0 && other.year >= 0 && year != other.year) {
                return year - other.year;
            }
            if (month != other.month) {
                return month - other.month;
            }
            return day - other.day;
        }

        /**
         * Only this rule's year matters: a yearless rule matches its day and month in every year,
         * while a rule with a year compares the full date. Only the sign of the result is
         * meaningful.
         */
        public int compareTo(DayValue date) {
            if (year >= 0 && year != date.year) {
                return year - date.year;
            }
            if (month != date.month) {
                return month - date.month;
            }
            return day - date.day;
        }
    }

    /**
     * Months here are 1-based as in the configuration, so the Calendar constructor adds 1 to
     * Calendar.MONTH.
     */
    static class DayValue {

        int day;
        int month;
        int year = -1;

        public DayValue(Calendar cal) {
            this.day = cal.get(Calendar.DAY_OF_MONTH);
            this.month = cal.get(Calendar.MONTH) + 1;
            this.year = cal.get(Calendar.YEAR);
        }

        public DayValue(int day, int month, int year) {
            this.day = day;
            this.month = month;
            this.year = year;
        }
    }

    static abstract class DynamicHolidayRule implements HolidayRule {

        final Duration offset;

        /**
         * Filled on the first request for a year and kept for the rule's lifetime.
         */
        private IntHashMap<FixedDayRule> daysForYears = new IntHashMap<FixedDayRule>();

        public DynamicHolidayRule(Duration offset) {
            this.offset = offset;
        }

        /**
         * Resolves the rule to a fixed day with a year, for the tested day's year, so only that
         * exact date compares as 0.
         */
        public int compareTo(DayValue date) {
            FixedDayRule dayForYear = daysForYears.get(date.year);
            if (dayForYear == null) {
                dayForYear = findDayForYear(date.year);
                daysForYears.put(date.year, dayForYear);
            }
            return dayForYear.compareTo(date);
        }

        abstract FixedDayRule findDayForYear(int year);
    }

    static class AdventRule extends DynamicHolidayRule {

        public AdventRule(Duration offset) {
            super(offset);
        }

        /**
         * Orders Advent rules by offset length; a rule of another class throws ClassCastException.
         */
        public int compareTo(Object o) {
            return offset.compareTo(((AdventRule) o).offset);
        }

        @Override
        FixedDayRule findDayForYear(int year) {
            // getAdventDay builds a new Calendar on each call, so addToDate moving it in place
            // affects no other year.
            Calendar adventDay = getAdventDay(year);
            adventDay = offset.addToDate(adventDay);
            return new FixedDayRule(adventDay);
        }
    }

    static class EasterDayRule extends DynamicHolidayRule {

        public EasterDayRule(Duration offset) {
            super(offset);
        }


        public int compareTo(Object o) {
            return offset.compareTo(((EasterDayRule) o).offset);
        }

        @Override
        FixedDayRule findDayForYear(int year) {
            // An offset such as -2d moves back from Easter Sunday; FixedDayRule then turns the
            // Calendar's 0-based month into a 1-based one.
            Calendar easterDay = getEasterDay(year);
            easterDay = offset.addToDate(easterDay);
            return new FixedDayRule(easterDay);
        }
    }
}
