package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.ResettableIterators;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Iterator;

/**
 * A group-by algorithm that buffers a group in memory and yields an iterator over the in-memory
 * group as its results.
 */
class EagerUnsortedGroupify<I extends Iterator<Solution>, B extends SolutionSequence.Builder>
	extends TrackableAlgorithm<I> {

	private final SolutionSequence.BuilderFactory<B> mGroupBuilderFactory;

	EagerUnsortedGroupify(final SolutionSequence.BuilderFactory<B> theGroupBuilderFactory, final OperationTracker theTracker) {
		super(theTracker);
		mGroupBuilderFactory = theGroupBuilderFactory;
	}

	@Override
	public ResettableIterator<Solution> groupify(final I theArg) throws OperatorException {
		// short-circuit when there is nothing to groupify
		if (!theArg.hasNext()) {
			return SkippingIterators.emptyIterator();
		}

		// otherwise, we're stuck computing the entire operation ahead of time:
		SolutionSequence aGroupedSequence;
		// The builder is closed when this block ends, but the sequence it built outlives it. That
		// sequence is closed through the returned iterator's close action.
		try (final B aBuilder = mGroupBuilderFactory.get(mTracker)) {
			// Every remaining input solution is buffered before any result is returned, so memory
			// use grows with the size of the input.
			theArg.forEachRemaining(aBuilder::add);
			aGroupedSequence = aBuilder.build();
		}

		return ResettableIterators.fromIterable(aGroupedSequence, aGroupedSequence::close);
	}
}
