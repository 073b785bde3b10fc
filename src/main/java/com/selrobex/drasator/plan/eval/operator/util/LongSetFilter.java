/*
 * Backs a distinct-longs filter with an HPPC LongHashSet: add tells whether the value was new, and
 * test checks membership without adding.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.LongHashSet;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;

/**
 * A {@link DistinctLongsFilter} on the heap, which grows as needed.
 */
public final class LongSetFilter implements DistinctLongsFilter {

	private final LongHashSet mSet = new LongHashSet();

	/**
	 * @return a factory of filters on the heap; their memory is not tracked
	 */
	public static DistinctLongsFilterFactory factory() {
		// The tracker the caller passes is ignored, so these filters are never counted against
		// tracked memory.
		return theTracker -> new LongSetFilter();
	}

	@Override
	public boolean add(final long theValue) {
		return mSet.add(theValue);
	}

	@Override
	public boolean test(final long theValue) {
		return mSet.contains(theValue);
	}

	@Override
	public void reset() {
		mSet.clear();
	}

	@Override
	public void dispose() {
		// release drops the set's buffers, while reset only empties the set for reuse.
		mSet.release();
	}
}
