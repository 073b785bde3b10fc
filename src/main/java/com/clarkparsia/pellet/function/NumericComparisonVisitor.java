/*
 * Compares two numbers that NumericPromotion has already brought to one kind, using that type's
 * own compareTo, so only the sign of the result is meaningful.
 */
package com.clarkparsia.pellet.function;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Compares a promoted pair of numbers: negative, zero or positive as the first is less than, equal to or greater
 * than the second.
 */
public class NumericComparisonVisitor implements NumericPromotion.NumericVisitor<Integer> {

	@Override
	public Integer visit(final BigInteger theFirst, final BigInteger theSecond) {
		return theFirst.compareTo(theSecond);
	}

	@Override
	public Integer visit(final BigDecimal theFirst, final BigDecimal theSecond) {
		// BigDecimal.compareTo ignores scale, so 2.0 and 2.00 compare as 0 even though equals
		// would tell them apart.
		return theFirst.compareTo(theSecond);
	}

	@Override
	public Integer visit(final Float theFirst, final Float theSecond) {
		// Float.compareTo and Double.compareTo order NaN above every other value and -0.0 below
		// 0.0, unlike the < operator.
		return theFirst.compareTo(theSecond);
	}

	@Override
	public Integer visit(final Double theFirst, final Double theSecond) {
		return theFirst.compareTo(theSecond);
	}
}
