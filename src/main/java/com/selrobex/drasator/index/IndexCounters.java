package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.drasator.index.memory.MemIndexUtils;

/**
 * Helpers that turn a quad stream into context, unary and binary counts, either pushed to
 * listeners or collected into in-memory sorted arrays.
 */
public class IndexCounters {

	/**
	 * Create an {@link IndexCounter} that may optionally be notified of counter changes in real time.
	 * 
	 * @param theOrder the index order
	 * @param theBinaryListener optional {@link Indexer} to receive {@link BinaryCount} values
	 * @param theUnaryListener optional {@link Indexer} to receive {@link UnaryCount} values
	 * @param theContextListener optional {@link Indexer} to receive {@link ContextCount} values
	 * @return an {@link IndexCounter} that invokes the specified listeners (if any)
	 */
	public static IndexCounter create(final IndexOrder theOrder, final Indexer<BinaryCount,?> theBinaryListener,
	                                  final Indexer<UnaryCount,?> theUnaryListener, final Indexer<ContextCount,?> theContextListener) {
		return new IndexCounterWithListeners(theOrder, theBinaryListener, theUnaryListener, theContextListener);
	}

	/**
	 * Create in-memory {@link SortedArray} counters for the supplied {@link IndexOrder} and iterate over the sorted quads to
	 * update the counters.
	 * 
	 * @param theQuads quad source
	 * @param theBinaryOrder optional binary order
	 * @param theUnaryOrder optional unary order
	 * @param theContextOrder optional context order
	 * @return <code>{@link IndexCounterResult}</code>
	 */
	public static IndexCounterResult countAll(final SkippingIterable<Quad> theQuads, final IndexOrder theBinaryOrder,
	                                          final IndexOrder theUnaryOrder, final IndexOrder theContextOrder) {
		assert theBinaryOrder != null || theUnaryOrder != null || theContextOrder != null : "No order specified";
		assert theBinaryOrder == null || theBinaryOrder.isBinary() : "not a binary index order";
		assert theUnaryOrder == null || theUnaryOrder.isUnary() : "not a unary index order";
		// One counter feeds the binary and unary listeners from the same first value, so both
		// orders must pick their pair the same way.
		assert theUnaryOrder == null || theBinaryOrder == null || PairSelector.getSelector(theBinaryOrder) == PairSelector.getSelector(theUnaryOrder) : "conflicting binary and unary order";

		// The counter takes its first and second positions from this order's pair selector.
		// Context-only counting falls back to the context order.
		IndexOrder aOrder = theBinaryOrder != null ? theBinaryOrder : theUnaryOrder != null ? theUnaryOrder : theContextOrder;
		SortedArray<BinaryCount> aBinaryCounts = theBinaryOrder != null ? MemIndexUtils.createBinaryArray(theBinaryOrder) : null;
		SortedArray<UnaryCount> aUnaryCounts = theUnaryOrder != null ? MemIndexUtils.createUnaryArray(theUnaryOrder) : null;
		SortedArray<ContextCount> aContextCounts = theContextOrder != null ? MemIndexUtils.createContextCountArray() : null;

		IndexUpdater<BinaryCount> aBinaryUpdater = theBinaryOrder != null ? IndexUpdaters.sortedArrayBuilder(aBinaryCounts) : null;
		IndexUpdater<UnaryCount> aUnaryUpdater = theUnaryOrder != null ? IndexUpdaters.sortedArrayBuilder(aUnaryCounts) : null;
		IndexUpdater<ContextCount> aContextUpdater = theContextOrder != null ? IndexUpdaters.sortedArrayBuilder(aContextCounts) : null;

		IndexCounter aCounter = create(aOrder, aBinaryUpdater, aUnaryUpdater, aContextUpdater);

		// try-with-resources closes the quad iterator even if a listener throws while counting.
		try (CloseableIterator<Quad> aIter = theQuads.iterator()) {
			aIter.forEachRemaining(aCounter::added);
		}
		// Counts for the last group are only emitted here, and each updater is finished before the
		// arrays are returned.
		aCounter.finish();

		// Arrays for orders passed as null stay null.
		return new IndexCounterResult(aBinaryCounts, aUnaryCounts, aContextCounts);
	}

