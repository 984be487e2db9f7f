/*
 * Tests UTMParser.parse, which turns text such as "32U 500000 5700000" into a UTM value, and tests
 * the UTM class itself: its zone, easting and northing getters, rounding in toString, range checks
 * and latitude band letters. Format errors come out as ParseException with a message that names
 * the failing part. Values outside the UTM ranges raise IllegalArgumentException instead.
 */
package de.obvetec.geo;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class UTMParserTest {

    @Test
    void parsesAPosition() throws ParseException {
        UTM utm = UTMParser.parse("32U 500000 5700000");
        assertEquals(32, utm.getLongitudeZone());
        assertEquals('U', utm.getLatitudeZone());
        assertEquals(500000, utm.getEasting());
        assertEquals(5700000, utm.getNorthing());
        assertEquals("32U 500000 5700000", utm.toString());
    }

    @Test
    void lowerCaseLetterDecimalCommaAndSpacing() throws ParseException {
        // Surrounding blanks are trimmed, the zone letter is upper-cased, a decimal comma is read
        // like a point, and a tab counts as a separator.
        UTM utm = UTMParser.parse("  32u 500000,5\t5700000.4 ");
        assertEquals('U', utm.getLatitudeZone());
        assertEquals(500000.5, utm.getEasting());
        assertEquals(5700000.4, utm.getNorthing());
        // toString rounds to whole metres: an easting of 500000.5 becomes 500001, and a northing
        // of 5700000.4 becomes 5700000.
        assertEquals("32U 500001 5700000", utm.toString());
        // A space between the zone number and the letter is allowed.
        assertEquals("7C 100000 0", UTMParser.parse("7 C 100000 0").toString());
    }

    @Test
    void parseErrors() {
        assertParseError(" ", "no value");
        assertParseError("500000 5700000", "no latitude zone letter");
        assertParseError("3.2U 500000 5700000", "longitude zone '3.2'");
        assertParseError("32UMV 12345 67890", "MGRS");
        // A letter inside the easting is reported as invalid, without the MGRS hint that a second
        // letter after the zone produces.
        assertFalse(assertParseError("32U 5000m 5700000", "Invalid letter").contains("MGRS"));
        assertParseError("32U 500000", "Missing second value");
        assertParseError("32U 5.0.0 5700000", "easting value '5.0.0'");
        assertParseError("32U 500000 57-0", "northing value '57-0'");
    }

    /**
     * Returns the message so that callers can also check that some text is absent from it.
     */
    private static String assertParseError(String text, String part) {
        String msg = assertThrows(ParseException.class, () -> UTMParser.parse(text), text).getMessage();
        assertTrue(msg.contains(part), msg);
        return msg;
    }

    @Test
    void rangeChecks() throws ParseException {
        // These are the lowest accepted values (zone 1, band C, easting 100000, northing 0); the
        // parse below shows the highest (60, X, 899999, 10000000).
        assertEquals("1C 100000 0", new UTM(1, 'C', 100000, 0).toString());
        assertEquals("60X 899999 10000000", UTMParser.parse("60X 899999 10000000").toString());
        for (String bad : new String[] {"0U 500000 0", "61U 500000 0", "32B 500000 0", "32Y 500000 0",
                "32I 500000 0", "32O 500000 0", "32U 99999.9 0", "32U 899999.1 0", "32U 500000 -0.5",
                "32U 500000 10000000.5"})
            assertThrows(IllegalArgumentException.class, () -> UTMParser.parse(bad), bad);
    }

    @Test
    void latitudeZoneLetters() {
        StringBuilder bands = new StringBuilder();
        for (int lat = -80; lat <= 72; lat += 8)
            bands.append(UTM.getUTMLatitudeZoneLetter(lat + 4));
        assertEquals("CDEFGHJKLMNPQRSTUVWX", bands.toString());
        StringBuilder edges = new StringBuilder();
        // Pairs of latitudes around each band edge show that a value exactly on an edge belongs to
        // the band above it. Latitudes below -80 or above 84 give Z, while 84 itself still gives
        // X.
        for (double lat : new double[] {-80.1, -80, -72.1, -72, -8.1, -8, -0.1, 0, 7.9, 8, 71.9, 72, 84, 84.1})
            edges.append(UTM.getUTMLatitudeZoneLetter(lat));
        assertEquals("ZCCDLMMNNPWXXZ", edges.toString());
    }
}
