/*
 * Turns the context index into a stream of solutions, one per entry of a skipping iterator over
 * that index. The constructor requires order C, derives the sort key from the context term and
 * builds the iterator over the reader, limited to the named graphs. computeNext and computeSkipTo
 * both pull an entry and pass it to convertToSolution. That method overwrites one shared mutable
 * solution and returns it, so every result is the same object. performReset rewinds the iterator,
 * and close releases the superclass state before the iterator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableContextCount;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Iterates over a scan of the {@link IndexOrder#C} index, where
 * {@link #computeSkipTo(Solution) skipping} is easy.
 * This operator will never contain more than one variable.
 */
final class ContextIndexScan extends AbstractScanOperator<MutableContextCount> {

	/**
	 * Yields one ContextCount per step. It is the only cursor here, so computeNext, computeSkipTo
	 * and performReset all move the same position.
	 */
	private final SkippingIterator<ContextCount> mIter;

	/**
	 * True only when the context term is a non-null variable. When false, convertToSolution leaves
	 * the bindings alone and sets only the multiplicity.
	 */
	private final boolean mSetContext;

	ContextIndexScan(final ExecutionContext theIndex,
	                 final IndexOrder theOrder,
	                 final QueryTerm theContext,
	                 final QuadContexts theNamedGraphs) throws OperatorException {
		// determineSortKey runs twice, once for the sort type and once for the skip-by value, so
		// both agree: -1 for a null or constant context, or the variable's name id.
		super(theIndex, SortType.by(determineSortKey(theContext)), IndexScanUtils.vars(theContext), theContext, theOrder, theNamedGraphs, IndexScanUtils.determineSkipBy(determineSortKey(theContext), null, null, null, theContext),
		      ContextCounts.mutable(0L, -1L));
		// getIndexOrder and the iterator below are fixed to C, so any other order is refused with
		// an IllegalArgumentException before the iterator is built.
		Preconditions.checkArgument(theOrder == IndexOrder.C);
		mSetContext = theContext != null && !theContext.isConstant();

		// always request counts when we have them
		mIter = IteratorBuilder.create(getReader(), IndexOrder.C,
		                               getReader().getOrders().contains(IndexOrder.C) ? IteratorBuilder.CountsRequired.Yes : IteratorBuilder.CountsRequired.No,
		                               theIndex.getMonitor())
				.contexts(mNamedGraphs)
				.iterator();
	}

	/**
	 * Builds a new scan with the same execution context, order and named graphs but a different
	 * context term. It gets its own iterator, which starts from the beginning rather than from
	 * this scan's position.
	 */
	public ContextIndexScan copyForTerms(final QueryTerm theContext) {
		return new ContextIndexScan(mExecutionContext, mOrder, theContext, mNamedGraphs);
	}

	/**
	 * A variable context named 3 gives 3; a null or constant context gives -1, which means there
	 * is no sort variable.
	 */
	private static int determineSortKey(QueryTerm theContext) {
		int idx = -1;
		if (theContext != null && !theContext.isConstant()) {
			idx = theContext.getName();
		}
		return idx;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * The subject, predicate and object are all null because this scan only reads contexts.
	 */
	@Override
	public QueryTerm getSubject() {
		return null;
	}

	@Override
	public QueryTerm getPredicate() {
		return null;
	}

	@Override
	public QueryTerm getObject() {
		return null;
	}

	@Override
	public IndexOrder getIndexOrder() {
		return IndexOrder.C;
	}

	@Override
	public String toString() {
		return "ContextIndexScan(" + (mContextVar == null ? "" : ", " + mContextVar) + ")";
	}

	/**
	 * Returns end of data once the iterator is exhausted. A caller that keeps a returned solution
	 * sees it change on the next call, because the same mutable instance is reused.
	 */
	@Override
	protected Solution computeNext() throws OperatorException {
		if (!mIter.hasNext()) {
			return endOfData();
		}

		final ContextCount aCount = mIter.next();
		return convertToSolution(aCount);
	}

	/**
	 * Copies the target's value for the context variable into the reusable skip key and moves the
	 * iterator to it. The lookup goes through mContextVar without a null check. If the skip fails
	 * the scan ends; otherwise the entry the iterator landed on is converted.
	 */
	@Override
	protected Solution computeSkipTo(final Solution theTarget) throws OperatorException {
		mSkipTarget.setContext(theTarget.get(mContextVar.getName()));
		if (!mIter.skipTo(mSkipTarget)) {
			return endOfData();
		}

		return convertToSolution(mIter.next());
	}

	/**
	 * For an entry with context value 42 and count 5, a scan with a context variable binds that
	 * variable to 42 and sets the multiplicity to 5. With a constant context, only the
	 * multiplicity becomes 5.
	 */
	Solution convertToSolution(final ContextCount theCount) throws OperatorException {
		if (mSetContext) {
			mMutableSolution.set(mContextVar.getName(), theCount.getContext());
		}

		mMutableSolution.setMultiplicity(theCount.getCount());

		return mMutableSolution;
	}

	@Override
	public void close() {
		super.close();
		mIter.close();
	}

	/**
	 * Only the iterator is rewound; the shared solution keeps its last values until the next
	 * conversion overwrites them.
	 */
	@Override
	protected void performReset() throws OperatorException {
		mIter.reset();
	}
}
