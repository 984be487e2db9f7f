/*
 * Tests BusinessCalendar instances fetched by name. The tests check public holidays and their
 * localized names, business days, adding durations in business time and jumping to business time.
 * They also check that the calendars are rebuilt when the obvetec.calendar.properties file
 * changes. As the expected results show, "de" has business hours 08:00-12:00 and 13:00-17:00 on
 * weekdays, and a name not configured gets 09:00-17:00 without holidays. The name null gives a
 * calendar open around the clock.
 */
package de.obvetec.calendar;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class BusinessCalendarTest {

    /**
     * Months are passed 1-based here, while GregorianCalendar counts them from 0, hence m - 1.
     */
    static Calendar at(int y, int m, int d, int h, int min) {
        return new GregorianCalendar(y, m - 1, d, h, min);
    }

    static Calendar day(int y, int m, int d) {
        return at(y, m, d, 0, 0);
    }

    static String str(Calendar c) {
        // %tF gives the ISO date and %<tR reuses the same argument for a 24-hour HH:mm time.
        return String.format("%tF %<tR", c);
    }

    static String add(BusinessCalendar cal, Calendar start, String duration) throws Exception {
        return str(cal.add(start, DurationParser.parse(duration)));
    }

    @Test
    void configuredCalendarNamesItsHolidays() throws Exception {
        BusinessCalendar de = BusinessCalendar.getInstance("de");
        // getInstance keeps one instance per name, so a second call returns the same object.
        assertSame(de, BusinessCalendar.getInstance("de"));
        assertEquals("de", de.getName());
        // Only "de" is configured before the configuration test writes its file.
        assertEquals(List.of("de"), BusinessCalendar.getConfiguredCalendarNames());
        assertTrue(de.isPublicHoliday(day(2024, 3, 29)));
        assertFalse(de.isBusinessDay(day(2024, 3, 29)));
        // A holiday's names come in the requested locale, while a day that is no holiday gives
        // null rather than an empty array.
        assertArrayEquals(new String[] {"Good Friday"}, de.getHolidayNames(day(2024, 3, 29), Locale.ENGLISH));
        assertArrayEquals(new String[] {"Easter Monday"}, de.getHolidayNames(day(2024, 4, 1), Locale.ENGLISH));
        assertTrue(de.isBusinessDay(day(2024, 3, 28)));
        assertNull(de.getHolidayNames(day(2024, 3, 28), Locale.ENGLISH));
    }

    @Test
    void configuredRulesAndWeekdays() throws Exception {
        BusinessCalendar de = BusinessCalendar.getInstance("de");
        // range 24.12.-26.12., year ranges (1990-) and (-1994), Advent and Easter offsets
        assertTrue(de.isPublicHoliday(day(2024, 12, 24)) && de.isPublicHoliday(day(2024, 12, 26)));
        assertFalse(de.isPublicHoliday(day(2024, 12, 27)));
        // A rule with a start year does not apply before that year, and applies from it on; a null
        // locale is accepted.
        assertFalse(de.isPublicHoliday(day(1989, 10, 3)));
        assertArrayEquals(new String[] {"Day of German Unity"}, de.getHolidayNames(day(1990, 10, 3), null));
        // A rule with an end year applies in that year but not in the next.
        assertTrue(de.isPublicHoliday(day(1994, 11, 16)));
        assertFalse(de.isPublicHoliday(day(1995, 11, 22)));
        assertTrue(de.isPublicHoliday(day(2024, 5, 9)) && de.isPublicHoliday(day(2024, 5, 20)));
        // years past the month cache are checked directly
        assertTrue(de.isPublicHoliday(day(2300, 12, 25)));
        assertFalse(de.isPublicHoliday(day(2300, 12, 27)));
        // weekends have no business hours but are no holidays
        assertFalse(de.isBusinessDay(day(2024, 5, 4)) || de.isBusinessDay(day(2024, 5, 5)));
        // Weekends have no business hours but are not counted as public holidays.
        assertFalse(de.isPublicHoliday(day(2024, 5, 4)));
    }

    @Test
    void unconfiguredNameGetsDefaultAndNullGetsRegularCalendar() throws Exception {
        // A name that is not configured gets a default calendar, whose getName() is null.
        BusinessCalendar other = BusinessCalendar.getInstance("unconfigured");
        assertNull(other.getName());
        assertTrue(other.isBusinessDay(day(2024, 1, 1)), "no holidays");
        assertFalse(other.isBusinessDay(day(2024, 5, 4)));
        // From Friday 16:00 the default hours give 1h before 17:00, then 2h from Monday 09:00,
        // ending at 11:00.
        assertEquals("2024-05-06 11:00", add(other, at(2024, 5, 3, 16, 0), "3h"), "09:00-17:00");
        // 720h is 90 days of 8 business hours, and the last hour ends at closing time, 17:00.
        assertEquals("2025-05-09 17:00", add(other, at(2025, 1, 6, 9, 0), "720h"), "90 business days");

        // The calendar for null counts every hour, so 1h on a Saturday is plain clock time.
        BusinessCalendar regular = BusinessCalendar.getInstance(null);
        assertEquals("2024-05-04 11:00", add(regular, at(2024, 5, 4, 10, 0), "1h"));
        Calendar saturday = at(2024, 5, 4, 22, 0);
        // jumpToNextBusinessTime changes and returns the calendar it is given; here it is already
        // business time, so the time stays the same.
        assertSame(saturday, regular.jumpToNextBusinessTime(saturday));
        assertEquals("2024-05-04 22:00", str(saturday));
        assertTrue(regular.isBusinessDay(saturday), "24/7");
        assertFalse(regular.isPublicHoliday(day(2024, 12, 25)));
        assertNull(regular.getHolidayNames(day(2024, 12, 25), null));
    }

    @Test
    void addSkipsNightsWeekendsAndHolidays() throws Exception {
        BusinessCalendar de = BusinessCalendar.getInstance("de");
        // 1h is used Friday until 17:00; the remaining 2h run from Monday 08:00 to 10:00.
        assertEquals("2024-05-06 10:00", add(de, at(2024, 5, 3, 16, 0), "3h"), "late Friday");
        // 30 minutes on Thursday, then Good Friday, the weekend and Easter Monday are skipped, and
        // 1.5h on Tuesday gives 09:30.
        assertEquals("2024-04-02 09:30", add(de, at(2024, 3, 28, 16, 30), "2h"), "before Easter");
        // A Saturday start first moves to Monday 08:00, then 1h is added.
        assertEquals("2024-05-06 09:00", add(de, at(2024, 5, 4, 10, 0), "1h"), "Saturday start");
        Date friday = at(2024, 5, 3, 16, 0).getTime();
        // The Date overload gives the same result as the Calendar one; addToDate instead gives
        // Friday 19:00 in clock time, which moves to Monday 08:00.
        assertEquals(at(2024, 5, 6, 10, 0).getTime(), de.add(friday, DurationParser.parse("3h")));
        // Duration.addToDate adds plain time, then moves to business time
        assertEquals(at(2024, 5, 6, 8, 0).getTime(), DurationParser.parse("3h").addToDate(friday, de));
    }

    @Test
    void addDaysAndNegativeDurations() throws Exception {
        BusinessCalendar de = BusinessCalendar.getInstance("de");
        assertEquals("2024-05-06 12:00", add(de, at(2024, 5, 3, 10, 0), "1d 2h"));
        // Monday 11:00: 1h to noon, 4h in the afternoon, 4h on Tuesday morning and 1h from 13:00,
        // ending at 14:00.
        assertEquals("2024-05-07 14:00", add(de, at(2024, 5, 6, 11, 0), "10h"), "over lunch and night");
        // From Saturday the start moves to Monday 08:00, and one day then ends at closing time.
        assertEquals("2024-05-06 17:00", add(de, at(2024, 5, 4, 10, 0), "1d"), "from Saturday");
        // Negative durations go back: 1h to Monday 08:00, then 1h back from Friday 17:00 to 16:00.
        assertEquals("2024-05-03 16:00", add(de, at(2024, 5, 6, 9, 0), "-2h"));
        assertEquals("2024-05-03 09:00", add(de, at(2024, 5, 6, 9, 0), "-1d"));
        // One week from Monday 10:00 lands on the next Monday at the same time.
        assertEquals("2024-05-13 10:00", add(de, at(2024, 5, 6, 10, 0), "1w"));
    }

    @Test
    void jumpToNextBusinessTime() throws Exception {
        BusinessCalendar de = BusinessCalendar.getInstance("de");
        assertEquals("2024-05-06 08:00", str(de.jumpToNextBusinessTime(at(2024, 5, 6, 7, 0))));
        assertEquals("2024-05-06 10:30", str(de.jumpToNextBusinessTime(at(2024, 5, 6, 10, 30))));
        // A time in the lunch gap moves to the start of the afternoon period.
        assertEquals("2024-05-06 13:00", str(de.jumpToNextBusinessTime(at(2024, 5, 6, 12, 30))));
        assertEquals("2024-05-07 08:00", str(de.jumpToNextBusinessTime(at(2024, 5, 6, 18, 30))));
        assertEquals("2024-05-06 08:00", str(de.jumpToNextBusinessTime(at(2024, 5, 4, 10, 0))));
        // Monday evening is past closing, and the three holidays that follow are skipped too.
        assertEquals("2024-12-27 08:00", str(de.jumpToNextBusinessTime(at(2024, 12, 23, 18, 0))));
        BusinessCalendarImpl impl = (BusinessCalendarImpl) de;
        // Going back from a Saturday ends at Friday's closing time.
        assertEquals("2024-05-03 17:00", str(impl.jumpToPrevBusinessTime(at(2024, 5, 4, 10, 0))), "from Saturday");
    }

    @Test
    void configurationChangeRebuildsCalendars() throws Exception {
        BusinessCalendar before = BusinessCalendar.getInstance("de");
        List<String> changes = new CopyOnWriteArrayList<>();
        BusinessCalendar.addConfigurationChangedCallback(changes::add);
        // The directory the test classes are loaded from, where a properties file can be found as
        // a classpath resource.
        Path dir = Path.of(BusinessCalendarTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path file = dir.resolve("obvetec.calendar.properties");
        try {
            // written beside and moved, so the check thread never reads half a file
            Path tmp = Files.writeString(dir.resolve("obvetec.calendar.properties.tmp"), "calendar.de.name=de\n"
                    + "calendar.de.weekday.saturday=10:00-12:00\ncalendar.at.name=at\ncalendar.at.holiday.x=04.05.\n");
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Waits up to 10 seconds for the check thread to notice the new file.
            awaitSize(changes, 1);
            // The callback gets the resource path of the changed file.
            assertEquals(List.of("/obvetec.calendar.properties"), changes);
            // Calendar names are listed in the order the file defines them.
            assertEquals(List.of("de", "at"), BusinessCalendar.getConfiguredCalendarNames());
            BusinessCalendar de = BusinessCalendar.getInstance("de");
            assertNotSame(before, de);
            // The new Saturday hours 10:00-12:00 make Saturday a business day for "de", and "at"
            // gets a holiday.
            assertTrue(de.isBusinessDay(day(2024, 5, 4)));
            assertTrue(BusinessCalendar.getInstance("at").isPublicHoliday(day(2024, 5, 4)));
        } finally {
            Files.deleteIfExists(file);
            // Deleting the file is a second change, which restores the earlier configuration.
            awaitSize(changes, 2);
        }
        assertEquals(2, changes.size());
        assertEquals(List.of("de"), BusinessCalendar.getConfiguredCalendarNames());
        assertFalse(BusinessCalendar.getInstance("de").isBusinessDay(day(2024, 5, 4)));
    }

    /**
     * Polls every 20 ms for up to 10 seconds and returns quietly on timeout, so the assertions
     * after it are the ones that fail.
     */
    static void awaitSize(List<?> list, int size) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; list.size() < size && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }
}
