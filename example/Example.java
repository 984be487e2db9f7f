import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import de.obvetec.calendar.BusinessCalendar;
import de.obvetec.calendar.DurationParser;
import de.obvetec.geo.UTMParser;

/**
 * A few calls of the library: business time in the configured calendar "de", a holiday's name
 * and a UTM position.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        BusinessCalendar calendar = BusinessCalendar.getInstance("de");

        // Thursday before Easter 2024, half an hour before closing time
        Calendar start = new GregorianCalendar(2024, Calendar.MARCH, 28, 16, 30);
        System.out.printf("%tF %<tR + 2h business time = ", start);
        System.out.printf("%tF %<tR%n", calendar.add(start, DurationParser.parse("2h")));

        Calendar goodFriday = new GregorianCalendar(2024, Calendar.MARCH, 29);
        System.out.println("2024-03-29: " + String.join(", ", calendar.getHolidayNames(goodFriday, Locale.ENGLISH)));

        System.out.println("UTM: " + UTMParser.parse("32U 500000 5700000"));
    }
}
