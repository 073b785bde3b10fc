/*
 * Evaluates a one-argument function: a string literal yields a literal whose label is the input
 * label escaped by the XML 1.1 escaper of commons-text, and any other argument yields Error. Only
 * code in this package can use the protected constructor of this final class, and copy() goes
 * through the private copy constructor.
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
 * Escapes a string for XML 1.0 content.
 */
public final class Xml11 extends AbstractFunction implements StringFunction, ReturnsString
{
	protected Xml11()
	{
		// The IRI string given as the name is also what toString returns, so the two change
		// together.
		super(1, EscapeVocabulary.xml11.toString());
	}

	private Xml11(final Xml11 theCopy)
	{
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Escapes the characters in a string using XML 1.1 entities.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues) {

		// Non-string input returns Error before the cast.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}

		final String input = ((Literal) theValues[0]).label();

		// Replaces &, <, >, " and ' with the five predefined entities, so a<b becomes a&lt;b.
		// Control characters that XML 1.0 does not allow, other than tab, LF and CR, are dropped
		// from the output.
		final String result = StringEscapeUtils.escapeXml11(input);

		// Only the label is used, so a language tag on the input never reaches the result.
		return ValueOrError.General.of(Values.literal(result));
	}

	@Override
	public Xml11 copy()
	{
		return new Xml11(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return EscapeVocabulary.xml11.toString();
	}
}
