/*
 * Case-insensitive substring test: it lowercases both labels before calling String.contains and
 * returns a boolean ValueOrError. Non-string arguments, or a pair that EvalUtil.isCompatible
 * rejects, give Error.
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

public final class ContainsIgnoreCase extends AbstractFunction implements StringFunction {

	public ContainsIgnoreCase() {
		// Registered under two names only, with no keyword, and takes exactly two arguments.
		super(2, "http://www.w3.org/2003/11/swrlb#containsIgnoreCase", StringVocabulary.containsIgnoreCase.toString());
	}

	public ContainsIgnoreCase(Expression theLeft, Expression theRight) {
		this();

		mArgs = new Expression[]{theLeft,
		                         theRight};
	}

	private ContainsIgnoreCase(final ContainsIgnoreCase theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Checks if a string contains a specified substring, ignoring case differences.";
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

		// toLowerCase() follows the default locale's rules. Example: "Hello World" with "WORLD"
		// gives true, because both are lowercased before the search.
		return ValueOrError.Boolean.of(aLiteral.label().toLowerCase().contains(aOtherLiteral.label().toLowerCase()));
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ContainsIgnoreCase copy() {
		return new ContainsIgnoreCase(this);
	}
}
