/*
 * Core contract of expression trees. A node evaluates itself against a solution, exposes its
 * ordered children for visitors and rewrites, and dispatches a visitor to the overload of its own
 * kind. Rewriting works in place through setArgs and replaceArg, so a caller that must keep the
 * original tree should rewrite a copy.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.List;

/**
 * A node of a filter, bind or projection expression tree: a constant, a variable, an operator or a function over
 * its argument expressions.
 */
public interface Expression extends Copyable<Expression> {

	/**
	 * Accept the visitor, calling the visit method for the concrete kind of this expression.
	 *
	 * @param theVisitor the visitor
	 */
	void accept(ExpressionVisitor theVisitor);

	/**
	 * Evaluates this expression over the bindings of the given solution.
	 *
	 * @param theSolution the solution providing the values of the variables
	 * @return the value of the expression, or an error
	 */
	ValueOrError evaluate(ValueSolution theSolution);

	/**
	 * @return the arguments (children) of this expression, in order
	 */
	List<Expression> getArgs();

	/**
	 * Replaces the arguments of this expression.
	 *
	 * @param theArgs the new arguments
	 */
	void setArgs(List<Expression> theArgs);

	/**
	 * Replaces the given argument (matched by identity) with the new expression.
	 *
	 * @param theOldChild the argument to replace
	 * @param theNewChild its replacement
	 */
	void replaceArg(Expression theOldChild, Expression theNewChild);

	/**
	 * Implementations narrow the return type, as Constant and ErrorExpression do.
	 */
	@Override
	Expression copy();
}
