/*
 * Holds one promoted pair at a time. promote ranks both numbers, raises both to the higher rank,
 * and stores them with that rank. accept then casts them back and calls the visitor overload for
 * that rank. promote must run before accept, and each promote replaces the previous pair.
 */
package com.clarkparsia.pellet.function;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Brings two numbers to a common kind, following the XML Schema numeric type promotion: integers promote to
 * decimals, decimals to floats, floats to doubles. The promoted pair is handed to a visitor.
 */
public class NumericPromotion {

	private Number mFirst;

	private Number mSecond;

	/**
	 * 0 is integer, 1 decimal, 2 float, 3 double. The casts in accept rely on both stored numbers
	 * matching this rank.
	 */
	private int mRank;

	/**
	 * Anything that is not a Double, Float or BigDecimal, including Integer and Long, ranks as an
	 * integer.
	 */
	private static int rank(final Number theNumber) {
		if (theNumber instanceof Double) {
			return 3;
		}
		else if (theNumber instanceof Float) {
			return 2;
		}
		else if (theNumber instanceof BigDecimal) {
			return 1;
		}
		return 0;
	}

	private static Number promote(final Number theNumber, final int theRank) {
		switch (theRank) {
			case 3:
				// Widening goes through doubleValue, so promoting the decimal 0.1 with the double
				// 2.0 gives the double nearest 0.1 rather than an exact tenth.
				return theNumber.doubleValue();
			case 2:
				return theNumber.floatValue();
			case 1:
				// Non-decimals are rebuilt from their text, so an Integer, Long or BigInteger
				// converts exactly.
				return theNumber instanceof BigDecimal ? theNumber : new BigDecimal(theNumber.toString());
			default:
				// Integer and Long are rebuilt as BigInteger from their text, so at rank 0 the
				// visitor always receives BigInteger values.
				return theNumber instanceof BigInteger ? theNumber : new BigInteger(theNumber.toString());
		}
	}

	public void promote(final Number theFirst, final Number theSecond) {
		mRank = Math.max(rank(theFirst), rank(theSecond));
		mFirst = promote(theFirst, mRank);
		mSecond = promote(theSecond, mRank);
	}

	public <T> T accept(final NumericVisitor<T> theVisitor) {
		switch (mRank) {
			case 3:
				return theVisitor.visit((Double) mFirst, (Double) mSecond);
			case 2:
				return theVisitor.visit((Float) mFirst, (Float) mSecond);
			case 1:
				return theVisitor.visit((BigDecimal) mFirst, (BigDecimal) mSecond);
			default:
				return theVisitor.visit((BigInteger) mFirst, (BigInteger) mSecond);
		}
	}

	/**
	 * Visits a pair of numbers of the same kind.
	 */
	public interface NumericVisitor<T> {

		T visit(BigInteger theFirst, BigInteger theSecond);

		T visit(BigDecimal theFirst, BigDecimal theSecond);

		T visit(Float theFirst, Float theSecond);

		T visit(Double theFirst, Double theSecond);
	}
}
