/*
 * Implements a one-argument string function that lowercases only the first character: the value
 * must be a string literal, and its label goes through StringUtils.uncapitalize and comes back as
 * a new literal.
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

public final class Uncapitalize extends AbstractFunction implements StringFunction, ReturnsString
{
	protected Uncapitalize()
	{
		super(1, StringVocabulary.uncapitalize.toString());
	}

	private Uncapitalize(final Uncapitalize theCopy) {
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Converts the first character of a string to lowercase and leaves the rest unchanged.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues)
	{
		// Rejects any value that is not a string literal with Error, which keeps the cast below
		// from failing.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}

		final String str = ((Literal) theValues[0]).label();

		// "Hello World" becomes "hello World": only the first character changes, and a string
		// already starting in lowercase keeps the same content.
		final String uncapitalize = StringUtils.uncapitalize(str);

		return ValueOrError.General.of(Values.literal(uncapitalize));

	}

	@Override
	public Uncapitalize copy()
	{
		// Returns a fresh Uncapitalize through the private constructor, which hands this instance
		// to AbstractFunction's copy constructor.
		return new Uncapitalize(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return StringVocabulary.uncapitalize.toString();
	}
}
