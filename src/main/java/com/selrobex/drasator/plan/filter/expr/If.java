package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.Function;

import java.util.Collections;
import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * If condition
 */
public final class If extends AbstractExpression implements Function {
	/**
	 * Create a new If with the empty list of arguments
	 */
	public If() {
		// The no-argument form starts with no arguments; toString and evaluate read three, so the
		// arguments must be set first.
		super(Collections.<Expression>emptyList());
	}
	
	/**
	 * Create a new If expression with these args
	 *
	 * @param theCondition a condition for which to choose
	 * @param theThen      a then result
	 * @param theElse      an else result
	 */
	public If(final Expression theCondition, final Expression theThen, final Expression theElse) {
		super(Lists.newArrayList(theCondition, theThen, theElse));
	}
	
	private If(final If theProvider) {
		super(theProvider);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return "Evaluates a condition and returns one of two values based on the result of the condition.";
	}
	
	@Override
	public String toString() {
		List<Expression> aArgs = getArgs();
		
		return "If(" + aArgs.get(0) + " ? " + aArgs.get(1) + ": " + aArgs.get(2) + ")";
	}
	
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public ValueOrError evaluate(final ValueSolution theSoln) {
		List<Expression> aArgs = getArgs();
		
		// The condition is reduced to its effective boolean value before a branch is chosen.
		ValueOrError.Boolean aFirst = EvalUtil.ebv(aArgs.get(0).evaluate(theSoln));
		
		// An error in the condition is returned as-is, and neither branch is evaluated.
		if (aFirst.isError()) {
			return aFirst;
		}
		
		// Only the chosen branch is evaluated, so an error in the other branch never shows.
		return aFirst.isTrue()
			   ? aArgs.get(1).evaluate(theSoln)
			   : aArgs.get(2).evaluate(theSoln);
	}
	
	@Override
	public String getName() {
		return "IF";
	}
	
	@Override
	public List<String> getNames() {
		return Collections.singletonList(getName());
	}
	
	@Override
	public If copy() {
		return new If(this);
	}
}
