/*
 * Upper-cases a single string literal and returns a literal with the same language tag or
 * datatype; any other argument gives an error value.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.extensions.string.StringVocabulary;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>Function for turning a string into upper case characters</p>
 */

public final class UpperCase extends AbstractFunction implements StringFunction, ReturnsString {

	public UpperCase() {
		// Takes exactly one argument and can be invoked under the SPARQL, XPath, SWRL or Drasator
		// name.
		super(1,
		      "UCASE",
		      XPathFunctions.upper_case.toString(),
		      "http://www.w3.org/2003/11/swrlb#upperCase",
				StringVocabulary.upperCase.toString());
	}

	/**
	 * Wraps the single argument in a list for setArgs.
	 */
	public UpperCase(final Expression theArg) {
		this();
		setArgs(Lists.newArrayList(theArg));
	}

	/**
	 * Backs copy(), delegating the copying to the superclass.
	 */
	private UpperCase(final UpperCase theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Converts all characters in a string to uppercase.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// Rejects anything assertStringLiteral does not accept, before the cast below treats the
		// argument as a Literal.
		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		Literal aLiteral = (Literal) theArgs[0];

		// String.toUpperCase() uses the default locale, so the result can differ between locales,
		// and some characters expand (the German sharp s becomes "SS").
		String aResult = aLiteral.label().toUpperCase();

		// Language-tagged input keeps its tag; otherwise the source datatype is carried over.
		if (Literal.isLanguageLiteral(aLiteral)) {
			return ValueOrError.General.of(Values.literal(aResult, aLiteral.lang().get()));
		}
		return ValueOrError.General.of(Values.literal(aResult, aLiteral.datatype()));
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public UpperCase copy() {
		return new UpperCase(this);
	}
}
