/*
 * Logical negation: an error from the argument gives Boolean Error, and any other value is
 * converted to its effective boolean value and negated.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * A not expression.
 */
public final class Not extends AbstractExpression {
	
	public Not(final Expression theArg) {
		super(theArg);
	}
	
	Not(final Not theNot) {
		super(theNot);
	}
	
	@Override
	public String toString() {
		return "Not(" + getArg() + ")";
	}
	
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public ValueOrError.Boolean evaluate(final ValueSolution theSoln) {

		ValueOrError aArgResult = getArg().evaluate(theSoln);

		// The error is checked before ebv, so an argument that fails to evaluate never reaches
		// neg.
		if (aArgResult.isError()) {
			return ValueOrError.Boolean.Error;
		}
		
		return EvalUtil.ebv(aArgResult).neg();
	}
	
	@Override
	public Not copy() {
		return new Not(this);
	}
}
