/*
 * Holds a calendar duration as eight independent signed int amounts, from years down to
 * milliseconds, kept in one array whose slot order follows DURATION_UNITS. get, set and add reach
 * a slot by unit constant through getValueIndex, and the named accessors reach it by fixed index.
 * normalizeTime folds the four time-of-day slots into each other and carries whole days into the
 * days slot. A flag records whether that has happened since the last change to a time slot.
 * addToDate applies the amounts to a Calendar, optionally passing the result to a
 * BusinessCalendar, and calculateDuration builds a duration from two Calendars.
 */
package de.obvetec.calendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Duration implements Comparable<Duration> {

    public static final int YEARS = Calendar.YEAR;
    public static final int MONTHS = Calendar.MONTH;
    /**
     * WEEKS has no Calendar counterpart, so addToDate never passes it to Calendar.add and instead
     * adds 7 days for each week.
     */
    public static final int WEEKS = 101;
    public static final int DAYS = Calendar.DAY_OF_MONTH;
    public static final int HOURS = Calendar.HOUR_OF_DAY;
    public static final int MINUTES = Calendar.MINUTE;
    public static final int SECONDS = Calendar.SECOND;
    public static final int MILLISECONDS = Calendar.MILLISECOND;

    /**
     * A unit's position in this list is its slot in values. The order, largest unit first, fixes
     * the array layout used by the named accessors (0 = years through 7 = milliseconds) and the
     * order in which addToDate and DurationParser.format visit the units.
     */
    public static final List<Integer> DURATION_UNITS;

    static {
        List<Integer> tmpList = new ArrayList<Integer>(8);
        tmpList.add(YEARS);
        tmpList.add(MONTHS);
        tmpList.add(WEEKS);
        tmpList.add(DAYS);
        tmpList.add(HOURS);
        tmpList.add(MINUTES);
        tmpList.add(SECONDS);
        tmpList.add(MILLISECONDS);
        DURATION_UNITS = Collections.unmodifiableList(tmpList);
    }

    /**
     * Each entry is how many of that unit make one of the next larger unit; normalizeTime
     * multiplies them to get milliseconds per second, minute and hour.
     */
    private static final Map<Integer, Integer> UNIT_2_BOUNDARY;

    static {
        UNIT_2_BOUNDARY = new HashMap<Integer, Integer>(4);
        UNIT_2_BOUNDARY.put(MILLISECONDS, 1000);
        UNIT_2_BOUNDARY.put(SECONDS, 60);
        UNIT_2_BOUNDARY.put(MINUTES, 60);
        UNIT_2_BOUNDARY.put(HOURS, 24);
    }

    /**
     * Slots 4 to 7 are the time-of-day amounts, and changing any of them clears isTimeNormalized.
     */
    private final int[] values = new int[8];

    /**
     * True only from a normalizeTime call until the next time-slot change, so repeated
     * normalizeTime calls return at once; equals and hashCode ignore it.
     */
    private boolean isTimeNormalized;

    public Duration() {
        Arrays.fill(values, 0);
        isTimeNormalized = false;
    }

    public Duration(int years, int month, int days, int hours, int minutes, int seconds) {
        Arrays.fill(values, 0);
        isTimeNormalized = false;
        set(YEARS, years);
        set(MONTHS, month);
        set(DAYS, days);
        set(HOURS, hours);
        set(MINUTES, minutes);
        set(SECONDS, seconds);
    }

    public Duration(Duration other) {
        Arrays.fill(values, 0);
        isTimeNormalized = false;
        // Copies all eight amounts but not the flag, so the copy is recomputed on its first
        // normalizeTime call.
        System.arraycopy(other.values, 0, values, 0, values.length);
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Duration)) {
            return false;
        }
        Duration other = (Duration) obj;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != other.values[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shifts the running result four bits per slot and adds the amount, wrapping on int overflow;
     * it reads only values, so equal durations get equal hashes.
     */
    public int hashCode() {
        int result = 0;
        for (int element : values) {
            result <<= 4;
            result += element;
        }
        return result;
    }

    public Duration createInverseDuration() {
        Duration result = new Duration();
        for (int i = 0; i < values.length; i++) {
            result.values[i] = -values[i];
        }
        return result;
    }

    public String toString() {
        return DurationParser.format(this);
    }

    public boolean isEmpty() {
        for (int value : values) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * set the specified duration-value
     *
     * @param field  field-identifier. MUST be one of this classes constants.
     * @param amount the amount, the duration-field should have
     * @see #get(int)
     */
    public void set(int field, int amount) {
        int index = getValueIndex(field);
        values[index] = amount;
        // Only hours down to milliseconds affect normalization; changing years, months, weeks or
        // days leaves the flag as it is.
        if (index >= 4) {
            isTimeNormalized = false;
        }
    }

    /**
     * add the specified duration-value
     *
     * @param field  field-identifier. MUST be one of this classes constants.
     * @param amount the amount, the duration-field should be increased (use negative values for decreasing)
     * @see #set(int, int)
     */
    public Duration add(int field, int amount) {
        int index = getValueIndex(field);
        values[index] = values[index] + amount;
        if (index >= 4) {
            isTimeNormalized = false;
        }
        return this;
    }

    public Duration add(Duration duration) {
        if (duration != null) {
            for (int i = 0; i < values.length; i++) {
                values[i] += duration.values[i];
            }
        }
        // The flag is cleared even when duration is null.
        isTimeNormalized = false;
        return this;
    }


    /**
     * Sums hours, minutes, seconds and milliseconds into one long millisecond count and splits it
     * again with truncating division, so a negative total gives all-negative parts. Example: 1
     * hour and 90 minutes give 9,000,000 ms, which splits into 2 hours and 30 minutes.
     */
    public Duration normalizeTime() {
        if (isTimeNormalized) {
            return this;
        }
        long secondsFactor = UNIT_2_BOUNDARY.get(MILLISECONDS);
        long minutesFactor = secondsFactor * UNIT_2_BOUNDARY.get(SECONDS);
        long hoursFactor = minutesFactor * UNIT_2_BOUNDARY.get(MINUTES);
        long millis = get(MILLISECONDS);
        millis += get(SECONDS) * secondsFactor;
        millis += get(MINUTES) * minutesFactor;
        millis += get(HOURS) * hoursFactor;
        int newHours = (int) (millis / hoursFactor);
        long rest = millis % hoursFactor;
        int newMinutes = (int) (rest / minutesFactor);
        rest %= minutesFactor;
        int newSeconds = (int) (rest / secondsFactor);
        rest %= secondsFactor;
        int newMillis = (int) rest;
        int hoursBoundary = UNIT_2_BOUNDARY.get(HOURS);
        // Hours carry into days only when their absolute value exceeds 24, so exactly 24 hours
        // stays 24. Example: 50 hours give a carry of 2 days and 2 hours left; -50 gives -2 and
        // -2. The carry goes through add(DAYS, ...), which does not touch the flag.
        if (Math.abs(newHours) > hoursBoundary) {
            int hoursInBoundaries = newHours % hoursBoundary;
            int carry = newHours / hoursBoundary;
            newHours = hoursInBoundaries;
            add(DAYS, carry);
        }
        setHours(newHours);
        setMinutes(newMinutes);
        setSeconds(newSeconds);
        setMilliseconds(newMillis);
        isTimeNormalized = true;
        return this;
    }

    public int get(int field) {
        return values[getValueIndex(field)];
    }

    /**
     * Maps a unit constant to its slot by searching DURATION_UNITS; any other value, including
     * Calendar fields such as DAY_OF_WEEK, throws IllegalArgumentException.
     */
    private int getValueIndex(int field) {
        int index = DURATION_UNITS.indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException("invalid field " + field);
        }
        return index;
    }

    public int getYears() {
        return values[0];
    }

    public void setYears(int years) {
        values[0] = years;
    }

    public int getMonths() {
        return values[1];
    }

    public void setMonths(int months) {
        values[1] = months;
    }

    public int getWeeks() {
        return values[2];
    }

    public void setWeeks(int weeks) {
        values[2] = weeks;
    }

    public int getDays() {
        return values[3];
    }

    public void setDays(int days) {
        values[3] = days;
    }

    public int getHours() {
        return values[4];
    }

    public void setHours(int hours) {
        values[4] = hours;
        isTimeNormalized = false;
    }

    public int getMinutes() {
        return values[5];
    }

    public void setMinutes(int minutes) {
        values[5] = minutes;
        isTimeNormalized = false;
    }

    public int getSeconds() {
        return values[6];
    }

    public void setSeconds(int seconds) {
        values[6] = seconds;
        isTimeNormalized = false;
    }

    public int getMilliseconds() {
        return values[7];
    }

    public void setMilliseconds(int milliseconds) {
        values[7] = milliseconds;
        isTimeNormalized = false;
    }

    public Date addToDate(Date baseDate) {
        return addToDate(baseDate, null);
    }

    /**
     * Mutates and returns the given Calendar; null starts from a new Calendar at the current time.
     * Zero amounts are skipped, and the rest go to Calendar.add largest unit first. Example: from
     * 31 January in a non-leap year, 1M 1d first reaches 28 February and then 1 March.
     */
    public Calendar addToDate(Calendar baseDate) {
        if (baseDate == null) {
            baseDate = Calendar.getInstance();
        }
        for (int unit : DURATION_UNITS) {
            int amount = get(unit);
            if (amount != 0) {
                if (unit == WEEKS) {
                    baseDate.add(DAYS, amount * 7);
                } else {
                    baseDate.add(unit, amount);
                }
            }
        }
        return baseDate;
    }

    public Date addToDate(Date baseDate, BusinessCalendar calendar) {
        // With no business calendar and nothing to add, a copy of the date is returned instead of
        // the same instance.
        if (calendar == null && isEmpty() && baseDate != null) {
            return new Date(baseDate.getTime());
        }
        Calendar cal = Calendar.getInstance();
        if (baseDate != null) cal.setTime(baseDate);
        return addToDate(cal, calendar).getTime();
    }


    /**
     * The plain amounts are added first; when a business calendar is given, its
     * jumpToNextBusinessTime result is returned instead.
     */
    public Calendar addToDate(Calendar baseDate, BusinessCalendar calendar) {
        Calendar result = addToDate(baseDate);
        if (calendar != null) {
            return calendar.jumpToNextBusinessTime(result);
        } else {
            return result;
        }
    }

    /**
     * Orders by an approximate length in milliseconds, so it can return 0 for durations that
     * equals treats as different, such as 1 week and 7 days.
     */
    public int compareTo(Duration other) {
        long thisVal = getAbsoluteValue();
        long otherVal = other.getAbsoluteValue();
        return thisVal < otherVal ? -1 : (thisVal == otherVal ? 0 : 1);
    }

    private long getAbsoluteValue() { // TODO: check, maybe modify algorithm
        return getAsAbsoluteDays() * 24l * 60l * 60l * 1000l + getTimeAsAbsoluteMillis();
    }

    /**
     * Years count as 365 days and months as 30 days plus a correction. Example: 12 months give 360
     * + 6 - 1 = 365 days, 1 month gives 31 and 2 months give 61.
     */
    private long getAsAbsoluteDays() {
        final int months = getMonths();
        return
                getYears() * 365 +
                        months * 30 +
                        (months + 1) / 2 - (months + 1) / 12 +
                        getWeeks() * 7 +
                        getDays();
    }

    /**
     * The first factor is long, so the whole sum is computed in long arithmetic.
     */
    private long getTimeAsAbsoluteMillis() {
        return ((getHours() * 60L +
                getMinutes()) * 60 +
                getSeconds()) * 1000 +
                getMilliseconds();
    }


    /**
     * Only days through milliseconds are filled; years, months and weeks stay zero. When from is
     * after to, the calendars are swapped, the distance is measured forwards and every part is
     * negated. Example: day 1 at 10:00 to day 2 at 12:30 gives 1 day, 2 hours, 30 minutes.
     */
    public static Duration calculateDuration(Calendar from, Calendar to) {
        Duration result = new Duration();
        int direction = 1;
        int comp = from.compareTo(to);
        if (comp == 0) {
            return result;
        } else if (comp > 0) {
            direction = -1;
            Calendar tmp = to;
            to = from;
            from = tmp;
        }
        // Each countDifference call advances this one clone, so every smaller unit measures only
        // what the larger units left over; neither caller's calendar is changed.
        from = (Calendar) from.clone();
        result.setDays(direction * countDifference(from, to, DAYS));
        result.setHours(direction * countDifference(from, to, HOURS));
        result.setMinutes(direction * countDifference(from, to, MINUTES));
        result.setSeconds(direction * countDifference(from, to, SECONDS));
        result.setMilliseconds(direction * countDifference(from, to, MILLISECONDS));
        return result;
    }

    /**
     * Steps from forwards one unit while it is before to, then steps back once if it overshot,
     * leaving from at the last point not after to. Example: in HOURS, 10:00 towards 12:30 steps to
     * 13:00, overshoots, returns 2 and leaves from at 12:00.
     */
    private static int countDifference(Calendar from, Calendar to, int unit) {
        int count = 0;
        int comp;
        while ((comp = from.compareTo(to)) < 0) {
            from.add(unit, +1);
            count++;
        }
        if (comp > 0) {
            count--;
            from.add(unit, -1);
        }
        return count;
    }
}
