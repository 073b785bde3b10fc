/*
 * Evaluates a one-argument function: a string literal yields a literal whose label is the input
 * label escaped by the XSI escaper of commons-text, and any other argument yields Error. Only code
 * in this package can call the protected constructor, since the class is final; copy() uses the
 * private copy constructor.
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

/**
 * Escapes a string using XSI (Unix shell) rules: the characters special to the shell are preceded by a backslash,
 * and newlines are removed.
 */
public final class Xsi extends AbstractFunction implements StringFunction, ReturnsString
{
	protected Xsi()
	{
		// One argument is required, and the name given here is the same IRI string that toString
		// returns.
		super(1, EscapeVocabulary.xsi.toString());
	}

	private Xsi(final Xsi theCopy)
	{
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Escapes the characters in a string using XSI (Unix shell) rules.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues) {

		// Non-string input returns Error before the cast.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}

		final String input = ((Literal) theValues[0]).label();

		// e.g. a b becomes a\ b and $x becomes \$x
		final String result = StringEscapeUtils.escapeXSI(input);

		// Built from the escaped label alone, so a language tag on the input is not carried over.
		return ValueOrError.General.of(Values.literal(result));
	}

	@Override
	public Xsi copy()
	{
		return new Xsi(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		// Must stay in this class: the static type Xsi is what selects the visitor overload.
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return EscapeVocabulary.xsi.toString();
	}
}
