/*
 * Checks how a Holiday configuration string decides whether one calendar day falls in it. The
 * cases cover fixed dates, date ranges, year limits in parentheses, Easter and Advent rules with
 * day or week offsets, and malformed strings. Every check goes through the helper on, which builds
 * a new Holiday from the string and asks isInTime about a single GregorianCalendar day, so each
 * configuration is parsed afresh for each assertion.
 */
package de.obvetec.calendar;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;

class HolidayTest {

    /**
     * Months are given from 1 and shifted down by one, because GregorianCalendar counts January as
     * 0. The Holiday constructor can throw ParseException, so every caller declares it.
     */
    static boolean on(String config, int y, int m, int d) throws ParseException {
        return new Holiday("key", null, config).isInTime(new GregorianCalendar(y, m - 1, d));
    }

    @Test
    void fixedDaysAndRanges() throws ParseException {
        assertTrue(on("01.05.", 2030, 5, 1));
        assertFalse(on("01.05.", 2030, 5, 2));
        assertTrue(on("01.01.2024", 2024, 1, 1));
        assertFalse(on("01.01.2024", 2025, 1, 1));
        // Both ends of a range are inclusive: 24 and 26 December match, while 23 and 27 December
        // do not.
        assertTrue(on("24.12.-26.12.", 2030, 12, 24) && on("24.12.-26.12.", 2030, 12, 26));
        assertFalse(on("24.12.-26.12.", 2030, 12, 27) || on("24.12.-26.12.", 2030, 12, 23));
        // the end takes the start's year
        assertTrue(on("24.12.2020-26.12", 2020, 12, 26));
        assertFalse(on("24.12.2020-26.12", 2021, 12, 25));
        // A range may cross the year end when both of its ends carry a year.
        assertTrue(on("20.12.2020-05.01.2021", 2021, 1, 3));
    }

    @Test
    void yearRanges() throws ParseException {
        assertFalse(on("01.05.(2000-)", 1999, 5, 1));
        assertTrue(on("01.05.(2000-)", 2000, 5, 1));
        assertTrue(on("01.05.(-2000)", 2000, 5, 1));
        assertFalse(on("01.05.(-2000)", 2001, 5, 1));
        assertTrue(on("01.05.(1990-1995)", 1995, 5, 1));
        assertFalse(on("01.05.(1990-1995)", 1996, 5, 1) || on("01.05.(1990-1995)", 1989, 5, 1));
    }

    @Test
    void easterAndAdventRules() throws ParseException {
        // Each row holds a year with the month and day that the $easter_day rule must match, and
        // the day after must not match.
        int[][] easter = {{1500, 4, 19}, {1818, 3, 22}, {2000, 4, 23}, {2008, 3, 23}, {2011, 4, 24}, {2038, 4, 25}};
        for (int[] e : easter) {
            assertTrue(on("$easter_day", e[0], e[1], e[2]), e[0] + "");
            assertFalse(on("$easter_day", e[0], e[1], e[2] + 1), e[0] + "");
        }
        // Offsets count from the base day: Easter 2025 is 20 April, so -2d gives 18 April, and
        // +49d runs 10 days to 30 April, 31 more to 31 May, then 8 to 8 June.
        assertTrue(on("$easter_day-2d", 2025, 4, 18));
        assertTrue(on("$easter_day+49d", 2025, 6, 8));
        assertTrue(on("$advent", 2024, 12, 1));
        assertTrue(on("$advent", 2022, 11, 27));
        // A w offset counts weeks: $advent in 2024 is 1 December, and three weeks later is 22
        // December.
        assertTrue(on("$advent+3w", 2024, 12, 22));
        // The year limit in parentheses follows the offset: the rule matches up to 1994 and stops
        // matching from 1995.
        assertTrue(on("$advent-11d(-1994)", 1994, 11, 16));
        assertFalse(on("$advent-11d(-1994)", 1995, 11, 22));
    }

    @Test
    void badConfigurationsRaiseParseException() {
        // Each string must be refused: a yearless range ending before its start, a range with
        // three parts, an incomplete date, an empty string, an offset without a number, and an
        // offset with spaces.
        for (String config : new String[] {"30.12.-02.01.", "01.01.-02.01.-03.01.", "01", "", "$advent+", "$easter_day 1 d"}) {
            assertThrows(ParseException.class, () -> new Holiday("key", null, config), config);
        }
    }
}
