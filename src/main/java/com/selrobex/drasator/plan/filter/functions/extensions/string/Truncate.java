/*
 * Implements a two-argument function that shortens a string to at most a given number of
 * characters. The first value must be a string literal and the second an integer literal. The
 * label is cut with StringUtils.truncate and returned as a new literal.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import org.apache.commons.lang3.StringUtils;

public final class Truncate extends AbstractFunction implements StringFunction, ReturnsString
{
	protected Truncate()
	{
		super(2, StringVocabulary.truncate.toString());
	}

	private Truncate(final Truncate theCopy) {
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Truncates a number to a specified number of decimal places.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues) {

		// Each argument has its own type check, so a numeric first value or a string second value
		// returns Error.
		if (!assertStringLiteral(theValues[0]) || !assertIntegerLiteral(theValues[1])) {
			return ValueOrError.Error;
		}

		final String string = ((Literal) theValues[0]).label();
		final int length = Literal.intValue((Literal) theValues[1]);

		// Keeps the first length characters, so ("abcdef", 3) gives "abc", and a length at or
		// above the string's size returns it whole. StringUtils.truncate throws
		// IllegalArgumentException for a negative length, so only lengths of zero or more produce
		// a value.
		final String maxWidth = StringUtils.truncate(string, length);

		return ValueOrError.General.of(Values.literal(maxWidth));

	}

	@Override
	public Truncate copy()
	{
		return new Truncate(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return StringVocabulary.truncate.toString();
	}
}
