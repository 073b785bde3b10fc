/*
 * Implements a one-argument string function that strips surrounding whitespace: it validates the
 * value as a string literal, trims its label with StringUtils.trim and returns a new literal.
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

public final class Trim extends AbstractFunction implements StringFunction, ReturnsString
{
	protected Trim()
	{
		super(1, StringVocabulary.trim.toString());
	}

	private Trim(final Trim theCopy) {
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Removes leading and trailing whitespace from a string.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues) {

		// Guards the cast below; any other kind of value yields Error.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}

		final String expression = ((Literal) theValues[0]).label();

		// StringUtils.trim relies on String.trim, so every character up to U+0020, control
		// characters included, is removed from both ends: "  ab\t" becomes "ab". Inner spaces and
		// non-breaking spaces are kept.
		final String trimmed = StringUtils.trim(expression);

		return ValueOrError.General.of(Values.literal(trimmed));

	}

	@Override
	public Trim copy()
	{
		// Copies are built through the private constructor, which delegates to AbstractFunction's
		// copy constructor.
		return new Trim(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return StringVocabulary.trim.toString();
	}
}
