/*
 * Static string helpers: null-tolerant tests and comparisons, splitting on characters, strings,
 * escapes or quotes, joining and CSV output, prefix and suffix adjustment, searching for the
 * nearest of several characters, and building repeated strings. Quoted splitting first cuts the
 * input at every delimiter. It then rejoins pieces while their running quote count is odd. When a
 * LineReader is given, ContinuousSplitList supplies pieces from further lines. The loop and that
 * iterator share state through setQuotesOpen and wasNewLine: after each piece, the loop reports
 * whether a quoted field is still open, and the iterator reports whether the piece began a new
 * line.
 */
package de.obvetec.util;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Strings {

  /**
   * Read once at class initialisation; it is null if the file.encoding property is not set.
   */
  public static final String ENCODING_SYSTEM_DEFAULT = System.getProperty("file.encoding");
  public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
  public static final String ENCODING_UTF_8 = "UTF-8";
  public static final String ENCODING_UTF_16 = "UTF-16";
  public static final String ENCODING_US_ASCII = "US-ASCII";

  //==========================================================

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isWhite(String str) {
    // trim drops every leading and trailing char up to U+0020, so null, "" and strings of only
    // spaces, tabs or line breaks all count as white.
    return isEmpty(str) || str.trim().length() == 0;
  }

  public static String nullIfEmpty(String str) {
    return isEmpty(str) ? null : str;
  }

  public static String emptyIfNull(String str) {
    return str == null ? "" : str;
  }

  public static String nullIfWhite(String str) {
    return isWhite(str) ? null : str;
  }

  public static String emptyIfWhite(String str) {
    return isWhite(str) ? "" : str;
  }

  public static String toLowerCase(String str) {
    return str != null ? str.toLowerCase() : null;
  }

  public static String toUpperCase(String str) {
    return str != null ? str.toUpperCase() : null;
  }

  public static boolean startsWith(String str, String startsWith) {
    // A null str gives false, but a null prefix with a non-null str reaches String.startsWith and
    // throws NullPointerException.
    return str != null && str.startsWith(startsWith);
  }

  public static boolean endsWith(String str, String endsWith) {
    return str != null && str.endsWith(endsWith);
  }

  public static boolean equals(String string1, String string2) {
    // Two nulls are equal; a null and a non-null are not.
    return string1 == null ? string2 == null : string1.equals(string2);
  }

  /**
   * A null string matches only a null entry, a non-null one matches through equals, and an empty
   * argument list gives false.
   */
  public static boolean equalsAnyOf(String string, String ... strings) {
    if (string == null) {
      for (String str : strings) {
        if (str == null) {
          return true;
        }
      }
    }
    else {
      for (String str : strings) {
        if (string.equals(str)) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean equalsIgnoreEmpty(String string1, String string2) {
    // Null and "" count as the same value here, so ("", null) gives true, while two non-empty
    // strings must match exactly.
    return isEmpty(string1) ? isEmpty(string2) : string1.equals(string2);
  }

  public static int compare(String str1, String str2) {
    // Null sorts before every non-null value and two nulls compare as 0, e.g. compare(null, "a")
    // is -1 and compare("a", null) is 1.
    return str1 == null ? str2 == null ? 0 : -1 : str2 == null ? 1 : str1.compareTo(str2);
  }

  public static int compare(String str1, String str2, Collator collator) {
    // Same null ordering as the method above; only two non-null values are handed to the
    // collator's locale rules.
    return str1 == null ? str2 == null ? 0 : -1 : str2 == null ? 1 : collator.compare(str1, str2);
  }

  //==========================================================

  public static <T> List<T> split(String str, char delim, StringParser<T> parser) {
    // Null input gives an empty list. Every piece, including empty ones between adjacent
    // delimiters, goes through the parser, so "1,,2" with INTEGER_PARSER fails with
    // NumberFormatException on "".
    List<T> result = new ArrayList<T>();
    if (str == null)
      return result;
    int lastIndex = 0;
    while (true) {
      int i = str.indexOf(delim, lastIndex);
      if (i > -1) {
        String strValue = str.substring(lastIndex, i);
        result.add(parser.parseString(strValue));
        lastIndex = i + 1;
      }
      else break;
    }
    // For non-empty input the text after the last delimiter is always added, so "a," yields "a"
    // and "" and "," yields "" and "". Empty input yields an empty list.
    if (str.length() > 0) {
      String strValue = str.substring(lastIndex);
      result.add(parser.parseString(strValue));
    }
    return result;
  }

  /**
   * Null or "" gives an empty list; otherwise the result has one more element than there are
   * delimiters, e.g. "a,,b" gives "a", "" and "b".
   */
  public static List<String> split(String str, char delim) {
    List<String> result = new ArrayList<String>();
    if (isEmpty(str))
      return result;
    int lastIndex = 0;
    while (true) {
      int i = str.indexOf(delim, lastIndex);
      if (i > -1) {
        result.add(str.substring(lastIndex, i));
        lastIndex = i + 1;
      }
      else break;
    }
    result.add(str.substring(lastIndex));
    return result;
  }
  
  /**
   * A delimiter is chosen by argument order, not by position: split("a;b,c", ",", ";") finds ","
   * at 3 first and yields "a;b" and "c", because after index 4 neither delimiter occurs again.
   */
  public static List<String> split(String str, String ... delims) {
    List<String> result = new ArrayList<String>();
    if (isEmpty(str))
      return result;
    int lastIndex = 0;
    while (true) {
      DelimPosition nextPosition = indexOfNextDelimiter(str, lastIndex, delims);
      if (nextPosition == null) break;
      int i = nextPosition.getIndex();
      result.add(str.substring(lastIndex, i));
      // Skip the whole matched delimiter so multi-character delimiters never leak into the next
      // piece.
      lastIndex = i + nextPosition.getDelimiter().length();
    }
    result.add(str.substring(lastIndex));
    return result;
  }

  /**
   * Returns the first delimiter in argument order that occurs at or after lastIndex, with its
   * position, or null if none occurs.
   */
  private static DelimPosition indexOfNextDelimiter(String str, int lastIndex, String ... delims) {
    for (String delim : delims) {
      int nextIndex = str.indexOf(delim, lastIndex);
      // indexOf from lastIndex returns either -1 or a value of at least lastIndex, so this test
      // means "found".
      if (nextIndex >= lastIndex) {
        return new DelimPosition(nextIndex, delim);
      }
    }
    return null;
  }

  public static String[] splitToArray(String str, char delim) {
    List<String> stringList = split(str, delim);
    return stringList.toArray(new String[stringList.size()]);
  }

  public static String[] splitToArray(String str, String ... delims) {
    List<String> stringList = split(str, delims);
    return stringList.toArray(new String[stringList.size()]);
  }

  /**
   * Checks the pieces one by one without building a list and stops at the first equal piece; null
   * or "" input gives false even when contains is "".
   */
  public static boolean splitContains(String str, char delim, String contains) {
    if (isEmpty(str))
      return false;
    int lastIndex = 0;
    while (true) {
      int i = str.indexOf(delim, lastIndex);
      if (i > -1) {
        String item = str.substring(lastIndex, i);
        if (item.equals(contains))
          return true;
        lastIndex = i + 1;
      }
      else break;
    }
    // The tail after the last delimiter is compared last; a null contains never matches because
    // equals(null) is false.
    return str.substring(lastIndex).equals(contains);
  }

  //==========================================================

  public static List<String> split(String str, char delim, char escapeChar) {
    // The escape char makes the next char literal and is itself dropped: "a\,b,c" with ',' and '\'
    // gives "a,b" and "c". A lone escape at the end is dropped, and null input gives an empty
    // list.
    List<String> result = new ArrayList<String>();
    if (str == null)
      return result;
    char[] chars = str.toCharArray();
    boolean escaped = false;
    StringBuilder sb = new StringBuilder();
    for (int i = 0, n = chars.length; i < n; i++) {
      char c = str.charAt(i);
      if (escaped) {
        sb.append(c);
        escaped = false;
      }
      else if (c == escapeChar)
        escaped = true;
      else if (c == delim) {
        result.add(sb.toString());
        sb.setLength(0);
        escaped = false;
      }
      else {
        sb.append(c);
        escaped = false;
      }
    }
    // Non-empty input always adds its last piece, so "a," yields "a" and "".
    if (str.length() > 0) {
      result.add(sb.toString());
    }
    return result;
  }

  //==========================================================

  public static List<String> splitQuoted(String str, char delim, char quoteChar) throws ParseException {
    return splitQuoted(str, delim, quoteChar, null);
  }
  
  /**
   * For example, with ',' and '"', the input a,"b,c","x""y" splits into a, "b, c" and "x""y". The
   * two quotes across "b and c" make an even count, giving b,c. The piece "x""y" holds four
   * quotes, is stripped to x""y, and the doubled quote becomes one: x"y.
   */
  public static List<String> splitQuoted(String str, char delim, char quoteChar, LineReader lineReader) throws ParseException {
    String quoteStr = String.valueOf(quoteChar);
    String doubleQuotes = String.valueOf(new char[] { quoteChar, quoteChar });
    // Splitting "" or null gives no pieces, so the result is then empty.
    List<String> splittedList = split(str, delim);
    List<String> resultList = new ArrayList<String>(splittedList.size());
    Iterable<String> stringList;
    if (lineReader == null)
      stringList = splittedList;
    else
      stringList = new ContinuousSplitList(splittedList, lineReader, delim);
    int quoteCount = 0;
    StringBuilder sb = null;
    for (String part : stringList) {
      String quotedPart = null;
      if (sb == null) {
        // Only a piece that starts with the quote char opens a quoted field; other pieces are
        // added as they are, even if they contain quotes.
        if (part.length() != 0 && part.charAt(0) == quoteChar) {
          quoteCount += count(part, quoteChar);
          if (quoteCount % 2 == 0) {
            quotedPart = part;
            quoteCount = 0;
          }
          else
            sb = new StringBuilder(part);
        }
        else
          resultList.add(part);
      }
      else {
        // When the iterator has just moved to a new line, the piece is joined with a line break
        // instead of the delimiter, so a quoted field keeps its embedded newline.
        if (lineReader == null || !((ContinuousSplitList) stringList).wasNewLine())
          sb.append(delim);
        else
          sb.append("\n");
        sb.append(part);
        quoteCount += count(part, quoteChar);
        if (quoteCount % 2 == 0) {
          quotedPart = sb.toString();
          quoteCount = 0;
          sb = null;
        }
      }
      // Tells the iterator whether a field is still open, so it reads further lines only while one
      // is.
      if (lineReader != null) {
        ((ContinuousSplitList) stringList).setQuotesOpen(sb != null);
      }
      if (quotedPart != null) {
        int length = quotedPart.length();
        // An even quote count is not enough: the field must also end with the quote char, so "ab"c
        // raises ParseException. The error offset is always the length of the first line.
        if (length >= 2 && quotedPart.charAt(length - 1) == quoteChar) {
          quotedPart = quotedPart.substring(1, length - 1);
          quotedPart = replace(quotedPart, doubleQuotes, quoteStr);
          resultList.add(quotedPart);
        }
        else
          throw new ParseException("part not completed: " + quotedPart, str.length());
      }
    }
    // Pieces and lines ran out while a quoted field was still open.
    if (sb != null) {
      throw new ParseException("incomplete quoted String", str.length());
    }
    return resultList;
  }

  /**
   * Used for quote parity in splitQuoted.
   */
  public static int count(String str, char c) {
    int count = 0;
    for (char strChar : str.toCharArray()) {
      if (strChar == c)
        count++;
    }
    return count;
  }

  //==========================================================

  public static String[] splitToArray(String str, char delim, char escapeChar) {
    List<String> stringList = split(str, delim, escapeChar);
    return stringList.toArray(new String[stringList.size()]);
  }

  /**
   * Only the first delimiter splits: "a=b=c" gives "a" and "b=c"; with no delimiter the second
   * slot is null.
   */
  public static String[] splitAtFirst(String str, char delim) {
    int index = str.indexOf(delim);
    if (index > -1)
      return new String[] { str.substring(0, index), str.substring(index + 1) };
    else
      return new String[] { str, null };
  }

  /**
   * The earliest position among all given delimiters wins: "k:v=w" with ':' and '=' splits at 1
   * into "k" and "v=w"; with none found the second value is null.
   */
  public static Pair.Str splitAtFirst(String str, char delim, char ... delims) {
    int index = str.indexOf(delim);
    for (char delim1 : delims) {
      int i = str.indexOf(delim1);
      if (i > -1 && (i < index || index < 0))
        index = i;
    }
    if (index > -1)
      return new Pair.Str(str.substring(0, index), str.substring(index + 1));
    else
      return new Pair.Str(str, null);
  }

  /**
   * Without a delimiter the whole string goes to the second slot and the first is null, the
   * reverse of splitAtFirst.
   */
  public static String[] splitAtLast(String str, char delim) {
    int index = str.lastIndexOf(delim);
    if (index > -1)
      return new String[] { str.substring(0, index), str.substring(index + 1) };
    else
      return new String[] { null, str };
  }

  /**
   * Split a String and returns the indexed string.
   * @param index beginning with zero. Negative index means index of the counted
   * from the right (-1 is the last part).
   */
  public static String splitAndGetPart(String str, char delim, int index) {
    // For example, with "a,b,c" and ',', index 1 gives "b", -1 gives "c", -3 gives "a", and 3 or
    // -4 give null; null or "" input gives null.
    if (isEmpty(str))
      return null;
    if (index >= 0) {
      int lastIndex = 0;
      while (true) {
        int delimPos = str.indexOf(delim, lastIndex);
        if (delimPos > -1) {
          // The post-decrement counts down one part per delimiter passed, so the part returned is
          // the one ending at the delimiter where the count hits zero.
          if (index-- == 0)
            return str.substring(lastIndex, delimPos);
          lastIndex = delimPos + 1;
        }
        else break;
      }
      // After the last delimiter the tail is the part whose number equals the delimiter count.
      if (index == 0)
        return str.substring(lastIndex);
    }
    else {
      // lastIndex is the inclusive end of the still unscanned text. For -3 on "a,b,c" it moves
      // from 4 to 2 to 0, and then the head "a" is returned.
      int lastIndex = str.length() - 1;
      while (true) {
        int delimPos = str.lastIndexOf(delim, lastIndex);
        if (delimPos > -1) {
          if (++index == 0)
            return str.substring(delimPos + 1, lastIndex + 1);
          lastIndex = delimPos - 1;
        }
        else break;
      }
      if (++index == 0)
        return str.substring(0, lastIndex + 1);
    }
    return null;
  }

  //==========================================================

  public static String replace(String input, String search, String replacement) {
    // Literal, non-overlapping, left-to-right replacement: replace("aaa", "aa", "b") gives "ba". A
    // null replacement deletes each match, and an empty search string is rejected.
    if (input == null)
      return null;
    if (isEmpty(search))
      throw new IllegalArgumentException("Old pattern must have content.");

    int startIndex = 0;
    int indexOld = input.indexOf(search, startIndex);
    // With no match the input object itself is returned, without building a new string.
    if (indexOld < 0)
      return input;

    StringBuilder result = new StringBuilder();

    while (indexOld >= 0) {
      result.append(input.substring(startIndex, indexOld));

      // Only append the pattern new if it is not null
      if (replacement != null) {
        result.append(replacement);
      }
      // Searching resumes after the whole match, so matches never overlap.
      startIndex = indexOld + search.length();
      indexOld = input.indexOf(search, startIndex);
    }
    // Add on the trailing characters
    result.append(input.substring(startIndex));
    return result.toString();
  }

  //==========================================================

  public static String toString(char delim, String ... lines) {
    // A null first element is skipped but the delimiter still follows, so (',', null, "b") gives
    // ",b". Later nulls are appended by StringBuilder as "null".
    if (lines == null || lines.length == 0)
      return "";
    StringBuilder sb = new StringBuilder();
    if (lines[0] != null)
      sb.append(lines[0]);
    for (int i = 1; i < lines.length; i++) {
      sb.append(delim);
      sb.append(lines[i]);
    }
    return sb.toString();
  }

  /**
   * A null delimiter joins the elements with nothing between them.
   */
  public static String toString(String delim, String ... lines) {
    if (lines == null || lines.length == 0)
      return "";
    StringBuilder sb = new StringBuilder();
    if (lines[0] != null)
      sb.append(lines[0]);
    for (int i = 1; i < lines.length; i++) {
      if (delim != null)
        sb.append(delim);
      sb.append(lines[i]);
    }
    return sb.toString();
  }

  /**
   * Elements come in the collection's iteration order; unlike the array versions, a null first
   * element is appended as "null".
   */
  public static String toString(String delim, Collection<String> strings) {
    if (strings == null || strings.size() == 0)
      return "";
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String string : strings) {
      if (!first) {
        if (delim != null)
          sb.append(delim);
      }
      else
        first = false;
      sb.append(string);
    }
    return sb.toString();
  }

  public static String toString(Object obj) {
    return obj == null ? null : obj.toString();
  }

  public static String toString(Object obj, String defaultValue) {
    return obj == null ? defaultValue : obj.toString();
  }

  /**
   * Each value is wrapped in the border char, inner border chars are doubled, and values are
   * joined by delim. With ';' and '"', "a" and b"c give "a";"b""c". Null strings give null and no
   * strings give "".
   */
  public static String toCSVString(char delim, char borderCharacter, boolean fixLineBreaks, String ... strings) {
    StringBuilder sb = new StringBuilder();
    if (strings == null)
      return null;
    for (String string : strings) {
      sb.append(borderCharacter);
      if (fixLineBreaks)
        string = string.replace('\n', '\r');
      sb.append(escape(string, borderCharacter, borderCharacter));
      sb.append(borderCharacter);
      sb.append(delim);
    }
    // remove the trailing delimiter, if any was appended
    if (sb.length() > 0)
      sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  //==========================================================

  public static String escape(String string, char escapeCharacter, char ... chars) {
    // Chars are escaped one after another, so an escape char listed after another char also
    // doubles the escapes inserted before it: "a,b" with '\' and chars ',' then '\' becomes a\\,b.
    if (chars == null)
      return string;
    for (char c : chars) {
      string = replace(string, String.valueOf(c), new String(new char[] { escapeCharacter, c }));
    }
    return string;
  }

  public static String assurePrefix(String prefix, String str) {
    // A null prefix or null str returns str unchanged, and an existing prefix is not added twice.
    return prefix == null || str == null || str.startsWith(prefix) ? str : prefix + str;
  }

  public static String assureSuffix(String str, String suffix) {
    return suffix == null || str == null || str.endsWith(suffix) ? str : str + suffix;
  }

  public static String assurePrefixAndSuffix(String prefix, String str, String suffix) {
    return assureSuffix(assurePrefix(prefix, str), suffix);
  }

  public static String removePrefix(String prefix, String str) {
    // Only one leading occurrence is removed, e.g. ("a", "aab") gives "ab".
    return prefix == null || str == null || !str.startsWith(prefix) ? str : str.substring(prefix.length());
  }

  public static String removeSuffix(String str, String suffix) {
    return suffix == null || str == null || !str.endsWith(suffix) ? str : str.substring(0, str.length() - suffix.length());
  }

  public static String removePrefixAndSuffix(String prefix, String str, String suffix) {
    return removeSuffix(removePrefix(prefix, str), suffix);
  }

  //==========================================================

  /**
   * Returns the index of the next occurance of one of the <code>chars</code> or the most near 
   * occurance of char1 or char2.
   */
  public static int nextIndexOf(String s, int start, char ch1, char ch2, char ... chars) {
    // Gives the smallest non-negative index among all given chars from start, or -1 if none
    // occurs: "a;b,c" with ',' and ';' gives 1.
    int nextIndex1 = s.indexOf(ch1, start);
    int nextIndex2 = s.indexOf(ch2, start);
    for (char aChar : chars) {
      nextIndex2 = getNextIndex(nextIndex2, s.indexOf(aChar, start));
    }
    return getNextIndex(nextIndex1, nextIndex2);
  }

  /**
   * Returns the index of the next occurance of one of the <code>strings</code> or the most near 
   * occurance of str1 or str2.
   */
  public static int nextIndexOf(String s, int start, String str1, String str2, String ... strings) {
    int nextIndex1 = s.indexOf(str1, start);
    int nextIndex2 = s.indexOf(str2, start);
    for (String aStr : strings) {
      nextIndex2 = getNextIndex(nextIndex2, s.indexOf(aStr, start));
    }
    return getNextIndex(nextIndex1, nextIndex2);
  }

  //==========================================================

  private static int getNextIndex(int index1, int index2) {
    // Treats a negative index as "not found" and otherwise keeps the smaller one: (-1, 5) gives 5,
    // (3, -1) gives 3, and (3, 1) gives 1.
    return index1 < 0 || index2 < index1 && index2 >= 0 ? index2 : index1;
  }

  //==========================================================
  /**
   * Handle Byte Order Mark (BOM) of UTF-8.
   */
  public static String newString(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
    // The three bytes EF BB BF are the UTF-8 byte order mark. When they lead the array, the rest
    // is decoded as UTF-8 whatever charsetName says; otherwise charsetName is used and may raise
    // UnsupportedEncodingException.
    if (bytes.length >= 3 && (bytes[0] == (byte) 0xEF) && (bytes[1] == (byte) 0xBB) && (bytes[2] == (byte) 0xBF))
      return new String(bytes, 3, bytes.length - 3, ENCODING_UTF_8);
    else
      return new String(bytes, charsetName);
  }

  /**
   * Create a string with <code>length</code> time <code>str</code>.
   */
  public static String newString(String str, int length) {
    // A length below 1 gives "" and a length of 1 returns str itself; ("ab", 3) gives "ababab".
    if (length < 1)
      return "";
    if (length == 1)
      return str;
    StringBuilder sb = new StringBuilder();
    for (int i = length; i-- > 0;) {
      sb.append(str);
    }
    return sb.toString();
  }

  /**
   * Create a string with <code>length</code> time the char.
   */
  public static String newString(char c, int length) {
    // A length of 0 passes this check and yields "" through an empty array.
    if (length < 0)
      return "";
    char[] chars = new char[length];
    Arrays.fill(chars, 0, length, c);
    return new String(chars);
  }

  /**
   * Concats strings, null strings will be ignored.
   */
  public static String concat(String ... str) {
    StringBuilder sb = new StringBuilder();
    for (String s : str) {
      if (s != null)
        sb.append(s);
    }
    return sb.toString();
  }

  /**
   * The builder is sized up front, and fillStr2 grows the content by quartering the length
   * recursively.
   */
  public static String newLargeString(char c, int length) {
    StringBuilder sb = new StringBuilder(length);
    fillStr2(sb, c, length);
    return sb.toString();
  }

  /**
   * Fills length>>2 chars recursively, appends the builder to itself twice to reach four times
   * that, then adds length mod 4 chars. For 10: the inner call makes 2, doubling twice makes 8,
   * and two more give 10.
   */
  private static void fillStr2(StringBuilder sb, char c, int length) {
    if (length > 3) {
      fillStr2(sb, c, length >> 2);
      sb.append(sb);
      sb.append(sb);
    }
    // The cases fall through on purpose, so 3 appends three chars, 2 appends two and 1 appends
    // one.
    switch (length & 0x3) {
      case 3:
        sb.append(c);
      case 2:
        sb.append(c);
      case 1:
        sb.append(c);
      default:
    }
  }

  //==========================================================

  private static class DelimPosition {
    /**
     * Records where a delimiter matched and which one, so split can skip its full length.
     */
    private final int index;
    private final String delim;
    
    public DelimPosition(int index, String delim) {
      this.index = index;
      this.delim = delim;
    }
    public int getIndex() {
      return index;
    }
    public String getDelimiter() {
      return delim;
    }
    
  }
  
  /**
   * Serves as both the Iterable and its own iterator, so it supports only one pass. When the
   * current line's pieces run out while quotes are open, it pulls the next line from the
   * LineReader.
   */
  private static class ContinuousSplitList implements Iterable<String>, Iterator<String> {

    private Iterator<String> splittedListIterator;
    private LineReader lineReader;
    private char delim;
    private boolean quotesOpen = false;
    private boolean newLine = false;

    public ContinuousSplitList(List<String> splittedList, LineReader lineReader, char delim) {
      this.splittedListIterator = splittedList.iterator();
      this.lineReader = lineReader;
      this.delim = delim;
    }

    @Override
    public Iterator<String> iterator() {
      return this;
    }

    @Override
    public boolean hasNext() {
      // A piece from the current line clears the new-line flag, so splitQuoted joins it with the
      // delimiter.
      boolean hasNext = splittedListIterator.hasNext();
      if (hasNext) {
        newLine = false;
        return hasNext;
      }
      // A finished line ends iteration unless splitQuoted has reported an open quoted field.
      if (!quotesOpen)
        return false;
      String nextLine = lineReader.nextLine();
      // A null line means the reader is exhausted; splitQuoted then throws for the unclosed field.
      if (nextLine == null)
        return false;
      List<String> splittedList = split(nextLine, delim);
      // An empty line still yields one empty piece, so the line break is kept inside the quoted
      // field.
      if (splittedList.isEmpty())
        splittedList.add("");
      this.splittedListIterator = splittedList.iterator();
      newLine = true;
      return true;
    }

    @Override
    public String next() {
      return splittedListIterator.next();
    }

    @Override
    public void remove() {
      splittedListIterator.remove();
    }

    public void setQuotesOpen(boolean quotesOpen) {
      this.quotesOpen = quotesOpen;
    }

    public boolean wasNewLine() {
      return newLine;
    }

  }

  //*******************************************************************************************

  public static final TrimParser TRIM_PARSER = new TrimParser();
  /**
   * Shared parser instances; none of the parser classes keeps any state.
   */
  public static final LowerCaseParser LOWERCASE_PARSER = new LowerCaseParser();
  public static final LowerCaseTrimParser LOWERCASE_TRIM_PARSER = new LowerCaseTrimParser();
  public static final IntegerParser INTEGER_PARSER = new IntegerParser();

  //===============================================

  public static interface StringParser<T> {

    /**
     * Called once per piece by the generic split, in order, including empty pieces.
     */
    public T parseString(String value);

  }

  public static interface LineReader {

    /**
     * Returns the next line, or null when no lines remain.
     */
    public String nextLine();

  }

  //===============================================

  public static class TrimParser implements StringParser<String> {

    @Override
    public String parseString(String value) {
      return value.trim();
    }

  }

  public static class LowerCaseParser implements StringParser<String> {

    @Override
    public String parseString(String value) {
      return value.toLowerCase();
    }

  }

  public static class LowerCaseTrimParser implements StringParser<String> {

    @Override
    public String parseString(String value) {
      return value.trim().toLowerCase();
    }

  }

  public static class IntegerParser implements StringParser<Integer> {

    @Override
    public Integer parseString(String value) {
      // Surrounding blanks are trimmed first; non-numeric or empty text throws
      // NumberFormatException.
      return Integer.parseInt(value.trim());
    }

  }

}
