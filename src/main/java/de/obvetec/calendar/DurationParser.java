/*
 * Converts between Duration and a compact text of number-unit pairs such as 1y 2M 3d 4h, where
 * each unit letter selects one Duration unit. parse scans the text one character at a time,
 * collecting digits and minus signs until a unit letter ends the number, then adds that number to
 * the unit. format writes the non-zero units largest first, with short or full unit names.
 */
package de.obvetec.calendar;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class DurationParser {

    /**
     * Unit letters are case-sensitive: M is months and m minutes, S milliseconds and s seconds;
     * hours accept H or h.
     */
    public static final char YEARS = 'y';
    public static final char MONTHS = 'M';
    public static final char WEEKS = 'w';
    public static final char DAYS = 'd';
    public static final char HOURS = 'H';
    private static final char HOURS_LOWER_CASE = 'h';
    public static final char MINUTES = 'm';
    public static final char SECONDS = 's';
    public static final char MILLISECONDS = 'S';


    /**
     * Hours are written as lower-case h, which parse also reads.
     */
    private static final Map<Integer, String> SHORT_NAMES = new HashMap<Integer, String>();

    static {
        SHORT_NAMES.put(Duration.YEARS, String.valueOf(YEARS));
        SHORT_NAMES.put(Duration.MONTHS, String.valueOf(MONTHS));
        SHORT_NAMES.put(Duration.WEEKS, String.valueOf(WEEKS));
        SHORT_NAMES.put(Duration.DAYS, String.valueOf(DAYS));
        SHORT_NAMES.put(Duration.HOURS, String.valueOf(HOURS_LOWER_CASE));
        SHORT_NAMES.put(Duration.MINUTES, String.valueOf(MINUTES));
        SHORT_NAMES.put(Duration.SECONDS, String.valueOf(SECONDS));
        SHORT_NAMES.put(Duration.MILLISECONDS, String.valueOf(MILLISECONDS));
    }

    /**
     * Full names follow the number with no space, giving text such as 2days 3hours, which parse
     * rejects at the first letter after the unit letter.
     */
    private static final Map<Integer, String> FULL_NAMES = new HashMap<Integer, String>();

    static {
        FULL_NAMES.put(Duration.YEARS, "years");
        FULL_NAMES.put(Duration.MONTHS, "months");
        FULL_NAMES.put(Duration.WEEKS, "weeks");
        FULL_NAMES.put(Duration.DAYS, "days");
        FULL_NAMES.put(Duration.HOURS, "hours");
        FULL_NAMES.put(Duration.MINUTES, "minutes");
        FULL_NAMES.put(Duration.SECONDS, "seconds");
        FULL_NAMES.put(Duration.MILLISECONDS, "milliseconds");
    }

    /**
     * parse the given String-representation of a Duration.
     * A single '0' denotes an empty duration.
     * example: 1y2M3d4H5m6s7S == 1y 2M 3d 4H 5m 6s 7S
     *
     * @param value the String to parse, or Object to stringify and parse
     * @return a value Duration, if the String could be parsed, null if the argument was null
     * @throws ParseException on invalid input strings
     */
    public static Duration parse(Object value) throws ParseException {
        if (value == null) {
            return null;
        }
        // An empty or blank string runs the loop zero times and yields an empty Duration, the same
        // as "0".
        String durationStr = value.toString().trim();
        boolean leadingPlus = false;
        Duration amounts = new Duration();
        if ("0".equals(durationStr)) {
            return amounts;
        }
        StringBuilder currentValue = new StringBuilder();
        for (int i = 0; i < durationStr.length(); i++) {
            char c = durationStr.charAt(i);
            int field;
            switch (c) {
                case YEARS:
                    field = Duration.YEARS;
                    break;
                case MONTHS:
                    field = Duration.MONTHS;
                    break;
                case WEEKS:
                    field = Duration.WEEKS;
                    break;
                case DAYS:
                    field = Duration.DAYS;
                    break;
                case HOURS:
                case HOURS_LOWER_CASE:
                    field = Duration.HOURS;
                    break;
                case MINUTES:
                    field = Duration.MINUTES;
                    break;
                case SECONDS:
                    field = Duration.SECONDS;
                    break;
                case MILLISECONDS:
                    field = Duration.MILLISECONDS;
                    break;
                default:
                    field = -1;
                    // A minus sign is kept wherever it appears in the number text, so a misplaced
                    // one, as in 1-2d, only fails at parseInt. Blanks and one plus sign are
                    // skipped only before a number starts. A blank inside a number, a second plus
                    // or any other character throws at its position.
                    if (Character.isDigit(c) || c == '-') {
                        currentValue.append(c);
                    } else if (Character.isWhitespace(c) && currentValue.length() == 0 && !leadingPlus) {
                        // ignore leading blanks
                    } else if (c == '+' && currentValue.length() == 0 && !leadingPlus) {
                        // ignore leading plus signs
                        leadingPlus = true;
                    } else {
                        throw new ParseException(durationStr, i);
                    }
                    break;
            }
            // A unit letter with no number before it, such as a lone d, makes parseInt fail on an
            // empty string. Because amounts are added, repeated units sum: 1d 2d gives 3 days.
            if (field != -1) {
                try {
                    int amount = Integer.parseInt(currentValue.toString());
                    amounts.add(field, amount);
                    currentValue.setLength(0);
                    leadingPlus = false;
                } catch (NumberFormatException nfe) {
                    throw new ParseException(durationStr, i);
                }
            }
        }
        // Digits without a following unit are rejected, and so is a plus sign with nothing after
        // it.
        if (currentValue.length() > 0) {
            throw new ParseException("missing unit at end of '" + durationStr + "'", durationStr.length() - 1);
        }
        if (leadingPlus) {
            throw new ParseException(durationStr, durationStr.length() - 1);
        }
        return amounts;
    }

    /**
     * format the duration using the short unit names. Only differences
     * from zero are included.
     *
     * @param amounts the duration to format
     * @return the values 1y 1M 1w 1d 1h 1m 1s 1S, if all were 1, 0 if all were zero
     */
    public static String format(Duration amounts) {
        return format(amounts, SHORT_NAMES);
    }

    public static String longFormat(Duration amounts) {
        return format(amounts, FULL_NAMES);
    }

    /**
     * Visits units in DURATION_UNITS order and skips zeros, so 1 day 2 hours becomes 1d 2h; the
     * short form parses back to an equal Duration.
     */
    private static String format(Duration amounts, Map<Integer, String> unitStrings) {
        if (amounts.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (int unit : Duration.DURATION_UNITS) {
            int value = amounts.get(unit);
            if (value != 0) {
                sb.append(value).append(unitStrings.get(unit)).append(' ');
            }
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1); // remove trailing ' ' 
        }
        return sb.toString();
    }
}
