/*
 * Lowercases one string-literal argument. If lowercasing changes nothing, it returns the input
 * literal itself. Otherwise it builds a new literal that keeps a language tag but is plain when
 * untagged. Non-string input gives ValueOrError.Error.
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

public final class LowerCase extends AbstractFunction implements StringFunction, ReturnsString  {

	/**
	 * Package-private, so code outside the package gets an instance through the public
	 * one-argument constructor or copy().
	 */
	LowerCase() {
		super(1, "LCASE", XPathFunctions.lower_case.toString(), "http://www.w3.org/2003/11/swrlb#lowerCase", StringVocabulary.lowerCase.toString());
	}

	public LowerCase(final Expression theArg) {
		this();

		setArgs(Lists.newArrayList(theArg));
	}

	private LowerCase(final LowerCase theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Converts all characters in a string to lowercase.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		final Literal aLiteral = (Literal) theArgs[0];
		final String aLabel = aLiteral.label();
		// toLowerCase() follows the default locale's case rules.
		final String aResult = aLabel.toLowerCase();

		// toLowerCase returns the same instance when nothing changed, so the input literal can be reused
		if (aResult == aLabel) {
			return ValueOrError.General.of(aLiteral);
		}

		// Example: "ABC"@en becomes "abc"@en, and an untagged "ABC" becomes a plain "abc" without
		// the input's datatype. An unchanged label keeps the original literal, datatype included.
		if (Literal.isLanguageLiteral(aLiteral)) {
			return ValueOrError.General.of(Values.literal(aResult, aLiteral.lang().get()));
		}
		else {
			return ValueOrError.General.of(Values.literal(aResult));
		}
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public LowerCase copy() {
		return new LowerCase(this);
	}
}
