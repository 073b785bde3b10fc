/*
 * Implements a one-argument string function that flips the case of every letter: it checks that
 * its value is a string literal and returns the StringUtils.swapCase result as a new literal.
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

public final class SwapCase extends AbstractFunction implements StringFunction, ReturnsString
{
	protected SwapCase()
	{
		super(1, StringVocabulary.swapCase.toString());
	}

	private SwapCase(final SwapCase theCopy) {
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Swaps the case of each character in a string, converting uppercase to lowercase and vice versa.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues)
	{
		// A value that is not a string literal gives Error before the cast below is reached.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}

		final String str = ((Literal) theValues[0]).label();

		// "Hello World" becomes "hELLO wORLD"; characters with no case, such as digits and spaces,
		// stay as they are.
		final String swapCase = StringUtils.swapCase(str);

		return ValueOrError.General.of(Values.literal(swapCase));
	}

	@Override
	public SwapCase copy()
	{
		// A copy is a new SwapCase made by the private constructor, which passes this instance to
		// AbstractFunction's copy constructor.
		return new SwapCase(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return StringVocabulary.swapCase.toString();
	}
}
