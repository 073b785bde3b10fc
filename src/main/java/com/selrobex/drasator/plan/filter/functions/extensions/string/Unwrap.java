/*
 * Implements a two-argument string function that strips a wrap token from both ends of a string.
 * Both values must be string literals, StringUtils.unwrap does the work, and its result becomes a
 * new literal.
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

public final class Unwrap extends AbstractFunction implements StringFunction, ReturnsString
{
	protected Unwrap()
	{
		super(2, StringVocabulary.unwrap.toString());
	}

	private Unwrap(final Unwrap unWrap)
	{
		super(unWrap);
	}

	@Override
	public String getDescription() {
		return "Extracts the value from a wrapped or optional type, typically used in functional programming.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues)
	{
		// Both arguments are checked before either is cast, so a non-string in either position
		// gives Error.
		if (!assertStringLiteral(theValues[0]) || !assertStringLiteral(theValues[1])) {
			return ValueOrError.Error;
		}

		final String str = ((Literal) theValues[0]).label();

		final String wrapToken = ((Literal) theValues[1]).label();

		// The token is removed only when it both starts and ends the string: ("--ab--", "--")
		// gives "ab", while ("--ab", "--") comes back unchanged. Unlike SubstringBetween, a miss
		// is not turned into Error, because the input is returned as it is.
		final String unwrap = StringUtils.unwrap(str, wrapToken);

		return ValueOrError.General.of(Values.literal(unwrap));
	}

	@Override
	public Unwrap copy()
	{
		return new Unwrap(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return StringVocabulary.unwrap.toString();
	}
}
