/*
 * Implements a two-argument string function that returns the text between the first and second
 * occurrences of one separator. internalEvaluate checks that both values are string literals and
 * passes their labels to StringUtils.substringBetween. A found result is wrapped as a new literal,
 * and a miss becomes Error.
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

public final class SubstringBetween extends AbstractFunction implements StringFunction, ReturnsString
{
	protected SubstringBetween()
	{
		super(2, StringVocabulary.substringBetween.toString());
	}

	private SubstringBetween(final SubstringBetween theCopy)
	{
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Returns the substring between the first occurrence of two specified delimiters.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues)
	{

		// Both checks run before the casts below, so a value that is not a string literal in
		// either position yields Error instead of a ClassCastException.
		if (!assertStringLiteral(theValues[0]) || !assertStringLiteral(theValues[1])) {
			return ValueOrError.Error;
		}

		final String str = ((Literal) theValues[0]).label();

		final String separator = ((Literal) theValues[1]).label();

		// The same separator bounds both sides: ("a|b|c", "|") gives "b", the text between the
		// first two bars.
		final String substringBetween = StringUtils.substringBetween(str, separator);
		// A null result means the separator does not occur twice, as with ("abc", "|"), and that
		// case is reported as Error rather than as a literal.
		if (substringBetween == null) {
			return ValueOrError.Error;
		}

		return ValueOrError.General.of(Values.literal(substringBetween));
	}

	@Override
	public SubstringBetween copy()
	{
		return new SubstringBetween(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return StringVocabulary.substringBetween.toString();
	}
}
