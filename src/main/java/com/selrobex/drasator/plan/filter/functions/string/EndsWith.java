/*
 * Checks whether the first string argument's label ends with the second's label and returns the
 * answer as a boolean ValueOrError. Both arguments must be string literals and must pass
 * EvalUtil.isCompatible, or the result is Error. It is registered under the STRENDS keyword and
 * three function names, with an arity of two.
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

public final class EndsWith extends AbstractFunction implements StringFunction {

	public EndsWith() {
		super(2, "STRENDS", XPathFunctions.ends_with.toString(), "http://www.w3.org/2003/11/swrlb#endsWith", StringVocabulary.endsWith.toString());
	}

	public EndsWith(Expression theLeft, Expression theRight) {
		this();

		// The first expression is the input and the second is the suffix; swapping them reverses
		// the test.
		mArgs = new Expression[]{theLeft,
		                         theRight};
	}

	private EndsWith(final EndsWith theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Checks if a string ends with a specified suffix.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertStringLiteral(theArgs[0]) || !assertStringLiteral(theArgs[1])) {
			return ValueOrError.Error;
		}

		Literal aInput = (Literal) theArgs[0];
		Literal aCheck = (Literal) theArgs[1];

		if (!EvalUtil.isCompatible(aInput, aCheck)) {
			return ValueOrError.Error;
		}

		// Case-sensitive: "report.txt" with ".txt" gives true, with ".TXT" gives false, and an
		// empty suffix always gives true.
		return ValueOrError.Boolean.of(aInput.label().endsWith(aCheck.label()));
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public EndsWith copy() {
		return new EndsWith(this);
	}
}
