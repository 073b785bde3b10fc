/*
 * Implements a one-argument function that escapes a string for a JSON string value, passing the
 * label of a string literal through StringEscapeUtils.escapeJson and returning a new literal.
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

public final class Json extends AbstractFunction implements StringFunction, ReturnsString
{
	protected Json()
	{
		super(1, EscapeVocabulary.json.toString());
	}

	private Json(final Json theCopy)
	{
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Escapes the characters in the given string using Json string rules.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues) {

		// Returns Error for any value that is not a string literal, before the cast below.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}

		final String input = ((Literal) theValues[0]).label();

		// Double quote, backslash and forward slash are prefixed with a backslash, and control
		// characters become sequences such as \n, so a"b/c becomes a\"b\/c. The single quote is
		// left alone because JSON does not need it escaped.
		final String result = StringEscapeUtils.escapeJson(input);

		return ValueOrError.General.of(Values.literal(result));
	}

	@Override
	public Json copy()
	{
		return new Json(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return EscapeVocabulary.json.toString();
	}
}
