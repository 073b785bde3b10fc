/*
 * Logical OR with SPARQL-style error handling. It implements AllowsUnboundVariables, so an error
 * from the left side does not settle the result.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;

/**
 * OR
 */
public final class Or extends AbstractExpression implements AllowsUnboundVariables {
	public Or(final Expression theLeftArg, final Expression theRightArg) {
		super(theLeftArg, theRightArg);
	}
	
	private Or(final Or theOr) {
		super(theOr);
	}
	
	@Override
	public String toString() {
		return "Or(" + getFirstArg() + ", " + getSecondArg() + ")";
	}
	
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public ValueOrError.Boolean evaluate(final ValueSolution theSoln) {
		ValueOrError.Boolean aFirst = EvalUtil.ebv(getFirstArg().evaluate(theSoln));
		
		// True on the left short-circuits. False on the left returns the right result as is. Error
		// on the left gives True only when the right is True. For example, Error OR true gives
		// True, and Error OR false gives Error.
		switch (aFirst) {
			case True: return ValueOrError.Boolean.True;
			case False: return EvalUtil.ebv(getSecondArg().evaluate(theSoln));
			case Error: default: return EvalUtil.ebv(getSecondArg().evaluate(theSoln)).isTrue() ? ValueOrError.Boolean.True : ValueOrError.Boolean.Error;
		}
	}
	
	@Override
	public Or copy() {
		return new Or(this);
	}
}
