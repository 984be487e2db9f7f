package de.obvetec.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Integers and longs are compared exactly. Any pairing with another type goes through double, so
 * two different longs above 2^53 can compare as equal. A null argument throws
 * NullPointerException.
 */
public class Numbers {

	public static int compare(Number num1, Number num2) {
		if(isIntegerType(num1) && isIntegerType(num2)) {
			long value1 = num1.longValue();
			long value2 = num2.longValue();
			return value1 < value2 ? -1 : (value1 == value2 ? 0 : 1); ///XXX: man koennte noch bewerten ob Integer und in welchem Bereich?
		}
		return Double.compare(num1.doubleValue(), num2.doubleValue());
	}

	public static boolean equals(Number num1, Number num2) {
		if(num1 == null) {
			return num2 == null;						
		}
		// A null num2 fails isIntegerType, so it reaches the null check below and yields false.
		if(isIntegerType(num1) && isIntegerType(num2)) {		
			return num1.longValue() == num2.longValue();
		} else if(num2 == null) {
			return false;
		}
		// Both sides go through toBigDecimal before doubleValue. So Float 0.1f equals Double 0.1
		// (both become 0.1), and Integer 1 equals Double 1.0.
		return toBigDecimal(num1).doubleValue() == toBigDecimal(num2).doubleValue();
	}	

	/** saves comparions of two Integer/null values */
	public static boolean equals(Integer int1, Integer int2) {		
		return int1 == null ? int2 == null : int1.equals(int2);
	}
	
	/** saves comparions of two Long/null values */
	public static boolean equals(Long long1, Long long2) {		
		return long1 == null ? long2 == null : long1.equals(long2); 
	}
	
	/**
	 * Integer types add as long and wrap on overflow (Long.MAX_VALUE + 1 gives Long.MIN_VALUE).
	 * Any other operand gives a Double, summed exactly in BigDecimal first. substract and multiply
	 * split the same way.
	 */
	public static Number add(Number summand1, Number summand2) {
		if(isIntegerType(summand1) && isIntegerType(summand2)) {		
			return summand1.longValue()+summand2.longValue();
		}
		BigDecimal bigSummand1 = toBigDecimal(summand1);
		BigDecimal bigSummand2 = toBigDecimal(summand2);
		return bigSummand1.add(bigSummand2).doubleValue();
	}

	public static Number substract(Number minuend, Number subtrahend) {
		if(isIntegerType(minuend) && isIntegerType(subtrahend)) {		
			return minuend.longValue()-subtrahend.longValue();
		}
		BigDecimal bigMinuend = toBigDecimal(minuend);
		BigDecimal bigSubtrahend = toBigDecimal(subtrahend);
		return bigMinuend.subtract(bigSubtrahend).doubleValue();
	}

	public static Number multiply(Number factor1, Number factor2) {
		if(isIntegerType(factor1) && isIntegerType(factor2)) {		
			return factor1.longValue()*factor2.longValue();
		}
		BigDecimal bigFactor1 = toBigDecimal(factor1);
		BigDecimal bigFactor2 = toBigDecimal(factor2);
		return bigFactor1.multiply(bigFactor2).doubleValue();
	}

	/**
	 * An integer divisor of 0 throws ArithmeticException from the remainder test. Only an exact
	 * integer quotient stays a Long (6/3 gives 2). Otherwise the quotient is rounded HALF_EVEN to
	 * 20 significant digits and returned as Double (7/2 gives 3.5).
	 */
	public static Number divide(Number dividend, Number divisor) {
		if(isIntegerType(dividend) && isIntegerType(divisor)) {
			long dividendLong = dividend.longValue();
			long divisorLong = divisor.longValue();			
			if (dividendLong % divisorLong == 0) {
				return dividendLong / divisorLong;
			}					
		}
		BigDecimal bigDividend = toBigDecimal(dividend);
		BigDecimal bigDivisor = toBigDecimal(divisor);
		return bigDividend.divide(bigDivisor, new MathContext(20, RoundingMode.HALF_EVEN)).doubleValue();
	}

