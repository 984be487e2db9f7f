/*
 * Tests DateTimeHelper, which moves a Date or a Calendar to the first or last millisecond of its
 * day and combines the calendar day of one Date with the time of day of another. The Calendar
 * variants change the object they are given and return it. The combination takes neither the date
 * nor the milliseconds of the time argument.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateTimeHelperTest {

    private static final String FULL = "yyyy-MM-dd HH:mm:ss.SSS";

    @Test
    void beginAndEndOfDay() throws ParseException {
        Date d = DateFormatter.parse(FULL, "2024-02-29 13:45:10.500");
        assertEquals("2024-02-29 00:00:00.000", DateFormatter.format(FULL, DateTimeHelper.setBeginOfDay(d)));
        assertEquals("2024-02-29 23:59:59.999", DateFormatter.format(FULL, DateTimeHelper.setEndOfDay(d)));
        // A GMT calendar pins the results to UTC days: 1709164800000 is 2024-02-29 00:00 GMT, and
        // the end of that day lies one day minus one millisecond later.
        Calendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.GERMANY);
        gmt.setTimeInMillis(1709214300000L);
        assertSame(gmt, DateTimeHelper.setEndOfDay(gmt));
        assertEquals(1709164800000L + 86400000L - 1, gmt.getTimeInMillis());
        assertEquals(1709164800000L, DateTimeHelper.setBeginOfDay(gmt).getTimeInMillis());
    }

    @Test
    void combineDateAndTime() throws ParseException {
        Date date = DateFormatter.parse(FULL, "2024-01-31 08:00:00.000");
        Date time = DateFormatter.parse("MM-dd HH:mm:ss.SSS", "02-15 14:30:15.250");
        // The date's 08:00 is replaced by 14:30:15 from the time; the time's 15 February and its
        // 250 ms are dropped.
        assertEquals("2024-01-31 14:30:15.000",
                DateFormatter.format(FULL, DateTimeHelper.combineDateAndTime(date, time, Locale.GERMANY)));
        // A null date gives null, and a null time gives back the same date object.
        assertNull(DateTimeHelper.combineDateAndTime(null, time, Locale.GERMANY));
        assertSame(date, DateTimeHelper.combineDateAndTime(date, null, Locale.GERMANY));
    }
}
