/*
 * A TOP operator with no real input, built on AbstractTopOp. It is built from an execution
 * context, a variable, a context variable, contexts, and a filter: either a set of class and
 * property IDs or a LongPredicate. copyForArgument never replaces the argument.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractTopOp;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;

import java.util.function.LongPredicate;

import shadow.com.google.common.google.common.base.Preconditions;

class TopOp extends AbstractTopOp implements ReasoningOperator {

	protected TopOp(final LongSet theClassesAndProperties, final ExecutionContext theIndex, final QueryTerm theObject, final QueryTerm theContext, final ScopedDataset theContexts) {
		super(theIndex, theObject, theContext, theContexts, theClassesAndProperties);
	}

	/**
	 * Takes QuadContexts and a ready LongPredicate instead of a ScopedDataset and an ID set.
	 */
	private TopOp(ExecutionContext theExecCxt, QueryTerm theVariable, QueryTerm theContextVar, QuadContexts theContexts, LongPredicate theFilter) {
		super(theExecCxt, theVariable, theContextVar, theContexts, theFilter);
	}

	@Override
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		// Preconditions throws IllegalArgumentException for any argument other than the current
		// one; otherwise nothing changes, so the same instance is returned.
		Preconditions.checkArgument(mArg == theArg, "TOP operators should not have arguments");
		return this;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
