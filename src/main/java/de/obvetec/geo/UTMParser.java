/*
 * Turns text such as "32U 500000 5500000" into a UTM. The digits before the first letter give the
 * zone number, that letter (upper-cased) gives the band, and the rest must be two numbers
 * separated by a space or tab. Range checks are left to the UTM constructor, so out-of-range
 * values surface as IllegalArgumentException rather than ParseException.
 */
package de.obvetec.geo;

import de.obvetec.util.Pair;
import de.obvetec.util.Strings;

import java.text.ParseException;

public class UTMParser {

	public static UTM parse(String str) throws ParseException {
		if (Strings.isWhite(str))
			throw new ParseException("Got no value to parse.", 0);

		str = str.trim();

		int letterPos = getNextLetterIndex(str, 0);
		if (letterPos < 0)
			throw new ParseException("Found no latitude zone letter in '" + str + "'", 0);
		char latZoneLetter = Character.toUpperCase(str.charAt(letterPos));

		int longZone;
		try {
			longZone = Integer.parseInt(str.substring(0, letterPos).trim());
		} catch (NumberFormatException nfe) {
			throw new ParseException("Invalid value for longitude zone '" + str.substring(0, letterPos) + "'.", 0);
		}

		// Any letter after the band is rejected, including an exponent such as "5e5". A letter
		// directly after the band indicates an MGRS square identifier, which gets its own hint.
		str = str.substring(letterPos + 1).trim();
		letterPos = getNextLetterIndex(str, 0);
		if (letterPos > -1) {
			String msg = "Invalid letter after latitude zone (" + str + ").";
			if (letterPos == 0)
				msg += " MGRS format with square identifier not supported.";
			throw new ParseException(msg, letterPos);
		}

		Pair.Str meters = Strings.splitAtFirst(str, ' ', '\t');
		if (Strings.isWhite(meters.second))
			throw new ParseException("Missing second value in UTM position.", 0);

		double easting;
		try{
			// Commas are accepted as decimal separators, so "500000,5" reads as 500000.5.
			easting = Double.parseDouble(meters.first.trim().replace(',', '.'));
		}catch(NumberFormatException nfe) {
			throw new ParseException("Invalid value for easting value '" + meters.first + "'.", 0);
		}
		double northing;
		try{
			northing = Double.parseDouble(meters.second.trim().replace(',', '.'));
		}catch(NumberFormatException nfe) {
			throw new ParseException("Invalid value for northing value '" + meters.second + "'.", 0);
		}
		return new UTM(longZone, latZoneLetter, easting, northing);
	}

	private static int getNextLetterIndex(String str, int start) {
		int n = str.length();
		for (int i = start; i < n; i++) {
			if (Character.isLetter(str.charAt(i)))
				return i;
		}
		return -1;
	}
}
