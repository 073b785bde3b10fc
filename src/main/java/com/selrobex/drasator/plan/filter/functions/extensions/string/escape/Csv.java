/*
 * Implements a one-argument function that prepares a string to stand as a single CSV field: it
 * validates the value as a string literal and returns the StringEscapeUtils.escapeCsv result as a
 * new literal.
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

public final class Csv extends AbstractFunction implements StringFunction, ReturnsString
{
	protected Csv()
	{
		super(1, EscapeVocabulary.csv.toString());
	}

	private Csv(final Csv theCopy)
	{
		super(theCopy);
	}

	@Override
	public String getDescription() {
		return "Escapes a CSV string.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues) {

		// Values that are not string literals give Error before the cast below.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}

		final String input = ((Literal) theValues[0]).label();

		// Quoting happens only when the text holds a comma, double quote, CR or LF, with inner
		// quotes doubled: a,b becomes "a,b" and say "hi" becomes "say ""hi""". Other text is
		// returned unchanged.
		final String result = StringEscapeUtils.escapeCsv(input);

		return ValueOrError.General.of(Values.literal(result));
	}

	@Override
	public Csv copy()
	{
		return new Csv(this);
	}

	@Override
	public void accept(ExpressionVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return EscapeVocabulary.csv.toString();
	}
}
