/*
 * Implements a one-argument function that escapes a string for use inside a Java string literal:
 * the label of its string-literal value goes through StringEscapeUtils.escapeJava, and the output
 * is returned as a new literal.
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

public final class Java extends AbstractFunction implements StringFunction, ReturnsString
{
	protected Java()
	{
		super(1, EscapeVocabulary.java.toString());
	}

	private Java(final Java theCopy)
	{
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Escapes the characters in a string using Java string rules.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues) {

		// Non-string values stop here with Error, so the cast below is reached only after the
		// check passes.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}

		final String input = ((Literal) theValues[0]).label();

		// Double quote and backslash gain a backslash and control characters become sequences such
		// as \t, so a"b becomes a\"b. Unlike EcmaScript, the single quote and the forward slash
		// are kept as they are.
		final String result = StringEscapeUtils.escapeJava(input);

		return ValueOrError.General.of(Values.literal(result));
	}

	@Override
	public Java copy()
	{
		return new Java(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return EscapeVocabulary.java.toString();
	}
}
