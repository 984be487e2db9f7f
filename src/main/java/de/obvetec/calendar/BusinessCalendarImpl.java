/*
 * BusinessCalendarImpl does date arithmetic under the base class's rules: per-weekday business
 * hours, and holidays unless businessOnHoliday is set. add first shifts years, months and weeks as
 * plain calendar units, then counts whole business days, then snaps to business time, and finally
 * spends hours, minutes, seconds and milliseconds only inside business periods. The Calendar
 * passed to add is changed in place and returned. The jump and next/previous-day helpers all move
 * that same instance.
 */
package de.obvetec.calendar;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class BusinessCalendarImpl extends BusinessCalendar {

    public BusinessCalendarImpl(String name) throws ParseException {
        super(name);
    }

    /**
     * If a period on this business day ends at or after the time, a time before its start moves up
     * to that start, and a time inside it stays. With 09:00-17:00, 08:00 becomes 09:00 and 12:00
     * is unchanged.
     */
    public Calendar jumpToNextBusinessTime(Calendar cal) {
        BusinessHours businessHours = getBusinessHours(cal);
        if (businessHours != null) {
            BusinessHours.TimeValue time = new BusinessHours.TimeValue(cal);
            BusinessHours.Period period = businessHours.getNextPeriod(time);
            if (period != null) {
                BusinessHours.TimeValue periodStart = period.getStartTime();
                if (periodStart.compareTo(time) > 0) {
                    periodStart.setTime(cal);
                }
                return cal;
            }
        } 
        // Reached on a non-business day or after the day's last period, so 18:00 becomes 09:00 on
        // the next business day.
        businessHours = getNextBusinessDay(cal);
        BusinessHours.Period firstPeriod = businessHours.getNextPeriod((BusinessHours.TimeValue)null);
        firstPeriod.getStartTime().setTime(cal);
        return (cal);
    }
    
    /**
     * Mirror of jumpToNextBusinessTime: 18:00 becomes 17:00 the same day, and 08:00 becomes 17:00
     * on the previous business day.
     */
    public Calendar jumpToPrevBusinessTime(Calendar cal) {
        BusinessHours businessHours = getBusinessHours(cal);
        BusinessHours.TimeValue time = new BusinessHours.TimeValue(cal);
        // A day without business hours goes straight to the previous business day.
        BusinessHours.Period period = businessHours == null ? null : businessHours.getPrevPeriod(time);
        if (period != null) {
            BusinessHours.TimeValue periodEnd = period.getEndTime();
            if (periodEnd.compareTo(time) < 0) {
                periodEnd.setTime(cal);
            }
            return cal;
        } 
        businessHours = getPrevBusinessDay(cal);
        BusinessHours.Period lastPeriod = businessHours.getPrevPeriod((BusinessHours.TimeValue)null);
        lastPeriod.getEndTime().setTime(cal);
        return (cal);
    }
    
    /**
     * Days are added before time so that the time part starts from a business time set by addDays.
     */
    public Calendar add(Calendar baseDate, Duration duration) {
        if (baseDate == null) {
            baseDate = Calendar.getInstance();
        }
        addDays(baseDate, duration);
        addTime(baseDate, duration);
        return baseDate;
    }

    public Date add(Date baseDate, Duration duration) {
        Calendar cal = Calendar.getInstance();
        if (baseDate != null) {
            cal.setTime(baseDate);
        }
        return (add(cal, duration).getTime());
    }

    private void addDays(Calendar baseDate, Duration duration) {
        baseDate.add(Calendar.YEAR, duration.getYears());
        baseDate.add(Calendar.MONTH, duration.getMonths());
        baseDate.add(Calendar.DAY_OF_MONTH, 7 * duration.getWeeks());
        // A non-business start is moved to 00:00 of the next business day. The final jump then
        // goes backwards. With Mon-Fri 09:00-17:00 and days=1, Saturday becomes Monday 00:00, then
        // Tuesday 00:00, and ends at Monday 17:00.
        boolean startAtBusinessDay = isBusinessDay(baseDate);
        if (!startAtBusinessDay) {
            /* Jump to next business day */
            getNextBusinessDay(baseDate);
        }
        int businessDays = duration.getDays();
        while (businessDays != 0) {
            // The sign of days picks the direction. Only days that pass getBusinessHours,
            // including the holiday check, count toward the total.
            baseDate.add(Calendar.DAY_OF_MONTH, businessDays > 0 ? 1 : -1);
            if (isBusinessDay(baseDate)) {
                if (businessDays > 0) {
                    businessDays--;
                } else {
                    businessDays++;
                }
            }
        }
        if (startAtBusinessDay) {
            jumpToNextBusinessTime(baseDate);
        } else {
            jumpToPrevBusinessTime(baseDate);
        }
    }
    
    /**
     * With 09:00-17:00, 16:00 plus two hours reaches 17:00 with one hour left, rolls to 09:00 on
     * the next business day, and ends at 10:00.
     */
    private void addTime(Calendar baseDate, Duration duration) {
        long millis = ((duration.getHours() * 60L + duration.getMinutes()) * 60 + duration.getSeconds()) * 1000 
                + duration.getMilliseconds();
        if (millis == 0) {
            return;
        }
        final BusinessHours.TimeValue time = new BusinessHours.TimeValue(baseDate);
        // This relies on addDays having already placed baseDate on a business day.
        BusinessHours businessHours = getBusinessHours(baseDate);
        BusinessHours.Period period;
        if (millis > 0) {
            period = businessHours.getNextPeriod(time);
        } else {
            period = businessHours.getPrevPeriod(time);
        }
        while (true) {
            if (millis > 0) { /* Add */
                final BusinessHours.TimeValue periodEnd = period.getEndTime();
                // addMillis moves toward the period boundary and returns what it could not spend
                // there.
                millis = periodEnd.addMillis(baseDate, millis);
            } else { /* Subtract */
                final BusinessHours.TimeValue periodStart = period.getStartTime();
                millis = periodStart.addMillis(baseDate, millis);
            }
            if (millis == 0) {
                return;
            }
            if (millis > 0) {
                period = businessHours.getNextPeriod(period);
                if (period == null) {
                    businessHours = getNextBusinessDay(baseDate);
                    period = businessHours.getNextPeriod((BusinessHours.TimeValue) null);
                }
                period.getStartTime().setTime(baseDate);
            } else {
                period = businessHours.getPrevPeriod(period);
                if (period == null) {
                    businessHours = getPrevBusinessDay(baseDate);
                    period = businessHours.getPrevPeriod((BusinessHours.TimeValue) null);
                }
                period.getEndTime().setTime(baseDate);
            }
        }
    }
    
    /**
     * Resets the time to midnight and always advances at least one day, so callers then set the
     * time from a period boundary.
     */
    private BusinessHours getNextBusinessDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        BusinessHours businessHours;
        do {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            businessHours = getBusinessHours(cal);
        } while (businessHours == null);
        return businessHours;
    }
    
    /**
     * Keeps the time of day; callers follow up with setTime from a period end.
     */
    private BusinessHours getPrevBusinessDay(Calendar cal) {
        BusinessHours businessHours = null;
        while (businessHours == null) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            businessHours = getBusinessHours(cal);
        }
        return businessHours;
    }

}
