/*
 * Keeps a stack of the expressions whose arguments are being visited, so getParent during any
 * visit returns the direct parent. visitWithArgs pushes a node before descending into its
 * arguments and pops it after. The node itself reaches defaultVisit only after the pop, when the
 * top of the stack is again the node's own parent.
 */
package com.selrobex.drasator.plan.filter;

import java.util.ArrayDeque;
import java.util.Deque;

import com.selrobex.drasator.plan.filter.expr.Root;

/**
 * An {@link BaseExpressionVisitor} that knows the parent of the expression being visited, so that a visitor can
 * replace an expression in its parent with {@link Expression#replaceArg(Expression, Expression)}.
 */
public class ParentAwareExpressionVisitor extends BaseExpressionVisitor {

	/**
	 * The expressions whose arguments are being visited, innermost first.
	 */
	private final Deque<Expression> mParents = new ArrayDeque<>();

	/**
	 * @return the parent of the expression being visited, or null for the expression the visit started at
	 */
	protected Expression getParent() {
		return mParents.peek();
	}

	@Override
	protected void visitWithArgs(final Expression theExpression) {
		mParents.push(theExpression);
		try {
			for (Expression aArg : theExpression.getArgs()) {
				aArg.accept(this);
			}
		}
		finally {
			// Popping in finally keeps the stack balanced if a visit throws, so the visitor can be
			// reused afterwards.
			mParents.pop();
		}

		defaultVisit(theExpression);
	}

	/**
	 * The root only holds the expression visited (see {@link Expressions#apply}), so that it can be replaced in it: its
	 * argument is visited with the root as parent, the root itself is not.
	 */
	@Override
	public void visit(final Root theExpr) {
		mParents.push(theExpr);
		try {
			theExpr.getArg().accept(this);
		}
		finally {
			mParents.pop();
		}
	}
}
