/*
 * Evaluates a service query lazily and hands its results out one per call. The first computeNext
 * asks the query for an iterator, silent or normal according to mIsSilent, and each later call
 * drains that iterator until endOfData. performReset either rewinds a resettable iterator or
 * closes it and clears mIter, so the next call evaluates the query again. close releases the same
 * iterator, and subclasses such as ServiceJoinOp reuse this field and lifecycle with their own
 * evaluation.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.service.ServiceOperator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;

import java.util.Set;

import shadow.com.google.common.google.common.base.Throwables;

/**
 * An operator which evaluates a service query.
 *
 */
class ServiceOperatorImpl extends AbstractOperator implements ServiceOperator {

	final ServiceQuery mQuery;
	/**
	 * Stays null until the first computeNext, and performReset sets it back to null to force a new
	 * evaluation; it is package-visible so a subclass can assign its own iterator.
	 */
	SolutionIterator<?> mIter = null;
	final PlanVarInfo mVarInfo;
	final boolean mIsSilent;

	ServiceOperatorImpl(final ExecutionContext theContext, SortType theSortType, final PlanVarInfo theVarInfo, final ServiceQuery theQuery, final boolean isSilent) {
		super(theContext, theSortType);
		mQuery = theQuery;
		mIsSilent = isSilent;
		mVarInfo = theVarInfo;
	}


	ServiceOperatorImpl(final ExecutionContext theContext, final PlanVarInfo theVarInfo, final ServiceQuery theQuery,
			final boolean isSilent) {
		this(theContext, SortType.UNSORTED, theVarInfo, theQuery, isSilent);
	}

	@Override
	public void close() throws OperatorException {
		AutoCloser.close(mIter);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		try {
			if (mIter == null) {
				// The argument operator and the assured variables are both null, so the query runs
				// standalone with no join inputs.
				mIter = mIsSilent
				        ? mQuery.evaluateSilent(mExecutionContext, null, mVarInfo, null)
				        : mQuery.evaluate(mExecutionContext, null, mVarInfo, null);
			}

			checkCanceled();

			if (mIter.hasNext()) {
				return mIter.next();
			}

			return endOfData();
		}
		catch (Exception e) {
			// An OperatorException passes through unchanged, so it is never wrapped twice.
			Throwables.throwIfInstanceOf(e, OperatorException.class);

			// Wrap the exception for consistent handling of exceptions by the Operator framework.
			throw new OperatorException(e);
		}
	}

	@Override
	public Set<Integer> getVars() {
		// Every variable of the query is reported both here and as bound.
		return mQuery.getAllVars();
	}

	@Override
	public Set<Integer> getBoundVars() {
		return mQuery.getAllVars();
	}

	@Override
	public ServiceQuery getServiceQuery() {
		return mQuery;
	}

	/**
	 * {@inheritDoc}
	 * <br/>
	 * If the backing implementation is a {@link ResetableSolutionIterator}, then it is reset, otherwise the iterator is closed
	 * and a new one is fetched next time around.
	 */
	@Override
	protected void performReset() throws OperatorException {
		if (mIter instanceof ResetableSolutionIterator) {
			((ResetableSolutionIterator) mIter).reset();
		}
		else if (mIter != null) {
			// Closed before being cleared so its resources are released; the next computeNext then
			// re-runs the query.
			mIter.close();

			mIter = null;
		}
	}

	@Override
	public LazyValues mayGenerateLazyValues() {
		return getServiceQuery().generatesValues();
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
