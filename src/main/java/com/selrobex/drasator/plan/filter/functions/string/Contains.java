/*
 * Tests whether the first string argument's label contains the second's label, and returns the
 * answer as a boolean ValueOrError. If either argument is not a string literal, or
 * EvalUtil.isCompatible rejects the pair, the result is Error rather than false.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.extensions.string.StringVocabulary;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public final class Contains extends AbstractFunction implements StringFunction {

	public Contains() {
		super(2, "CONTAINS", XPathFunctions.contains.toString(), "http://www.w3.org/2003/11/swrlb#contains", StringVocabulary.contains.toString());
	}

	public Contains(Expression theLeft, Expression theRight) {
		this();

		// Order matters: the first expression is the string searched, and the second is the
		// substring looked for.
		mArgs = new Expression[]{theLeft,
		                         theRight};
	}

	private Contains(final Contains theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Checks if a string contains a specified substring.";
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

		// Case-sensitive String.contains: "foobar" with "oba" gives true, and an empty second
		// label always gives true.
		return ValueOrError.Boolean.of(aLiteral.label().contains(aOtherLiteral.label()));
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Contains copy() {
		return new Contains(this);
	}
}
