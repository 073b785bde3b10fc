package com.selrobex.drasator.plan.aggregates;

import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Arithmetic over the values of the aggregates computed on their inlined form: each value is a long with the id of
 * its datatype. Integers are the long itself, decimals and doubles the bits of a double, floats the bits of a float
 * (or of a double once summed), booleans 0 or 1, dates the milliseconds since the epoch.
 */
public final class MathUtils {

	/**
	 * Created once in the static initializer; if creation fails, class loading fails with
	 * IllegalStateException.
	 */
	private static final DatatypeFactory DATATYPE_FACTORY;

	static {
		try {
			DATATYPE_FACTORY = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private MathUtils() {
		// Thrown so that not even reflection can create an instance.
		throw new AssertionError();
	}

	/**
	 * @return the sum of the two longs
	 * @throws ArithmeticException if it overflows
	 */
	public static long safeAdd(final long theFirst, final long theSecond) {
		return Math.addExact(theFirst, theSecond);
	}

	/**
	 * @param theValue the inlined value of a float
	 * @return whether it holds the bits of a float (rather than of a double)
	 */
	public static boolean isFloatValue(final long theValue) {
		// A float is stored as its 32 bits, so the long fits in an int, while a sum holds double
		// bits, which fit in an int only for zero or subnormal values. For example, 1.0f is stored
		// as 0x3F800000, which survives the cast to int, while 1.0 as a double is
		// 0x3FF0000000000000, which does not.
		return theValue == (long) (int) theValue;
	}

	private static boolean isInteger(final Datatype theDatatype) {
		switch (theDatatype) {
			case INTEGER:
			case LONG:
			case INT:
			case SHORT:
			case BYTE:
			case NON_POSITIVE_INTEGER:
			case NEGATIVE_INTEGER:
			case NON_NEGATIVE_INTEGER:
			case POSITIVE_INTEGER:
			case UNSIGNED_LONG:
			case UNSIGNED_INT:
			case UNSIGNED_SHORT:
			case UNSIGNED_BYTE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * @return the inlined value as a double
	 */
	private static double toDouble(final long theValue, final Datatype theDatatype) {
		// Integer kinds hold the number itself, so it is widened directly; magnitudes beyond 2^53
		// lose precision.
		if (isInteger(theDatatype)) {
			return theValue;
		}

		switch (theDatatype) {
			case FLOAT:
				// A FLOAT value may hold either float bits or double bits, told apart by
				// isFloatValue.
				return isFloatValue(theValue)
				       ? Float.intBitsToFloat((int) theValue)
				       : Double.longBitsToDouble(theValue);
			case DECIMAL:
			case DOUBLE:
				return Double.longBitsToDouble(theValue);
			default:
				// Boolean and date values also end up here and are rejected.
				throw new IllegalArgumentException("Not a numeric datatype: " + theDatatype);
		}
	}

	/**
	 * Sums two inlined numbers, with the type promotion of SPARQL: integers give an integer, a decimal gives a
	 * decimal, a float a float and a double a double.
	 *
	 * @param theCurrent         the first value
	 * @param theCurrentDatatype the id of its datatype
	 * @param theNext            the second value
	 * @param theNextDatatype    the id of its datatype
	 * @param theResult          receives the sum and its datatype
	 * @throws ArithmeticException if a sum of integers overflows
	 */
	public static void safeSum(final long theCurrent,
	                           final int theCurrentDatatype,
	                           final long theNext,
	                           final int theNextDatatype,
	                           final FixedSizeValueAggregate.PartialResult theResult) {
		final Datatype aCurrent = Datatype.of(theCurrentDatatype);
		final Datatype aNext = Datatype.of(theNextDatatype);

		// For example, 2 as INT plus 3 as SHORT gives 5 as INTEGER, while Long.MAX_VALUE plus 1
		// throws ArithmeticException instead of wrapping around.
		if (isInteger(aCurrent) && isInteger(aNext)) {
			theResult.mValue = Math.addExact(theCurrent, theNext);
			theResult.mDatatype = Datatype.INTEGER.getId();
			return;
		}

		// Mixed or non-integer operands are both converted to double, so a decimal sum is held as
		// double bits rather than as an exact decimal.
		final double aSum = toDouble(theCurrent, aCurrent) + toDouble(theNext, aNext);
		final Datatype aType;
		// DOUBLE wins over FLOAT, which wins over DECIMAL. For example, 1.5 as DECIMAL plus 2 as
		// INTEGER gives 3.5 as DECIMAL, and 1.5f as FLOAT plus 2 gives 3.5 as FLOAT.
		if (aCurrent == Datatype.DOUBLE || aNext == Datatype.DOUBLE) {
			aType = Datatype.DOUBLE;
		}
		else if (aCurrent == Datatype.FLOAT || aNext == Datatype.FLOAT) {
			aType = Datatype.FLOAT;
		}
		else {
			aType = Datatype.DECIMAL;
		}

		// The stored bits are always those of a double, even for FLOAT, which is why isFloatValue
		// is needed to read a float back.
		theResult.mValue = Double.doubleToLongBits(aSum);
		theResult.mDatatype = aType.getId();
	}

	/**
	 * The inlined form of a literal.
	 *
	 * @param theLiteral the literal
	 * @param theResult  receives the value and the id of the datatype of the literal
	 * @return the result, or {@link FixedSizeValueAggregate.PartialResult#Error} if the literal cannot be inlined
	 */
	public static FixedSizeValueAggregate.PartialResult getLongValue(final Literal theLiteral,
	                                                                 final FixedSizeValueAggregate.PartialResult theResult) {
		final Datatype aDatatype = theLiteral.datatype();

		try {
			if (isInteger(aDatatype)) {
				theResult.mValue = Literal.longValue(theLiteral);
			}
			else {
				switch (aDatatype) {
					case DECIMAL:
						theResult.mValue = Double.doubleToLongBits(Literal.decimalValue(theLiteral).doubleValue());
						break;
					case FLOAT:
						// The int bits are sign-extended into the long, which keeps them
						// recognisable to isFloatValue.
						theResult.mValue = Float.floatToIntBits(Literal.floatValue(theLiteral));
						break;
					case DOUBLE:
						theResult.mValue = Double.doubleToLongBits(Literal.doubleValue(theLiteral));
						break;
					case BOOLEAN:
						theResult.mValue = Literal.booleanValue(theLiteral) ? 1L : 0L;
						break;
					case DATE:
					case DATETIME:
						// Converted in UTC, so the same instant gives the same milliseconds
						// whatever the default zone of the JVM; extractCalendar reads them back in
						// UTC as well.
						theResult.mValue = Literal.calendarValue(theLiteral).toGregorianCalendar(TimeZone.getTimeZone("UTC"), null, null).getTimeInMillis();
						break;
					default:
						// Other datatypes, such as strings, have no inlined form.
						return FixedSizeValueAggregate.PartialResult.Error;
				}
			}
		}
		catch (RuntimeException e) {
			// an integer too large for a long, or a value not valid for its datatype
			return FixedSizeValueAggregate.PartialResult.Error;
		}

		// Set only on success; on the error paths the datatype of theResult is left unchanged.
		theResult.mDatatype = aDatatype.getId();
		return theResult;
	}

	/**
	 * @param theDatatype the datatype, a date or a date time
	 * @param theMillis   the milliseconds since the epoch
	 * @return the literal of the date
	 */
	public static Literal extractCalendar(final Datatype theDatatype, final long theMillis) {
		// Using UTC on both sides makes this the inverse of the conversion in getLongValue for the
		// same instant.
		final GregorianCalendar aCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		aCalendar.setTimeInMillis(theMillis);

		final XMLGregorianCalendar aXMLCalendar = DATATYPE_FACTORY.newXMLGregorianCalendar(aCalendar);
		// theDatatype decides whether a date or a date time literal is made.
		return Values.literal(aXMLCalendar, theDatatype);
	}
}
