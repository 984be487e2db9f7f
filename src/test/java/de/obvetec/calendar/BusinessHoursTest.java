/*
 * Tests BusinessHours, parsed from "from-to" periods separated by spaces. The periods are sorted
 * and linked through getNextPeriod and getPrevPeriod, and they are looked up around a time of day.
 * The toString() of a period shows hour:minute:second:millisecond for both ends.
 */
package de.obvetec.calendar;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import org.junit.jupiter.api.Test;

class BusinessHoursTest {

    static BusinessHours.TimeValue t(String time) throws ParseException {
        return new BusinessHours.TimeValue(time);
    }

    @Test
    void parsesPeriodsSorted() throws ParseException {
        // Periods given out of order are sorted, so 08:00-12:00 comes first.
        BusinessHours hours = BusinessHours.createBusinessHours("13:00-17:00 08:00-12:00");
        // A null time gives the first period for next, and the last period for prev.
        BusinessHours.Period first = hours.getNextPeriod((BusinessHours.TimeValue) null);
        BusinessHours.Period last = hours.getPrevPeriod((BusinessHours.TimeValue) null);
        assertEquals("8:0:0:0 - 12:0:0:0", first.toString());
        assertEquals("13:0:0:0 - 17:0:0:0", last.toString());
        assertSame(last, hours.getNextPeriod(first));
        assertNull(hours.getNextPeriod(last));
        assertSame(first, hours.getPrevPeriod(last));
        assertNull(hours.getPrevPeriod(first));
        // A time may have up to four fields, h:m:s:ms, and a missing field counts as 0.
        assertEquals("8:0:30:500 - 12:0:15:0",
                BusinessHours.createBusinessHours("08:00:30:500-12:00:15").getNextPeriod((BusinessHours.TimeValue) null).toString());
    }

    @Test
    void noHoursAndBadConfigurations() throws ParseException {
        // null, an empty string and "08-12", with no colon, all give null instead of an exception.
        assertNull(BusinessHours.createBusinessHours(null));
        assertNull(BusinessHours.createBusinessHours(""));
        assertNull(BusinessHours.createBusinessHours("08-12"));
        // A time alone, a missing end, five fields or an end without minutes each throw
        // ParseException.
        for (String config : new String[] {"08:00", "08:00-", "1:2:3:4:5-06:00", "08:00-9"}) {
            assertThrows(ParseException.class, () -> BusinessHours.createBusinessHours(config), config);
        }
    }

    @Test
    void periodsAroundATime() throws ParseException {
        BusinessHours hours = BusinessHours.createBusinessHours("08:00-12:00 13:00-17:00");
        assertFalse(hours.isInTime(t("07:59")) || hours.isInTime(t("12:30")) || hours.isInTime(t("17:01")));
        // Both ends of a period count as in time.
        assertTrue(hours.isInTime(t("08:00")) && hours.isInTime(t("12:00")) && hours.isInTime(t("17:00")));
        assertEquals("8:0:0:0 - 12:0:0:0", hours.getNextPeriod(t("07:00")).toString());
        // From a time in a gap, the next period is the following one, and there is none after the
        // last.
        assertEquals("13:0:0:0 - 17:0:0:0", hours.getNextPeriod(t("12:30")).toString());
        assertNull(hours.getNextPeriod(t("17:01")));
        assertEquals("8:0:0:0 - 12:0:0:0", hours.getPrevPeriod(t("12:30")).toString());
        // After 17:00 the previous period is the afternoon one.
        assertEquals("13:0:0:0 - 17:0:0:0", hours.getPrevPeriod(t("18:00")).toString());
        assertNull(hours.getPrevPeriod(t("07:00")));
    }
}