	/**
	 * Integer quotients truncate toward zero and the remainder takes the dividend's sign, so -7
	 * and 2 give {-3, -1}. Other types return both parts as Double.
	 */
	public static Number[] divideAndRemainder(Number dividend, Number divisor) {
		if(isIntegerType(dividend) && isIntegerType(divisor)) {		
			long dividendLong = dividend.longValue();
			long divisorLong = divisor.longValue();			
			return new Number[] {
					dividendLong / divisorLong,
					dividendLong % divisorLong
			};					
		}
		BigDecimal bigDividend = toBigDecimal(dividend);
		BigDecimal bigDivisor = toBigDecimal(divisor);
		BigDecimal[] result = bigDividend.divideAndRemainder(bigDivisor);
		return new Number[] {result[0].doubleValue(), result[1].doubleValue()};  ///XXX: Ich bin mir nicht sicher, ob die doubleValues wahl sinn machen
	}

	/**
	 * Double and Float go through their decimal string form, so 0.1 stays 0.1 and not its exact
	 * binary expansion. Any other non-BigDecimal Number goes through longValue() and loses its
	 * fractional digits.
	 */
	private static BigDecimal toBigDecimal(Number number) {
		if(number instanceof Double) {
			return BigDecimal.valueOf(number.doubleValue());
		}
		if(number instanceof BigDecimal) {
			return (BigDecimal)number;
		}
		if(number instanceof Float) {
			return new BigDecimal(number.toString()); 
		}
		return BigDecimal.valueOf(number.longValue());
	}

	/**
	 * null and BigInteger count as non-integer.
	 */
	public static boolean isIntegerType(Number number) {
		return 	number instanceof Integer ||  number instanceof Long
			||	number instanceof Short  ||  number instanceof Byte;
	}
	
	/**
	 * Only an optional leading '-' and digits are accepted, with no range check. So "+5" is false,
	 * and "99999999999" is true although parseInt rejects it.
	 */
	public static boolean isIntegerString(final String str) {
		if(Strings.isWhite(str)) return false;
		int i = (str.charAt(0) == '-' ? 1 : 0);
		if (i == str.length()) return false;
		while (i < str.length()) {
			if (!Character.isDigit(str.charAt(i++))) return false;			
		}
		return true;
	}
	
	/**
	 * null passes through. Other types narrow without a range check, so Long 4294967297 becomes 1.
	 */
	public static Integer asInteger(Number number) {
		if(number instanceof Integer || number == null) return (Integer)number;
		return number.intValue();
	}

	/**
	 * Blank input per Strings.isWhite yields onEmpty. Anything else must parse completely, so " 5"
	 * throws NumberFormatException.
	 */
	public static int parseInt(final String s, int onEmpty) {
		if(Strings.isWhite(s)) return onEmpty;
		return Integer.parseInt(s);
	}
	
	public static Integer parseInteger(final String s, Integer onEmpty) {
		if(Strings.isWhite(s)) return onEmpty; 
		return Integer.parseInt(s);
	}
	
	public static long parseLong(final String s, long onEmpty) {
		if(Strings.isWhite(s)) return onEmpty;
		return Long.parseLong(s);
	}

	public static float parseFloat(final String s, float onEmpty) {
		if(Strings.isWhite(s)) return onEmpty;
		return Float.parseFloat(s);
	}

	public static double parseDouble(String string, double onEmpty) {
		if(Strings.isWhite(string)) return onEmpty;
		return Double.parseDouble(string);
	}

	/**
	 * A '.' selects Double, otherwise Long. An exponent form without '.', such as "1e3", makes
	 * parseLong throw.
	 */
	public static Number parseNumber(String number, Number onEmpty) {
		if(Strings.isWhite(number)) return onEmpty;
		if(number.contains(".")) {
			return parseDouble(number, 0);
		}
		return parseLong(number, 0);
	}

