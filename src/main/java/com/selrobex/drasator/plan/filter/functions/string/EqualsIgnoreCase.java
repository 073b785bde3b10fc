/*
 * Compares two string-literal arguments for equality with case ignored and returns a boolean
 * ValueOrError. Non-string arguments, or a pair that EvalUtil.isCompatible rejects, give Error
 * rather than false.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.extensions.string.StringVocabulary;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public final class EqualsIgnoreCase extends AbstractFunction implements StringFunction {

	public EqualsIgnoreCase() {
		// Registered under two names only, with no keyword, and takes exactly two arguments.
		super(2, "http://www.w3.org/2003/11/swrlb#stringEqualIgnoreCase", StringVocabulary.equalsIgnoreCase.toString());
	}

	public EqualsIgnoreCase(Expression theLeft, Expression theRight) {
		this();

		mArgs = new Expression[]{theLeft,
		                         theRight};
	}

	private EqualsIgnoreCase(final EqualsIgnoreCase theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Compares two strings for equality, ignoring case differences.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertStringLiteral(theArgs[0]) || !assertStringLiteral(theArgs[1])) {
			return ValueOrError.Error;
		}

		Literal aLiteral = (Literal) theArgs[0];
		Literal aOtherLiteral = (Literal) theArgs[1];

		if (!EvalUtil.isCompatible(aLiteral, aOtherLiteral)) {
			return ValueOrError.Error;
		}

		// String.equalsIgnoreCase compares char by char after folding case, so "Abc" and "aBC"
		// match. Labels of different lengths never match, even when one is a multi-character case
		// form of the other.
		return ValueOrError.Boolean.of(aLiteral.label().equalsIgnoreCase(aOtherLiteral.label()));
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public EqualsIgnoreCase copy() {
		return new EqualsIgnoreCase(this);
	}
}
