/*
 * Base of the GROUP BY algorithms over solution batches. The constructor lays the aggregate map
 * out as two parallel arrays, the aggregates and their output variables, in the map's iteration
 * order, and starts the output variable set with those outputs. Subclasses pass row ranges of
 * input batches to aggregateBatch and call resetAggregates between groups; reset also resets the
 * input operator with the given bound, and close closes every aggregate.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.eval.vector.aggregates.BatchAggregate;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of the algorithms computing the aggregates of a GROUP BY over batches: holds the aggregates with their output
 * variables, and aggregates ranges of rows of the input batches into them.
 */
abstract class AbstractGroupByAlgorithm implements GroupByAlgorithm {

	protected final BatchOpContext mContext;

	protected final BatchOperator mArg;

	/**
	 * The variables of the output batches: the output variables of the aggregates (and the group variables, added
	 * by the subclasses).
	 */
	protected final Set<Integer> mOutputArgSet = new LinkedHashSet<>();

	protected final BatchAggregate[] mBatchAggregates;

	/**
	 * The output variable of each aggregate, in the order of {@link #mBatchAggregates}.
	 */
	protected final int[] mAggregateOutVars;

	protected AbstractGroupByAlgorithm(final BatchOpContext theContext,
	                                   final BatchOperator theArg,
	                                   final Map<Integer, BatchAggregate> theAggregates) {
		mContext = theContext;
		mArg = theArg;
		mBatchAggregates = new BatchAggregate[theAggregates.size()];
		mAggregateOutVars = new int[theAggregates.size()];

		int i = 0;
		// The shared index keeps the two arrays aligned: the variable and the aggregate of the
		// k-th entry both sit at position k.
		for (Map.Entry<Integer, BatchAggregate> aEntry : theAggregates.entrySet()) {
			mAggregateOutVars[i] = aEntry.getKey();
			mBatchAggregates[i] = aEntry.getValue();
			mOutputArgSet.add(aEntry.getKey());
			i++;
		}
	}

	/**
	 * Aggregates the rows of the given range of the selection of the batch; the selection of the batch is not
	 * changed.
	 *
	 * @param theBatch the batch
	 * @param theStart the first row (position in the selection)
	 * @param theLength the number of rows
	 */
	protected void aggregateBatch(final SolutionBatch theBatch, final short theStart, final short theLength) {
		if (theLength <= 0) {
			return;
		}

		SolutionBatch aRows = theBatch;
		// A copy is made only when the range is part of the batch, so the caller's selection is
		// left as it was; start 0 with length equal to the batch size uses the batch itself.
		if (theStart != 0 || theLength != theBatch.size()) {
			aRows = theBatch.shallowCopy();
			aRows.select(theStart, theLength);
		}

		// an aggregate may narrow the selection of the rows it is given (a DISTINCT one keeps the new values), so with
		// several aggregates each is given its own selection over the rows
		final boolean aShared = mBatchAggregates.length > 1;
		for (BatchAggregate aAggregate : mBatchAggregates) {
			// With three aggregates, three shallow copies are made, each starting from the same
			// selected range.
			aAggregate.aggregate(aShared ? aRows.shallowCopy() : aRows);
		}
	}

	/**
	 * Resets the state of the aggregates for a new group.
	 */
	protected void resetAggregates() {
		for (BatchAggregate aAggregate : mBatchAggregates) {
			aAggregate.reset();
		}
	}

	@Override
	public void reset(final long theInclusiveBound) {
		mArg.reset(theInclusiveBound);
		resetAggregates();
	}

	@Override
	public void close() {
		AutoCloser.close(mBatchAggregates);
	}
}
