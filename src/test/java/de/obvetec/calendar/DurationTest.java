/*
 * Tests Duration. The tests check carrying time fields into larger ones, setting, adding and
 * reading fields by constant, and the inverse. They also compare by length against equality by
 * fields, add durations to dates and compute the duration between two calendars.
 */
package de.obvetec.calendar;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;

class DurationTest {

    static Duration d(String s) throws ParseException {
        return DurationParser.parse(s);
    }

    @Test
    void normalizeTime() throws ParseException {
        // 90 minutes carry into 1h 30m, and a negative input keeps every field negative.
        assertEquals("1h 30m", d("90m").normalizeTime().toString());
        assertEquals("-1h -30m", d("-90m").normalizeTime().toString());
        // 50h carries whole days out: 48h become 2d and 2h remain.
        assertEquals("2d 2h", d("50h").normalizeTime().toString());
        assertEquals("24h", d("24h").normalizeTime().toString());
        // 3601s give 1h 1s and 61m give 1h 1m; with the first 1h, the result is 3h 1m 1s.
        assertEquals("3h 1m 1s", d("1h 61m 3601s").normalizeTime().toString());
        // 720h is 2,592,000,000 ms, above the int maximum of 2,147,483,647, yet it still becomes
        // 30d.
        assertEquals("30d", d("720h").normalizeTime().toString(), "hours past the int range of millis");
        Duration duration = d("90m").normalizeTime();
        // set replaces the minutes field, so 1h 90m normalizes to 2h 30m.
        duration.set(Duration.MINUTES, 90);
        assertEquals("2h 30m", duration.normalizeTime().toString());
        // 60 seconds carry into a minute, turning 2h 30m into 2h 31m.
        duration.add(Duration.SECONDS, 60);
        assertEquals("2h 31m", duration.normalizeTime().toString());
    }

    @Test
    void setAddInverseAndFields() throws ParseException {
        // Each add returns the duration, so calls chain, and fields add up: 2h and 3h give 5h.
        Duration duration = d("1d 2h").add(Duration.HOURS, 3).add(d("1w"));
        duration.set(Duration.MINUTES, 5);
        assertEquals("1w 1d 5h 5m", duration.toString());
        assertEquals(5, duration.get(Duration.MINUTES));
        assertEquals("-1w -1d -5h -5m", duration.createInverseDuration().toString());
        assertEquals("1d 2h", new Duration(d("1d 2h")).toString());
        // Constructor arguments run years, months, days, hours, minutes, seconds.
        assertEquals("1y 2M 3d 4h 5m 6s", new Duration(1, 2, 3, 4, 5, 6).toString());
        // A field constant the duration does not handle, such as Calendar.ERA, throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> duration.set(99, 1));
        assertThrows(IllegalArgumentException.class, () -> duration.get(Calendar.ERA));
    }

    @Test
    void compareToAndEquals() throws ParseException {
        // compareTo compares lengths while equals compares fields, so 1w and 7d are the same
        // length but not equal.
        assertEquals(0, d("1w").compareTo(d("7d")));
        assertNotEquals(d("1w"), d("7d"));
        assertEquals(0, d("1y").compareTo(d("12M")));
        // A month counts as longer than 30 days.
        assertTrue(d("1M").compareTo(d("30d")) > 0);
        assertTrue(d("1d").compareTo(d("25h")) < 0 && d("1d").compareTo(d("23h")) > 0);
        // compareTo returns exactly 1 here, and 720h is compared without overflow.
        assertEquals(1, d("720h").compareTo(d("1d")));
        assertEquals(d("1d 2h"), d("2h 1d"));
        // Fields in a different order give equal durations with equal hash codes.
        assertEquals(d("1d 2h").hashCode(), d("2h 1d").hashCode());
    }

    @Test
    void addToDate() throws ParseException {
        Calendar jan31 = new GregorianCalendar(2024, Calendar.JANUARY, 31, 10, 0);
        // addToDate changes the given calendar and returns it.
        assertSame(jan31, d("1M 1d").addToDate(jan31));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 1, 10, 0), jan31);
        Date date = new GregorianCalendar(2024, Calendar.JANUARY, 1, 10, 0).getTime();
        assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 8, 10, 0).getTime(), d("1w").addToDate(date));
        // With an empty duration and a null calendar, the result is a new Date equal to the one
        // given.
        Date same = new Duration().addToDate(date, null);
        assertNotSame(date, same);
        assertEquals(date, same);
    }

    @Test
    void calculateDuration() {
        Calendar from = new GregorianCalendar(2024, Calendar.JANUARY, 1, 10, 0);
        Calendar to = new GregorianCalendar(2024, Calendar.JANUARY, 3, 12, 30);
        assertEquals("2d 2h 30m", Duration.calculateDuration(from, to).toString());
        assertEquals("-2d -2h -30m", Duration.calculateDuration(to, from).toString());
        // calculateDuration leaves its arguments unchanged, while the reversed order negates each
        // field.
        assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 1, 10, 0), from);
        Calendar later = (Calendar) from.clone();
        later.add(Calendar.MILLISECOND, 1500);
        // 1500 ms split into 1 second and 500 milliseconds.
        assertEquals("1s 500S", Duration.calculateDuration(from, later).toString());
        assertTrue(Duration.calculateDuration(from, (Calendar) from.clone()).isEmpty());
    }
}