	public static Number parseSmallestNumber(String number, Number onEmpty) {
		if(Strings.isWhite(number)) return onEmpty;
		if(number.contains(".") || number.contains(",")) {
			// A comma is taken as the decimal separator: "1,5" gives 1.5.
			return parseDouble(number.replace(',', '.'), 0);
		}
		// returns an Integer if possible
		long longNr = Numbers.parseLong(number, 0);
		// The cast round-trips only within int range. 3000000000 casts to -1294967296, differs,
		// and stays a Long.
		int intNr = (int)longNr;
		if(longNr == intNr) {
			return intNr;
		}
		return longNr;
	}
	
	/** rounds to the given decimal place using round half even */
	public static BigDecimal round(BigDecimal number, int decimalPlace) {
		// precision minus scale is the count of integer digits; the MathContext keeps those plus
		// decimalPlace. 123.456 (precision 6, scale 3) with 2 places gives precision 5 and 123.46.
		// When no digit is left (0.0063 with 2 places gives 0), setScale rounds instead: 0.01.
		int newPrecision = number.precision()-number.scale()+decimalPlace;
		if(newPrecision <= 0) {
			return number.setScale(decimalPlace, RoundingMode.HALF_EVEN);
		}
		return number.round(new MathContext(newPrecision, RoundingMode.HALF_EVEN));
	}
	
	/** rounds to the given decimal place using round half even */
	public static BigDecimal round(double number, int decimalPlace) {
		// new BigDecimal(double) keeps the exact binary value, so 0.1 enters rounding as
		// 0.1000000000000000055511151231257827...
		return round(new BigDecimal(number), decimalPlace);
	}
	
	/**
	 * Converts the given number to an Integer value.
	 * If the given number is outside the range which can be represented by int, a NumberFormatException is thrown.
	 * */
	public static Integer integerValue(Number number) {
		if(number instanceof Integer) return (Integer) number;
		long value = number.longValue();
		Integer result = number.intValue(); ///XXX: beim Konvertieren von Long nach Integer wird nur der Type direkt umgemappet
		// Round-tripping through int detects overflow: 2147483648 narrows to -2147483648 and
		// throws. Fractions pass unchecked, so Double 1.7 yields 1.
		if(result.longValue() != value) {
			throw new NumberFormatException("value "+value+" is outside integer range");
		}
		return result;
	}

    /**
     * Returns the integer value of the given object.
     * If the object is a number, the integer value is returned.
     * If the object is null, null will be returned.
     * Otherwise the given object will be converted to a string and its integer value beeing returned.
     */
	public static Integer toInteger(Object obj) {
		if(obj == null) return null;
		if(obj instanceof Number) {
			return Numbers.integerValue((Number)obj);
		}
		// Non-numbers are parsed from their string form. Unparseable text throws
		// NumberFormatException.
		return new Integer(Strings.toString(obj));
	}
	
	/**
	 * Same like {@link #toInteger(Object)} but with primitive datatype int.
	 * If the given object is null, the given default value will be returned.
	 */
	public static int toInt(Object obj, int _default) {
		if(obj == null) return _default;
		if(obj instanceof Number) {
			return Numbers.integerValue((Number)obj);
		}
		return new Integer(Strings.toString(obj));
	}
	
	public static Integer zeroIfNull(Integer value) {
		return value == null ? 0 : value;
	}
	
	public static Long zeroIfNull(Long value) {
		return value == null ? 0L : value;
	}
	
	public static Float zeroIfNull(Float value) {
		return value == null ? 0.0f : value;
	}
	
	public static Double zeroIfNull(Double value) {
		return value == null ? 0.0d : value;
	}
	
	/**
	 * Negative zero also counts as zero. null throws NullPointerException in the fallback.
	 */
	public static boolean isZero(Number number) {
		if(number instanceof Integer) return number.intValue() == 0;
		if(number instanceof Long) return number.longValue() == 0;
		if(number instanceof Float) return number.floatValue() == 0;
		if(number instanceof Double) return number.doubleValue() == 0;
		if(number instanceof Byte) return number.byteValue() == 0;
		if(number instanceof Short) return number.shortValue() == 0;
		return number.doubleValue() == 0;		
	}
	
}
