package de.obvetec.calendar;

import de.obvetec.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A business hours object.
 * 
 */

class BusinessHours {

    /**
     * Sorted by start time in the constructor and never empty, because createBusinessHours returns
     * null instead.
     */
    private final List<Period> periods;

    /**
     * Create a new business hours object for the string representation.<br>
     * 
     * Expected format: [0-9]+:[0-9]*(:[0-9]*(:[0-9]*)?)?-[0-9]+:[0-9]*(:[0-9]*(:[0-9]*)?)?
     */
    public static BusinessHours createBusinessHours(String config) throws ParseException {
        // Null means the day has no business hours at all.
        if (Strings.isEmpty(config)) {
            return null;
        }
        final List<Period> periods = new PeriodParser(config).parsePeriods();
        if (periods.size() == 0) {
            return null;
        }
        return new BusinessHours(periods);
    }

    private BusinessHours(List<Period> businessPeriods) {
        this.periods = businessPeriods;
        Collections.sort(periods);
    }

    public boolean isInTime(TimeValue time) {
        for (Period period : periods) {
            if (period.isInTime(time)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the period from next business hours if time is before current
     * period or return null (end of day).<br>
     * If time is null the first (or current) business period will be returned.
     */
    public Period getNextPeriod(TimeValue time) {
        for (Period period : periods) {
        	// The first period ending at or after time, i.e. the current or the next one. E.g.
        	// with 08:00-12:00 and 13:00-17:00, 12:30 gives the second period.
        	if (time == null || period.endTime.compareTo(time) >= 0) {
        		return period;
        	}
        }
        return null;
    }

    /**
     * Get the period from a previous business hours if time is after the current
     * period or return null (start of day).<br>
     * If time is null the last (or current) business period will be returned.
     */
    public Period getPrevPeriod(TimeValue time) {
        int i = periods.size();
        Period period;
        while (i-- > 0) {
            period = periods.get(i);
        	// Scans from the last period and returns the first one starting at or before time.
        	if (time == null || period.startTime.compareTo(time) <= 0) {
        		return period;
        	}
        }
        return null;
    }

    /**
     * Get business period next to current period or null if there is none.<br>
     * The next period is the period with the next earliest start time.<br>
     * If currentPeriod is null the first (or current) business period will be returned.
     * 
     * @see #getNextPeriod(TimeValue)
     * @see #getPrevPeriod(Period)
     */
    Period getNextPeriod(Period currentPeriod) {
    	if (currentPeriod == null) {
    		return periods.get(0);
    	}
    	final int n = periods.size() - 1;
    	// Compares by identity, so currentPeriod must be an element of this list; the last period
    	// yields null.
    	for (int i = 0; i < n; i++) {
            final Period period = periods.get(i);
            if (currentPeriod == period) {
                return periods.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Get business period previous to current period or null if there is none.<br>
     * The previous period is the period with the next earlier start time.<br>
     * If currentPeriod is null the last (or current) business period will be returned.
     * 
     * @see #getPrevPeriod(TimeValue)
     * @see #getNextPeriod(Period)
     */
    Period getPrevPeriod(Period currentPeriod) {
    	if (currentPeriod == null) {
    		return periods.get(periods.size() - 1);
    	}
        for (int i = (periods.size() - 1); i > 0; i--) {
            final Period period = periods.get(i);
            if (currentPeriod == period) {
                return periods.get(i - 1);
            }
        }
        return null;
    }

    /**
     * Represents a time value.
     */
    protected static class TimeValue implements Comparable {

        private int hour;
        private int minute;
        private int second;
        private int millisecond;

        /**
         * Milliseconds since midnight, e.g. 09:30 gives 34,200,000. The maximum of 86,399,999 fits
         * an int, so the subtraction in compareTo cannot overflow.
         */
        private int fullValue;

        public TimeValue(Calendar cal) {
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            second = cal.get(Calendar.SECOND);
            millisecond = cal.get(Calendar.MILLISECOND);
            updateFullValue();
        }

        public TimeValue(String timeStr) throws ParseException {
            final List<String> values = Strings.split(timeStr, ':');
            final int size = values.size();
            if (size < 2 || size > 4) {
                throw new ParseException("invalid time format " + timeStr, 0);
            }
            switch (size) {
            // Falls through on purpose: four parts also set the second. Two parts leave seconds
            // and milliseconds at 0.
            case 4:
                millisecond = Integer.parseInt(values.get(3));
            case 3:
                second = Integer.parseInt(values.get(2));
            }
            minute = Integer.parseInt(values.get(1));
            hour = Integer.parseInt(values.get(0));
            updateFullValue();
        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return hour + ":" + minute + ":" + second + ":" + millisecond;
        }

        private void updateFullValue() {
            fullValue = ((hour * 60 + minute) * 60 + second) * 1000 + millisecond;
        }

        /**
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object o) {
            TimeValue other = (TimeValue) o;
            return fullValue - other.fullValue;
        }

        void setTime(Calendar baseDate) {
            final TimeValue currentTime = new TimeValue(baseDate);
            // Shifting by the difference keeps the date. If a daylight saving change leaves a
            // different hour, the fields are set directly.
            baseDate.add(Calendar.MILLISECOND, fullValue - currentTime.fullValue);
            final int currentHour = baseDate.get(Calendar.HOUR_OF_DAY);
            if (currentHour != hour) {
                baseDate.set(Calendar.HOUR_OF_DAY, hour);
                baseDate.set(Calendar.MINUTE, minute);
                baseDate.set(Calendar.SECOND, second);
                baseDate.set(Calendar.MILLISECOND, millisecond);
            }
        }

        /**
         * Add given amount of milliseconds to the 'baseDate' until date and
         * time equals 'this' time value or 'millis' reached zero.
         * 
         * @param millis
         *            The time value to add; may be negative
         * @return The remaining milliseconds to add
         */
        public long addMillis(Calendar baseDate, long millis) {
            // Moves baseDate toward this time in steps bounded by the distance and the remainder.
            // E.g. from 16:00 toward 17:00 with 2 h to add, it moves 1 h and returns 1 h.
            int diff;
            while (true) {
                final TimeValue baseTime = new TimeValue(baseDate);
                diff = fullValue - baseTime.fullValue;
                if (diff == 0 || millis == 0) {
                    return millis;
                }
                final int step;
                if (millis > 0) {
                    step = (int) Math.min(diff, millis);
                } else {
                    step = (int) Math.max(diff, millis);
                }
                baseDate.add(Calendar.MILLISECOND, step);
                millis -= step;
            }
        }

    }

    /**
     * Represents a period within a day; e.g. 8:15-12:00
     */
    static class Period implements Comparable {

        private TimeValue startTime;
        private TimeValue endTime;

        public Period(TimeValue start, TimeValue end) {
            // Equal start and end is allowed, giving a zero-length period.
            if (start.compareTo(end) > 0) {
                throw new RuntimeException("start time must be less or equal to end time");
            }
            this.startTime = start;
            this.endTime = end;
        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return startTime + " - " + endTime;
        }

        public boolean isInTime(TimeValue time) {
            // Both ends are inclusive.
            return (startTime.compareTo(time) <= 0 && endTime.compareTo(time) >= 0);
        }

        public TimeValue getStartTime() {
            return startTime;
        }

        public TimeValue getEndTime() {
            return endTime;
        }

        /**
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object o) {
            final Period other = (Period) o;
            return startTime.compareTo(other.startTime);
        }

    }

    /**
     * Extract all time values from a string representation of business periods
     * and create a list of Period objects.
     */
    private static class PeriodParser {

        private final String config;
        private final int length;
        private int index;

        public PeriodParser(String config) {
            this.config = config;
            this.length = config.length();
        }

        public List<Period> parsePeriods() throws ParseException {
            String startValue;
            String endValue;
            final List<Period> periods = new ArrayList<Period>();
            this.index = 0;
            while (true) {
                startValue = findNextTime();
                if (startValue == null) {
                    return periods;
                }
                // A dash must follow the start time, otherwise the whole configuration is
                // rejected.
                int i = config.indexOf('-', this.index);
                if (i < 0) {
                    throw new ParseException("invalid period configuration '" + config + "'", this.index);
                }
                this.index = i;
                endValue = findNextTime();
                if (endValue == null) {
                    throw new ParseException("missing end time in period configuration '" + config + "'", i);
                }
                periods.add(createPeriod(startValue, endValue));
            }
        }

        private Period createPeriod(String startTime, String endTime) throws ParseException {
            final TimeValue start = new TimeValue(startTime);
            final TimeValue end = new TimeValue(endTime);
            return new Period(start, end);
        }

        /**
         * Find pattern [0-9]+:[0-9]*(:[0-9]*(:[0-9]*)?)? and return the String
         * part that matches.<br>
         */
        private String findNextTime() {
            // Anchors on the next colon and widens to the digits on its left and the digits and
            // colons on its right. E.g. "08:00-12:00" first yields "08:00", leaving index at the
            // dash.
            this.index = config.indexOf(':', this.index);
            if (index < 0) {
                return null;
            }

            int start = index - 1;
            while (start >= 0 && Character.isDigit(config.charAt(start))) {
                start--;
            }
            start++; /* first digit */

            /* Move to the end of the sequence of digits and colons */
            int end = index + 1;
            while (end < length && (Character.isDigit(config.charAt(end)) || config.charAt(end) == ':')) {
                end++;
            }

            this.index = end; /* End of string or blank or dash ('-') */
            return config.substring(start, end);
        }

    }

}
