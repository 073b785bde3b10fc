/*
 * Implements a one-argument function that turns a string's special and Latin-1 characters into
 * HTML 3 named entities: it checks that the value is a string literal, escapes its label with
 * StringEscapeUtils.escapeHtml3 and returns a new literal.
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

public final class Html3 extends AbstractFunction implements StringFunction, ReturnsString
{
	protected Html3()
	{
		// The function's name is the html3 IRI from EscapeVocabulary in string form, the same text
		// toString returns.
		super(1, EscapeVocabulary.html3.toString());
	}

	private Html3(final Html3 theCopy)
	{
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Escapes the characters in a string using HTML 3 entities.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues) {

		// Values that are not string literals give Error before the cast below.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}

		final String input = ((Literal) theValues[0]).label();

		// Covers &, <, >, " and the ISO-8859-1 characters, so "a<b é" becomes "a&lt;b &eacute;".
		// Characters outside that set are left as they are, unlike Html4.
		final String result = StringEscapeUtils.escapeHtml3(input);

		return ValueOrError.General.of(Values.literal(result));
	}

	@Override
	public Html3 copy()
	{
		// Returns a new Html3 through the private constructor, which passes this instance to
		// AbstractFunction's copy constructor.
		return new Html3(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		// Hands this function to the visitor; the overload is chosen from the static type Html3.
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return EscapeVocabulary.html3.toString();
	}
}
