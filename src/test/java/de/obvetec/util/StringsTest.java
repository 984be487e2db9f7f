/*
 * Tests string helpers for splitting on characters or strings, with escape characters, quotes and
 * quoted fields that span lines, and for joining, CSV output, escaping, prefix and suffix
 * handling, index search and string building. Assertions compare the returned lists, arrays or
 * strings directly; the lines helper stands in for a line source in the multi-line quoted splits.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.Test;

class StringsTest {

    /**
     * Returns the given lines in order and then null, the end of input for splitQuoted.
     */
    private static Strings.LineReader lines(String... lines) {
        Iterator<String> it = List.of(lines).iterator();
        return () -> it.hasNext() ? it.next() : null;
    }

    @Test
    void splitJoinAndReplace() throws ParseException {
        // Empty fields between separators are kept.
        assertEquals(List.of("a", "", "b"), Strings.split("a,,b", ','));
        assertEquals(List.of("a,b", "c"), Strings.splitQuoted("\"a,b\",c", ',', '"'));
        assertEquals("a;b", Strings.toString(';', Strings.splitToArray("a,b", ',')));
        assertEquals("x-y", Strings.replace("x_y", "_", "-"));
    }

    @Test
    void splitVariants() {
        // A trailing separator gives a trailing empty field, but empty input gives no fields at
        // all.
        assertEquals(List.of("a", "b", ""), Strings.split("a,b,", ','));
        assertEquals(List.of(), Strings.split("", ','));
        // The parser variant handles " 1" as 1 and throws on the empty middle field; null input
        // gives an empty list.
        assertEquals(List.of(1, 2, 3), Strings.split(" 1, 2,3", ',', Strings.INTEGER_PARSER));
        assertEquals(List.of(), Strings.split(null, ',', Strings.TRIM_PARSER));
        assertThrows(NumberFormatException.class, () -> Strings.split("1,,2", ',', Strings.INTEGER_PARSER));
        assertEquals(List.of("a;b", "c"), Strings.split("a;b,c", ",", ";"));
        assertEquals(List.of("a", "b", "c"), Strings.split("a::b--c", "::", "--"));
        // Whole fields are compared, so "b" is not found in "a,bc,d".
        assertTrue(Strings.splitContains("a,bc,d", ',', "d"));
        assertFalse(Strings.splitContains("a,bc,d", ',', "b"));
        // Backslash-comma keeps the comma in the field, a doubled backslash gives one backslash
        // and still splits, and a lone trailing backslash is dropped.
        assertEquals(List.of("a,b", "c\\", "d"), Strings.split("a\\,b,c\\\\,d\\", ',', '\\'));
        assertEquals(List.of("", ""), Strings.split(",", ',', '\\'));
    }

    @Test
    void quotedSplitRulesAndErrors() throws ParseException {
        // A doubled quote inside a quoted field gives one quote, while a quote inside an unquoted
        // field stays as it is; an unclosed quote or text after a closing quote throws
        // ParseException.
        assertEquals(List.of("x\"y", "", "plain\"q"), Strings.splitQuoted("\"x\"\"y\",,plain\"q", ',', '"'));
        assertThrows(ParseException.class, () -> Strings.splitQuoted("\"a,b", ',', '"'));
        assertThrows(ParseException.class, () -> Strings.splitQuoted("\"ab\"c", ',', '"'));
    }

    @Test
    void quotedSplitContinuesAcrossLines() throws ParseException {
        // While a quote is open, lines are pulled from the reader and joined with "\n", the empty
        // line included; reading stops once the quote closes, so "unread" is never taken.
        assertEquals(List.of("1", "start,mid\nstill, open\n\nend", "z"),
                Strings.splitQuoted("1,\"start,mid", ',', '"', lines("still, open", "", "end\",z", "unread")));
        Strings.LineReader unread = lines("unread");
        // No quote stays open here, so the reader is left untouched.
        assertEquals(List.of("a", "b"), Strings.splitQuoted("a,\"b\"", ',', '"', unread));
        assertEquals("unread", unread.nextLine());
        // The reader runs out with the quote still open, which throws ParseException.
        assertThrows(ParseException.class, () -> Strings.splitQuoted("\"open", ',', '"', lines("more")));
    }

    @Test
    void splitAtAndPartsByIndex() {
        assertArrayEquals(new String[] {"k", "v=w"}, Strings.splitAtFirst("k=v=w", '='));
        // Without the separator, splitAtFirst puts the whole string first and null second;
        // splitAtLast puts null first.
        assertArrayEquals(new String[] {"kv", null}, Strings.splitAtFirst("kv", '='));
        // With two separators, the split happens at whichever comes first, here ':' in "a:b=c".
        assertEquals("b=c", Strings.splitAtFirst("a:b=c", '=', ':').second);
        assertNull(Strings.splitAtFirst("abc", '=', ':').second);
        assertArrayEquals(new String[] {"a.b", "c"}, Strings.splitAtLast("a.b.c", '.'));
        assertArrayEquals(new String[] {null, "abc"}, Strings.splitAtLast("abc", '.'));
        String[] expected = {"a", "", "c", null};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], Strings.splitAndGetPart("a,,c", ',', i));
            // A negative index counts from the end: -3, -2, -1 give the same parts as 0, 1, 2, and
            // both 3 and -4 are out of range and give null.
            assertEquals(expected[i], Strings.splitAndGetPart("a,,c", ',', i < 3 ? i - 3 : -4));
        }
        assertEquals("", Strings.splitAndGetPart("a,b,", ',', -1));
        assertEquals("", Strings.splitAndGetPart("a,b,", ',', 2));
        // Empty input has no part 0, matching split's empty list.
        assertNull(Strings.splitAndGetPart("", ',', 0));
    }

    @Test
    void replaceJoinCsvAndEscape() {
        // Matches are replaced left to right without overlap, so "aaa" becomes "b" plus the
        // leftover "a"; a null replacement deletes, and an empty search string is rejected.
        assertEquals("ba", Strings.replace("aaa", "aa", "b"));
        assertEquals("abc", Strings.replace("a-b-c", "-", null));
        assertThrows(IllegalArgumentException.class, () -> Strings.replace("abc", "", "x"));
        // A null value joins as empty, and a null separator joins with nothing between values.
        assertEquals(";b", Strings.toString(';', null, "b"));
        assertEquals("ab", Strings.toString((String) null, "a", "b"));
        assertEquals("x+y", Strings.toString("+", List.of("x", "y")));
        assertEquals("", Strings.toString("+", List.of()));
        // Each value is quoted with inner quotes doubled, the empty value too, and the newline in
        // the second value comes out as "\r"; no values give "".
        assertEquals("\"a\"\"b\";\"l1\rl2\";\"\"", Strings.toCSVString(';', '"', true, "a\"b", "l1\nl2", ""));
        assertEquals("", Strings.toCSVString(';', '"', false));
        assertEquals("a\\'b\\\\c", Strings.escape("a'b\\c", '\\', '\\', '\''));
        assertEquals("a\\\\'b\\\\c", Strings.escape("a'b\\c", '\\', '\'', '\\'));
    }

    @Test
    void prefixSuffixAndIndexHelpers() {
        // The prefix is added only when missing; a null prefix or an absent suffix leaves the
        // string unchanged.
        assertEquals("/x", Strings.assurePrefix("/", "x"));
        assertEquals("/x", Strings.assurePrefix("/", "/x"));
        assertEquals("(x)", Strings.assurePrefixAndSuffix("(", "x", ")"));
        assertEquals("b", Strings.removePrefixAndSuffix("<", "<b>", ">"));
        assertEquals("abc", Strings.removePrefix(null, "abc"));
        assertEquals("abc", Strings.removeSuffix("abc", "x"));
        // Returns the smallest index from the start position of any listed character, or -1; the
        // string form does the same, so starting at 4 skips "--" at 2 and finds "::" at 6.
        assertEquals(3, Strings.nextIndexOf("abc;d,e", 0, ',', ';'));
        assertEquals(1, Strings.nextIndexOf("abc;d,e", 0, ',', ';', 'b'));
        assertEquals(-1, Strings.nextIndexOf("abc", 1, ',', ';', 'x'));
        assertEquals(2, Strings.nextIndexOf("ab--cd::e", 0, "::", "--"));
        assertEquals(6, Strings.nextIndexOf("ab--cd::e", 4, "::", "--", "zz"));
    }

    @Test
    void newStringsBomAndRepetition() throws Exception {
        byte[] umlaut = {(byte) 0xC3, (byte) 0xA4};
        // With a leading UTF-8 byte order mark the bytes decode to one character despite the
        // ISO-8859-1 argument; without the mark the same two bytes give two characters.
        assertEquals("\u00e4", Strings.newString(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, umlaut[0], umlaut[1]}, "ISO-8859-1"));
        assertEquals("\u00c3\u00a4", Strings.newString(umlaut, "ISO-8859-1"));
        assertEquals("ababab", Strings.newString("ab", 3));
        assertEquals("", Strings.newString("ab", 0));
        assertEquals("cccc", Strings.newString('c', 4));
        // Compared with String.repeat for sizes from 0 to 1000.
        for (int n : new int[] {0, 3, 17, 1000}) assertEquals("x".repeat(n), Strings.newLargeString('x', n));
    }
}
