/*
 * Tests DurationParser, which parses number-and-unit pairs into a Duration and formats them back
 * in a short and a long form. It also checks the error offsets each malformed input reports
 * through ParseException.
 */
package de.obvetec.calendar;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import org.junit.jupiter.api.Test;

class DurationParserTest {

    @Test
    void parsesAndFormatsBack() throws ParseException {
        Duration duration = DurationParser.parse("1d 2h");
        assertEquals(1, duration.getDays());
        assertEquals(2, duration.getHours());
        assertEquals("1d 2h", DurationParser.format(duration));
        assertEquals("1days 2hours", DurationParser.longFormat(duration));
        // Parsing the short format gives back an equal duration.
        assertEquals(duration, DurationParser.parse(DurationParser.format(duration)));
    }

    @Test
    void unitsSignsAndEmpty() throws ParseException {
        // Units are y M w d h m s S; H is also read as hours but printed as h.
        assertEquals("1y 2M 3w 4d 5h 6m 7s 8S", DurationParser.format(DurationParser.parse("1y2M3w4d5H6m7s8S")));
        // A repeated unit adds up, 1d and 2d giving 3d.
        assertEquals("3d", DurationParser.parse("1d 2d").toString());
        // Spaces around the pairs and a leading + are accepted.
        assertEquals("5d 2h", DurationParser.parse(" +5d+2h ").toString());
        assertEquals(-2, DurationParser.parse("-2d").getDays());
        // "0" parses to an empty duration, and an empty duration formats as "0" in both forms.
        assertTrue(DurationParser.parse("0").isEmpty());
        assertEquals("0", DurationParser.format(new Duration()));
        assertEquals("0", DurationParser.longFormat(new Duration()));
        assertNull(DurationParser.parse(null));
    }

    @Test
    void errorsWithTheirOffsets() {
        // Each offset is the character index the ParseException reports for the input at the same
        // place, e.g. 1 for the space in "1 d".
        String[] inputs = {"1 d", "5", "+", "1-2d", "d", "1x", "++1d"};
        int[] offsets = {1, 0, 0, 3, 0, 1, 1};
        for (int i = 0; i < inputs.length; i++) {
            String input = inputs[i];
            ParseException e = assertThrows(ParseException.class, () -> DurationParser.parse(input), input);
            assertEquals(offsets[i], e.getErrorOffset(), input);
        }
    }
}