	/**
	 * Counts consecutive runs of quads sharing context, first and second values, and emits a count
	 * when its run ends. Only input grouped by context, then first, then second gives one count
	 * per key. Otherwise a key is emitted once per run.
	 */
	private static class IndexCounterWithListeners extends IndexListenerBase<Quad>
		implements IndexCounter {

		private final PairSelector mPairSelector;
		private final Indexer<BinaryCount,?> mBinaryListener;
		private final Indexer<UnaryCount,?> mUnaryListener;
		private final Indexer<ContextCount,?> mContextListener;

		/**
		 * Current count state
		 */
		private long first = 0L; // first value
		private long second = 0L; // second value
		private long context = 0L; // current context
		private long contextCount = 0L; // current context count
		private long firstCount = 0L; // first value count
		private long secondCount = 0L; // second value count

		private IndexCounterWithListeners(final IndexOrder theOrder, final Indexer<BinaryCount,?> theBinaryListener,
		                                  final Indexer<UnaryCount,?> theUnaryListener, final Indexer<ContextCount,?> theContextListener) {
			mPairSelector = PairSelector.getSelector(theOrder);
			mBinaryListener = theBinaryListener;
			mUnaryListener = theUnaryListener;
			mContextListener = theContextListener;
			assert mBinaryListener != null || mUnaryListener != null || mContextListener != null : "No listener provided";
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.selrobex.drasator.index.IndexListener#added(java.lang.Object)
		 */
		@Override
		public void added(final Quad aQuad) {
			count(aQuad, 1);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.selrobex.drasator.index.IndexListener#removed(java.lang.Object)
		 */
		@Override
		public void removed(final Quad aQuad) {
			count(aQuad, -1);
		}

		/**
		 * Updates the current count state with the <code>theIncrement</code> value, notifying
		 * <code>{@link IndexListener}</code>s as needed.
		 * 
		 * @param aQuad
		 * @param theIncrement
		 */
		@Override
		public void count(final Quad aQuad, final int theIncrement) {
			try {
				// get the position of primary and secondary
				long x = mPairSelector.first(aQuad);
				long y = mPairSelector.second(aQuad);
				long c = aQuad.getContext();

				// A new context closes all three levels. First and second restart at the new
				// quad's values. E.g. in context 1, quads (a,b), (a,b), (a,c) followed by a quad
				// in context 2 emit context count 3, unary (a,3) and binary (a,c,1). Binary
				// (a,b,2) was already emitted when c arrived.
				if (c != context) {
					// Zero counts are skipped. This covers the initial all-zero state before any
					// quad and runs whose adds and removes cancel out. Negative totals are still
					// emitted.
					if (contextCount != 0 && mContextListener != null) {
						mContextListener.value(ContextCounts.create(contextCount, context));
					}

					if (firstCount != 0 && mUnaryListener != null) {
						mUnaryListener.value(UnaryCounts.create(first, firstCount, context));
					}

					if (secondCount != 0 && mBinaryListener != null) {
						mBinaryListener.value(BinaryCounts.create(first, second, secondCount, context));
					}

					// switch over to the new first/context, this forces a first switch too
					context = c;
					contextCount = 0;
					first = x;
					firstCount = 0;
					second = y;
					secondCount = 0;
				}
				else if (x != first) {
					if (firstCount != 0 && mUnaryListener != null) {
						mUnaryListener.value(UnaryCounts.create(first, firstCount, context));
					}

					if (secondCount != 0 && mBinaryListener != null) {
						mBinaryListener.value(BinaryCounts.create(first, second, secondCount, context));
					}

					// switch over to the new first
					first = x;
					firstCount = 0;
					second = y;
					secondCount = 0;
				}
				else if (y != second) {
					// switch over to the new second
					if (secondCount != 0 && mBinaryListener != null) {
						mBinaryListener.value(BinaryCounts.create(first, second, secondCount, context));
					}

					second = y;
					secondCount = 0L;
				}

				// increment counters
				contextCount += theIncrement;
				firstCount += theIncrement;
				secondCount += theIncrement;
			}
			catch (IndexException e) {
				// A checked IndexException from a listener is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.selrobex.drasator.index.IndexListener#finish()
		 */
		@Override
		public void finish() {
			// Flushes the runs still open, since count() only emits a run when a later quad
			// differs, then finishes each listener. Without this the final group is lost.
			try {
				if (mContextListener != null) {
					if (contextCount != 0) {
						mContextListener.value(ContextCounts.create(contextCount, context));
					}
					mContextListener.finish();
				}

				if (mUnaryListener != null) {
					if (firstCount != 0) {
						mUnaryListener.value(UnaryCounts.create(first, firstCount, context));
					}
					mUnaryListener.finish();
				}

				if (mBinaryListener != null) {
					if (secondCount != 0) {
						mBinaryListener.value(BinaryCounts.create(first, second, secondCount, context));
					}
					mBinaryListener.finish();
				}

				// clean counts
				contextCount = 0;
				firstCount = 0;
				secondCount = 0;

				// back to defaults
				context = 0;
				first = 0;
				second = 0;
			}
			catch (IndexException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
