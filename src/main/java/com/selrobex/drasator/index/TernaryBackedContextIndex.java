/*
 * Exposes the contexts held in a wrapped TernaryIndex as a read-only context index. Reads open an
 * iterator over the wrapped quads, mostly bounded by quads that fix only the context position, and
 * most of them pass it through GroupingIteratorBuilder so that quads come back as ContextCount
 * entries. Copy, update, clear and persist all throw IllegalStateException rather than change
 * anything.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;

/**
 * Wrap a Ternary index to provide a list of Contexts.
 * This index can only be read from.
 */
public class TernaryBackedContextIndex implements MutableContextIndex {

	/**
	 * Source of every read; this class never writes through it.
	 */
	private final TernaryIndex mTernaryIndex;
	
	/**
	 * Null when built with the public constructor; only the protected constructor sets it.
	 */
	protected final String mName;
	
	protected TernaryBackedContextIndex(TernaryIndex theTernaryIndex, String theName) {
		mTernaryIndex = theTernaryIndex;
		mName = theName;
	}
	
	public TernaryBackedContextIndex(TernaryIndex theTernaryIndex) {
		mTernaryIndex = theTernaryIndex;
		mName = null;
	}
	
	/**
	 * Returns the exception instead of throwing it, so callers write throw throwImmutable() and
	 * the compiler sees that those methods never complete normally.
	 */
	static RuntimeException throwImmutable() {
		return new IllegalStateException("This indexed collection is immutable");
	}
	
	@Override
	public MutableContextIndex copy() {
		throw throwImmutable();
	}

	@Override
	public IndexUpdater<ContextCount> update(Options theOptions) {
		throw throwImmutable();
	}

	@Override
	public void clear() throws IndexException {
		throw throwImmutable();
	}

	@Override
	public void persist() throws IndexException {
		throw throwImmutable();
	}

	@Override
	public long getSingleContext(CancelCheck theCheck) {
		// Returns -2 when the index holds no context or more than one, and the context id only
		// when exactly one exists; reading at most two grouped entries is enough to decide.
		// Try-with-resources closes the iterator on every return path.
		try (SkippingIterator<ContextCount> aIter = GroupingIteratorBuilder.selectGroupingContextIterator(mTernaryIndex.iterator(ReadOptions.CACHE_REUSE, theCheck))) {
			if (!aIter.hasNext()) {
				return -2L;
			}
			else {
				long aFirstContext = aIter.next().getContext();
				return aIter.hasNext()
				       ? -2L
				       : aFirstContext;
			}
		}
	}

	@Override
	public long count(ContextCount theElement, CancelCheck theCheck) {
		// scan forward for matching context
		try (SkippingIterator<ContextCount> aIter = GroupingIteratorBuilder.selectCountingContextIterator(mTernaryIndex.iterator(Quads.create(0L, 0L, 0L, theElement.getContext()), ReadOptions.DISABLE_CACHE_REUSE_QUAD, theCheck))) {
			if (aIter.hasNext()) {
				ContextCount aCount = aIter.next();
				// The iterator starts at the first entry at or after the begin quad, so the id
				// must be compared: asking for context 7 when only 5 and 9 exist yields the entry
				// for 9 and a result of 0.
				return aCount.getContext() == theElement.getContext() ? aCount.getCount() : 0L;
			}
			else {
				return 0L;
			}
		}
	}

	@Override
	public boolean contains(ContextCount theElement, CancelCheck theCheck) {
		// check for existence of suffix
		try (SkippingIterator<Quad> aIter = mTernaryIndex.iterator(Quads.create(0L, 0L, 0L, theElement.getContext()), ReadOptions.CACHE_REUSE, theCheck)) {
			// Uses the same seek as count but over raw quads, without grouping: the context exists
			// only if the first quad reached carries exactly that id.
			return aIter.hasNext() && (aIter.next().getContext() == theElement.getContext());
		}
	}

	@Override
	public Comparator<ContextCount> comparator() {
		return IndexComparators.Contexts.get();
	}

	@Override
	public SkippingIterator<ContextCount> iterator(ReadOptions readOpts, CancelCheck theCheck) {
		return GroupingIteratorBuilder.selectCountingContextIterator(mTernaryIndex.iterator(readOpts, theCheck));
	}

	@Override
	public SkippingIterator<ContextCount> iterator(ContextCount theBegin, ContextCount theEnd, ReadOptions readOpts, CancelCheck theCheck) {
		// A wildcard begin widens the lower bound to 0 and a wildcard end widens the upper bound
		// to Long.MAX_VALUE. The first three positions always span their full range, so each
		// selected context includes all of its quads.
		long beginCtx = ID.isWildcard(theBegin.getContext()) ? 0L : theBegin.getContext();
		long endCtx = ID.isWildcard(theEnd.getContext()) ? Long.MAX_VALUE : theEnd.getContext();
		return GroupingIteratorBuilder.selectCountingContextIterator(
			mTernaryIndex.iterator(
			  Quads.create(0L, 0L, 0L, beginCtx),
			  Quads.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, endCtx),
			  readOpts, theCheck
			)
		);
	}

	@Override
	public SkippingIterator<ContextCount> iterator(ContextCount theBegin, ReadOptions readOpts, CancelCheck theCheck) {
		// Only the lower bound comes from theBegin; the upper bound is the maximum quad, so
		// iteration runs to the end of the index.
		long beginCtx = ID.isWildcard(theBegin.getContext()) ? 0L : theBegin.getContext();
		return GroupingIteratorBuilder.selectCountingContextIterator(
			mTernaryIndex.iterator(
			  Quads.create(0L, 0L, 0L, beginCtx),
			  Quads.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE),
			  readOpts, theCheck
			)
		);
	}
	
	@Override
	public IndexOrder order() {
		return IndexOrder.C;
	}

	/**
	 * Does not dispose the wrapped ternary index.
	 */
	@Override
	public void dispose() {
		// Nothing
	}

}
