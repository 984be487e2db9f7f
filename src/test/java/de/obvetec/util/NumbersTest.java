/*
 * Tests arithmetic, comparison, conversion, parsing and rounding helpers over mixed Number types.
 * Integer operands are combined as long with Java's wrap-around, while a floating operand gives
 * results such as exactly 0.3 for 0.1 + 0.2 instead of the plain double sum. Integer division
 * stays integral only when nothing remains. Conversions to int reject values outside int range,
 * except asInteger, which truncates.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class NumbersTest {

    @Test
    void arithmeticOnMixedNumbers() {
        assertEquals(3L, Numbers.add(1, 2L));
        assertEquals(0.3, Numbers.add(0.1, 0.2));
        assertEquals(0.2, Numbers.substract(0.3, 0.1));
        assertEquals(3.3, Numbers.multiply(1.1, 3));
        assertEquals(2L, Numbers.divide(6, 3));
        assertEquals(-1, Numbers.compare(1, 2L));
        // Values are compared across types, so Integer 1 equals Double 1.0.
        assertTrue(Numbers.equals(1, 1.0));
    }

    @Test
    void integerAndDecimalBranches() {
        // Long addition overflows without an exception or a wider result, giving Long.MIN_VALUE.
        assertEquals(Long.MIN_VALUE, Numbers.add(Long.MAX_VALUE, 1));
        assertEquals(-2L, Numbers.substract(5, 7));
        assertEquals(12L, Numbers.multiply(3, (short) 4));
        assertEquals(1, Numbers.compare(2.5, 2));
        assertEquals(0, Numbers.compare(Long.MAX_VALUE, Long.MAX_VALUE));
        // 0.1f and 0.1 differ as doubles, yet count as equal here.
        assertTrue(Numbers.equals(0.1f, 0.1));
        assertTrue(Numbers.equals((Number) null, null));
        assertFalse(Numbers.equals((Number) 1, null));
        assertFalse(Numbers.equals((Number) null, 1));
        // These two longs differ by one, which a comparison through double would miss, since both
        // round to the same double.
        assertFalse(Numbers.equals(Long.MAX_VALUE, Long.MAX_VALUE - 1));
    }

    @Test
    void divideAndRemainderEdges() {
        assertEquals(3.5, Numbers.divide(7, 2));
        // One third has no exact decimal form, so the expected result is the double closest to it.
        assertEquals(1.0 / 3, Numbers.divide(1, 3));
        assertEquals(3.0, Numbers.divide(7.5, 2.5));
        assertThrows(ArithmeticException.class, () -> Numbers.divide(1, 0));
        assertThrows(ArithmeticException.class, () -> Numbers.divide(1.0, 0));
        // Division truncates toward zero: -7 / 2 gives -3 with remainder -1.
        assertArrayEquals(new Number[] {-3L, -1L}, Numbers.divideAndRemainder(-7, 2));
        // 7.5 = 3 * 2 + 1.5, so a floating operand yields a double quotient and remainder.
        assertArrayEquals(new Number[] {3.0, 1.5}, Numbers.divideAndRemainder(7.5, 2));
        assertThrows(ArithmeticException.class, () -> Numbers.divideAndRemainder(1L, 0));
    }

    @Test
    void integerValueRangeAndConversions() {
        // Integer.MIN_VALUE itself is in range, while one past Integer.MAX_VALUE throws
        // NumberFormatException.
        assertEquals(Integer.MIN_VALUE, Numbers.integerValue(-2147483648L));
        assertThrows(NumberFormatException.class, () -> Numbers.integerValue(2147483648L));
        assertThrows(NumberFormatException.class, () -> Numbers.integerValue(3e9));
        // Fractions are cut off, so 1.7 becomes 1.
        assertEquals(1, Numbers.integerValue(1.7));
        assertNull(Numbers.toInteger(null));
        assertEquals(7, Numbers.toInteger(7L));
        assertEquals(12, Numbers.toInteger("12"));
        assertThrows(NumberFormatException.class, () -> Numbers.toInteger("x"));
        // The default applies only to null; a value out of range still throws.
        assertThrows(NumberFormatException.class, () -> Numbers.toInt(1L << 40, 0));
        assertEquals(9, Numbers.toInt(null, 9));
        // Any object's string form is parsed, here a StringBuilder's.
        assertEquals(33, Numbers.toInt(new StringBuilder("33"), 9));
        // asInteger keeps the low 32 bits: 4294967297 is 2^32 + 1, which becomes 1.
        assertEquals(1, Numbers.asInteger(4294967297L));
        assertNull(Numbers.asInteger(null));
    }

    @Test
    void parseHelpers() {
        // A blank string gives the default, but blanks around digits are not trimmed, so " 5"
        // throws.
        assertEquals(7, Numbers.parseInt(" ", 7));
        assertThrows(NumberFormatException.class, () -> Numbers.parseInt(" 5", 0));
        assertNull(Numbers.parseInteger(null, null));
        assertEquals(9000000000L, Numbers.parseLong("9000000000", 0));
        assertEquals(1.5f, Numbers.parseFloat("1.5", 0));
        assertEquals(2.5, Numbers.parseDouble("", 2.5));
        assertEquals(1.5, Numbers.parseNumber("1.5", null));
        assertEquals(12L, Numbers.parseNumber("12", null));
        // Exponent notation is refused.
        assertThrows(NumberFormatException.class, () -> Numbers.parseNumber("1e3", null));
        // parseSmallestNumber returns an Integer when the value fits and a Long beyond that, as
        // for 3000000000 > Integer.MAX_VALUE.
        assertEquals(12, Numbers.parseSmallestNumber("12", null));
        assertEquals(3000000000L, Numbers.parseSmallestNumber("3000000000", null));
        assertEquals(-1, Numbers.parseSmallestNumber("", -1));
        // A comma is read as the decimal separator, giving 1.5.
        assertEquals(1.5, Numbers.parseSmallestNumber("1,5", null));
        assertTrue(Numbers.isIntegerString("-12"));
        // A leading minus makes an integer string, a leading plus does not.
        assertFalse(Numbers.isIntegerString("+5"));
        assertFalse(Numbers.isIntegerString("1a"));
        assertFalse(Numbers.isIntegerString(" "));
    }

    @Test
    void roundHalfEvenAndIsZero() {
        // Half-even rounding: 123.456 becomes 123.46 because the dropped digits exceed half, and
        // 2.5 becomes the even 2.
        assertEquals(new BigDecimal("123.46"), Numbers.round(new BigDecimal("123.456"), 2));
        assertEquals(new BigDecimal("2"), Numbers.round(new BigDecimal("2.5"), 0));
        // Consistent with rounding the double's exact binary value: 0.125 is exact and the tie
        // goes to the even 0.12, while 1.15 is stored just below 1.15 and gives 1.1.
        assertEquals(new BigDecimal("0.12"), Numbers.round(0.125, 2));
        assertEquals(new BigDecimal("1.1"), Numbers.round(1.15, 1));
        // the first significant digit lies past the decimal place: precision 0, then below 0
        assertEquals(new BigDecimal("0.01"), Numbers.round(new BigDecimal("0.0063"), 2));
        // 0.00043 rounds to zero but keeps scale 2, and BigDecimal.equals compares scale, so 0.00
        // is expected, not 0.
        assertEquals(new BigDecimal("0.00"), Numbers.round(new BigDecimal("0.00043"), 2));
        // Negative zero counts as zero, as does a BigDecimal zero of any scale.
        assertTrue(Numbers.isZero(-0.0));
        assertTrue(Numbers.isZero(0L));
        assertTrue(Numbers.isZero((byte) 0));
        assertTrue(Numbers.isZero(new BigDecimal("0.00")));
        // A tiny non-zero float is not zero; there is no tolerance.
        assertFalse(Numbers.isZero(1e-9f));
        // BigDecimal is not an integer type, even for a whole value such as ONE.
        assertFalse(Numbers.isIntegerType(BigDecimal.ONE));
    }
}
