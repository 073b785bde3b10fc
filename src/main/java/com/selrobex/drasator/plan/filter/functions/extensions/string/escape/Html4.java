/*
 * Implements a one-argument function that replaces characters in a string with HTML 4 named
 * entities, applying StringEscapeUtils.escapeHtml4 to the label of a string literal and returning
 * the result as a new literal.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string.escape;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import org.apache.commons.text.StringEscapeUtils;

public final class Html4 extends AbstractFunction implements StringFunction, ReturnsString
{
	protected Html4()
	{
		// Names the function with the html4 IRI text from EscapeVocabulary, and toString returns
		// the same text, so the printed form matches the name the function was built with.
		super(1, EscapeVocabulary.html4.toString());
	}

	private Html4(final Html4 theCopy)
	{
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Escapes the characters in a string using HTML 4 entities.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues) {

		// Type check before the cast: a value that is not a string literal ends evaluation with
		// Error.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}

		final String input = ((Literal) theValues[0]).label();

		// Extends the HTML 3 set with Greek letters and symbols, so "α & β" becomes "&alpha; &amp;
		// &beta;". Characters without a named entity pass through unchanged.
		final String result = StringEscapeUtils.escapeHtml4(input);

		return ValueOrError.General.of(Values.literal(result));
	}

	@Override
	public Html4 copy()
	{
		// A copy is a new Html4 built from this one through the private constructor and
		// AbstractFunction's copy constructor.
		return new Html4(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return EscapeVocabulary.html4.toString();
	}
}
