/*
 * Tests DateFormatter's static helpers, which format and parse dates by pattern or by DateFormat
 * style, in the default or a given locale and in GMT. Parsing is strict, so impossible dates and
 * times are refused with ParseException. parseDateFormats and parseTimeFormats try several styles
 * up to a given maximum and succeed as soon as one style reads the text.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DateFormatterTest {

    private static final Locale US = Locale.US;

    @Test
    void formatsAndParsesByPattern() throws ParseException {
        Date d = DateFormatter.parse("yyyy-MM-dd HH:mm", "2024-02-29 13:45");
        // Parsing and formatting by pattern both use the default time zone, so the round trip does
        // not depend on that zone.
        assertEquals("29.02.2024 13:45", DateFormatter.format("dd.MM.yyyy HH:mm", d));
        // 2024-02-29 13:45 in GMT is 1709214300000 ms after the epoch: 1709164800000 for midnight
        // plus 49500 s. A null locale is accepted here.
        assertEquals(1709214300000L, DateFormatter.parseGMT("yyyy-MM-dd HH:mm", null, "2024-02-29 13:45").getTime());
        assertEquals("1970-01-01 00:00 GMT", DateFormatter.formatGMT("yyyy-MM-dd HH:mm z", US, new Date(0)));
    }

    @Test
    void parsingIsStrict() {
        // 2023 is not a leap year, month 13 and day 32 do not exist, and 1x is not a number, so
        // every one of these must fail.
        for (String bad : new String[] {"2023-02-29", "2024-13-01", "2024-01-32", "2024-1x-01"})
            assertThrows(ParseException.class, () -> DateFormatter.parse("yyyy-MM-dd", US, bad), bad);
        assertThrows(ParseException.class, () -> DateFormatter.parseDate(DateFormat.SHORT, Locale.GERMANY, "31.02.24"));
        // The hour must lie between 0 and 23, so 24:10 is refused.
        assertThrows(ParseException.class, () -> DateFormatter.parseTime(DateFormat.SHORT, Locale.GERMANY, "24:10"));
    }

    @Test
    void parseDateFormatsTriesShortUpToTheMaximumStyle() throws ParseException {
        Date day = DateFormatter.parse("yyyy-MM-dd", "2024-02-29");
        String medium = DateFormatter.formatDate(DateFormat.MEDIUM, US, day);
        String full = DateFormatter.formatDate(DateFormat.FULL, US, day);
        assertEquals(day, DateFormatter.parseDateFormats(DateFormat.MEDIUM, US, medium));
        // With FULL as the maximum, a MEDIUM text is still read, because the styles from SHORT
        // upwards are tried. With SHORT as the maximum the same text fails, and with LONG as the
        // maximum a FULL text fails.
        assertEquals(day, DateFormatter.parseDateFormats(DateFormat.FULL, US, medium));
        assertEquals(day, DateFormatter.parseDateFormats(DateFormat.FULL, US, full));
        assertThrows(ParseException.class, () -> DateFormatter.parseDateFormats(DateFormat.SHORT, US, medium));
        assertThrows(ParseException.class, () -> DateFormatter.parseDateFormats(DateFormat.LONG, US, full));
    }

    @Test
    void parseTimeFormatsTriesTheMaximumStyleDownToShort() throws ParseException {
        Date t = DateFormatter.parse("HH:mm:ss", "13:45:10");
        String shortText = DateFormatter.formatTime(DateFormat.SHORT, US, t);
        String medium = DateFormatter.formatTime(DateFormat.MEDIUM, US, t);
        // A SHORT time text has no seconds, so the parsed time comes out as 13:45:00.
        assertEquals("13:45:00", DateFormatter.format("HH:mm:ss", DateFormatter.parseTimeFormats(DateFormat.FULL, US, shortText)));
        assertEquals(t, DateFormatter.parseTimeFormats(DateFormat.MEDIUM, US, medium));
        // With SHORT as the maximum, only the short style is tried, so the medium text with its
        // seconds fails.
        assertThrows(ParseException.class, () -> DateFormatter.parseTimeFormats(DateFormat.SHORT, US, medium));
    }

    @Test
    void dateTimeStyles() throws ParseException {
        Date d = DateFormatter.parse("yyyy-MM-dd HH:mm", "2024-02-29 13:45");
        // The text in date-time style is the date part followed by the time part.
        String text = DateFormatter.format(DateFormat.SHORT, US, d);
        assertTrue(text.startsWith(DateFormatter.formatDate(DateFormat.SHORT, US, d)), text);
        assertTrue(text.endsWith(DateFormatter.formatTime(DateFormat.SHORT, US, d)), text);
        assertEquals(d, DateFormatter.parse(DateFormat.SHORT, US, text));
        // Text from format without a style reads back to the same instant when parsed with MEDIUM.
        assertEquals(d, DateFormatter.parse(DateFormat.MEDIUM, US, DateFormatter.format(US, d)));
    }
}
