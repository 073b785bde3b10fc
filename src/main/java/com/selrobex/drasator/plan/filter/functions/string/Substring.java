/*
 * Evaluates SUBSTR on a string literal with a 1-based start and an optional length, and returns a
 * literal with the source's language tag or datatype. The rounded bounds are clamped to the end of
 * the string. An empty or undefined window gives an empty string, and a non-string source or any
 * exception gives an error value.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.extensions.string.StringVocabulary;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

import shadow.com.google.common.google.common.collect.Range;

/**
 * <p>Function for extracting substring</p>
 */

public final class Substring extends AbstractFunction implements StringFunction, ReturnsString {

	public Substring() {
		super(Range.closed(2, 3),
		      "SUBSTR",
		      XPathFunctions.substring.toString(),
		      "http://www.w3.org/2003/11/swrlb#substring",
				StringVocabulary.substring.toString());
	}

	public Substring(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Substring(final Substring theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Extracts a substring from a string based on specified start and end positions.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		Literal aSource = (Literal) theArgs[0];

		String aResult = aSource.label();

		try {
			// Subtracting 1 makes the 1-based start 0-based: start 2 on "motor" gives index 1.
			double theStart = roundIfPossible(Literal.doubleValue((Literal) theArgs[1]) - 1);
			double theLength = roundIfPossible(theArgs.length == 3 ? Literal.doubleValue((Literal) theArgs[2]) : Double.POSITIVE_INFINITY);

			double finalIndex = theStart + theLength;

			if (!Double.isNaN(finalIndex)) {
				// Clamps the end to the string length: "motor" with start 2 and length 3 ends at 4
				// and gives "oto"; with no length, infinity is cut to 5.
				finalIndex = (finalIndex <= aResult.length()) ? theStart + theLength : aResult.length();
			}

			// A NaN end comes from NaN inputs or from adding infinities of opposite sign; a
			// negative length puts the start past the end.
			if (aSource.label().equals("") || Double.isNaN(finalIndex) || theStart > finalIndex) {
				aResult = "";
			}
			else {
				// A negative start reads from 0: start 0 with length 3 spans -1 to 2 and returns
				// "mo".
				aResult = theStart > 0 ? aResult.substring((int) theStart, (int) finalIndex) : aResult.substring(0, (int) finalIndex);
			}

			if (Literal.isLanguageLiteral(aSource)) {
				return ValueOrError.General.of(Values.literal(aResult, aSource.lang().get()));
			}
			return ValueOrError.General.of(Values.literal(aResult, aSource.datatype()));
		}
		catch (Exception e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * NaN and infinities pass through unrounded, since Math.round would turn them into 0 or a long
	 * bound.
	 */
	private double roundIfPossible(Double arg) {
		if (arg.equals(Double.NaN) || arg.isInfinite()) {
			return arg;
		}
		return Math.round(arg);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Substring copy() {
		return new Substring(this);
	}
}
