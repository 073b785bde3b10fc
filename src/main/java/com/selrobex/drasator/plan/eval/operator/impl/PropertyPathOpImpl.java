/*
 * Turns a ReachableNodeIterator into an operator. Each node the iterator yields becomes a solution
 * binding the end variable, plus the current start and context when those are variables. One
 * solution object is reused for every result, and the variable set is fixed at construction. Skips
 * by start node go to the iterator when the operator is sorted on the start variable.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.query.paths.ReachableNodeIterator;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The operator of a property path: a solution for each pair of start node and node reachable from it given by the
 * iterator, with the start bound to the start variable (if it is one), the node to the end variable and the graph to
 * the context variable (if there is one).
 */
final class PropertyPathOpImpl extends AbstractOperator implements PropertyPathOperator, BindsVariables {

	private final ReachableNodeIterator mIterator;

	private final QueryTerm mStart;

	private final int mEndVar;

	private final QueryTerm mContext;

	/**
	 * Holds the start, end and context variables in that order, each only when it is a variable.
	 * The builder drops duplicates, so a start variable equal to the end variable appears once.
	 */
	private final ImmutableSet<Integer> mVars;

	/**
	 * Returned by every computeNext, so each result is overwritten by the next call; a caller that
	 * keeps one must copy it.
	 */
	private final Solution mSolution;

	PropertyPathOpImpl(final ExecutionContext theExecContext,
	                   final ReachableNodeIterator theIterator,
	                   final SortType theSortType,
	                   final QueryTerm theStart,
	                   final int theEndVar,
	                   final QueryTerm theContext) {
		super(theExecContext, theSortType);
		mIterator = theIterator;
		mStart = theStart;
		mEndVar = theEndVar;
		mContext = theContext;

		final ImmutableSet.Builder<Integer> aVars = ImmutableSet.builder();
		if (theStart.isVariable()) {
			aVars.add(theStart.getName());
		}
		aVars.add(theEndVar);
		if (Expressions.isVariable(theContext)) {
			aVars.add(theContext.getName());
		}
		mVars = aVars.build();
		mSolution = theExecContext.getSolutionFactory().variables(mVars).newSolution();
	}

	@Override
	public QueryTerm getStart() {
		return mStart;
	}

	/**
	 * Builds a new variable term on each call, since only the variable index is stored.
	 */
	@Override
	public QueryTerm getEnd() {
		return Expressions.variable(mEndVar);
	}

	@Override
	public QueryTerm getContext() {
		return mContext;
	}

	@Override
	public Operator getStartOperator() {
		return mIterator.getStartOperator();
	}

	@Override
	public Set<Integer> getVars() {
		return mVars;
	}

	@Override
	public Set<Integer> getBoundVars() {
		return mVars;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected Solution computeNext() {
		checkCanceled();

		if (!mIterator.hasNext()) {
			return endOfData();
		}

		final long aEnd = mIterator.next();

		// Clearing first removes the bindings of the previous result, since the same solution
		// object is refilled.
		mSolution.clear();
		if (mStart.isVariable()) {
			mSolution.set(mStart.getName(), mIterator.getCurrentStart());
		}
		mSolution.set(mEndVar, aEnd);
		if (Expressions.isVariable(mContext)) {
			mSolution.set(mContext.getName(), mIterator.getCurrentContext());
		}

		return mSolution;
	}

	@Override
	protected Solution computeSkipTo(final Solution theSolution) {
		// the solutions come sorted by their start nodes, so a skip by the start goes to the iterator
		if (mStart.isVariable() && mSortType.getSingleSortKey() == mStart.getName()) {
			// theSolution's start value becomes the iterator's target. When the iterator has no
			// start left the operator ends; otherwise the pair it lands on is built as usual.
			if (!mIterator.skipTo(theSolution.get(mStart.getName()))) {
				return endOfData();
			}
			return computeNext();
		}

		// Any other skip, for example one on the end variable, goes to the base class.
		return super.computeSkipTo(theSolution);
	}

	@Override
	protected void performReset() {
		mIterator.reset();
	}

	@Override
	public void close() {
		mIterator.close();
		super.close();
	}

	/**
	 * The copy takes over the iterator (started over) of this operator, which is closed.
	 */
	@Override
	public PropertyPathOperator copy() {
		// Only the operator's own resources are closed, not mIterator. The iterator is reset and
		// handed to the new operator along with the same start, end, context and sort type.
		super.close();
		mIterator.reset();

		return new PropertyPathOpImpl(mExecutionContext, mIterator, mSortType, mStart, mEndVar, mContext);
	}

	@Override
	public String toString() {
		return "PropertyPath(start=" + mStart + ", end=" + Expressions.variable(mEndVar) + (mContext == null ? "" : ", context=" + mContext) + ")";
	}
}
