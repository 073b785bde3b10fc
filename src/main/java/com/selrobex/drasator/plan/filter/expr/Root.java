/*
 * Wraps a single expression, and its evaluate always returns Error without evaluating that
 * expression.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * Root
 */
public final class Root extends AbstractExpression {
	public Root(final Expression theArg) {
		super(theArg);
	}
	
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public ValueOrError evaluate(final ValueSolution theSoln) {
		return ValueOrError.Error;
	}

	@Override
	public Root copy() {
		// The copy shares the same child expression instance instead of copying it.
		return new Root(getArg());
	}
}
