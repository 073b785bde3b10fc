/*
 * A leaf expression that gives the shared error for every solution. Its copy is a fresh instance,
 * and it dispatches to the visitor's error overload.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * An expression that always evaluates to a type error.
 */
public class ErrorExpression extends AbstractExpression {

	public ErrorExpression() {
		super();
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError evaluate(final ValueSolution theSolution) {
		// The solution is ignored, so no variable is looked up.
		return ValueOrError.Error;
	}

	@Override
	public ErrorExpression copy() {
		return new ErrorExpression();
	}

	@Override
	public String toString() {
		return "Error";
	}
}
