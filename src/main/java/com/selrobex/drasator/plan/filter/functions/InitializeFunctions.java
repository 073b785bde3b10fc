/*
 * Walks an expression tree before evaluation, initializing each node that is a Function and
 * handing each Compare node the comparator given to the constructor.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.Compare;

/**
 * Prepares an expression for its evaluation: initializes its functions (e.g. NOW takes the current time, REGEX drops
 * its compiled pattern) and sets the literal comparator its comparisons use.
 */
public final class InitializeFunctions extends BaseExpressionVisitor {

	private final LiteralComparator mLiteralComparator;

	public InitializeFunctions(final LiteralComparator theLiteralComparator) {
		mLiteralComparator = theLiteralComparator;
	}

	@Override
	protected void defaultVisit(final Expression theExpr) {
		// Nodes that are not functions pass through unchanged.
		if (theExpr instanceof Function) {
			((Function) theExpr).initialize();
		}
	}

	@Override
	public void visit(final Compare theExpr) {
		// The comparator is set first, so it is in place before the base visitor goes on with this
		// node.
		theExpr.setLiteralComparator(mLiteralComparator);
		super.visit(theExpr);
	}
}
