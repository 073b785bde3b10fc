/*
 * Keeps a count index ordered by context and caches its single context. The cache starts at -3
 * (unknown). update resets it to -3 and clear sets it to -2. getSingleContext then fills it
 * lazily, and copy carries it along with the copied data. sum adds the counts of every entry.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancelCheck;

import java.io.IOException;

/**
 * <p>Default implementation of the {@link MutableContextIndex}.</p>
 *
 */
final class ContextIndexImpl extends AbstractNaryCountIndex<ContextCount> implements MutableContextIndex {

	/**
	 * The single context of this index; -3 when not yet computed, -2 when there is not exactly one context.
	 *
	 * @see #getSingleContext(CancelCheck)
	 */
	private long mContext;

	public ContextIndexImpl(final IndexedCollection<ContextCount> theData) {
		this(theData, -3L);
	}

	private ContextIndexImpl(final IndexedCollection<ContextCount> theData, final long theContext) {
		super(theData, IndexOrder.C, IndexUpdateFunctions.contextUpdate());

		mContext = theContext;
	}

	@Override
	public void clear() throws IndexException {
		super.clear();

		// An emptied index has zero entries, so -2 is known without a later scan.
		mContext = -2L;
	}

	@Override
	public MutableContextIndex copy() {
		return new ContextIndexImpl(mData.copy(), mContext);
	}

	@Override
	public IndexUpdater<ContextCount> update(final Options theOptions) throws IOException {
		// Reset before updating so the next getSingleContext recomputes from the changed data.
		mContext = -3L;

		return super.update(theOptions);
	}

	@Override
	public long getSingleContext(CancelCheck theCheck) {
		if (mContext == -3L) {
			// Only a size of exactly 1 reads the first entry's context; sizes 0 or 3 give -2.
			mContext = mData.size() == 1
				? CloseableIterator.first(mData.iterator(theCheck)).get().getContext()
				: -2L;
		}

		return mContext;
	}

	@Override
	public long sum(final CancelCheck theCheck) {
		// try-with-resources closes the iterator even if summing throws.
		try (CloseableIterator<ContextCount> aIter = iterator(theCheck)) {
			return Streams.stream(aIter)
			              .mapToLong(ContextCount::getCount)
			              .sum();
		}
	}
}
