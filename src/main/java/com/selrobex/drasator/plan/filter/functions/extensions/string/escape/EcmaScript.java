/*
 * Implements a one-argument function that escapes a string so it can sit inside a JavaScript
 * string literal. The value must be a string literal, and the StringEscapeUtils.escapeEcmaScript
 * output is returned as a new literal.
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

public final class EcmaScript extends AbstractFunction implements StringFunction, ReturnsString
{
	protected EcmaScript()
	{
		super(1, EscapeVocabulary.ecmaScript.toString());
	}

	private EcmaScript(final EcmaScript theCopy)
	{
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Escapes the characters in a string using EcmaScript string rules.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues) {

		// Any other kind of value returns Error, which also keeps the cast below from failing.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}

		final String input = ((Literal) theValues[0]).label();

		// Both quote kinds, the backslash and the forward slash each gain a backslash, so it's
		// "a/b" becomes it\'s \"a\/b\". Control characters become sequences such as \n.
		final String result = StringEscapeUtils.escapeEcmaScript(input);

		return ValueOrError.General.of(Values.literal(result));
	}

	@Override
	public EcmaScript copy()
	{
		return new EcmaScript(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return EscapeVocabulary.ecmaScript.toString();
	}
}
