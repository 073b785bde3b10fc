/*
 * Exposes one order of the native quad index as a TernaryIndex, with every read pinned to the
 * reading transaction given at construction. Membership checks and range iterators go straight to
 * the native index, turning its IOExceptions into unchecked DrasatorExceptions, and the
 * single-bound and unbounded iterator overloads all pass into the begin/end form with null for a
 * missing bound. Sampling needs the wrapped index to be the native ternary type, reached through
 * unwrap, and reads with the cache turned off.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.index.SampleMode;
import com.selrobex.drasator.index.TernaryIndex;
import com.drasator.starrocks.index.NativeReaderOptions;
import com.drasator.starrocks.index.TernaryOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>A {@link TernaryIndex} implementation which reads the native index as of a single reading transaction.</p>
 */
public class NativeTernaryIndex implements TernaryIndex {

	private final Txn readingTxn;

	private final com.drasator.starrocks.index.NativeIndex<Quad> idx;

	/**
	 * Reported by order(), while comparator() comes from mNativeOrder; the two are stored
	 * separately and not checked against each other here.
	 */
	private final IndexOrder mIndexOrder;

	private final TernaryOrder mNativeOrder;

	NativeTernaryIndex(final Txn theReadingTxn,
                       final com.drasator.starrocks.index.NativeIndex<Quad> theIdx,
                       final IndexOrder theIndexOrder,
                       final TernaryOrder theNativeOrder) {

		idx = theIdx;
		this.readingTxn = theReadingTxn;
		mIndexOrder = theIndexOrder;
		mNativeOrder = theNativeOrder;
	}

	@Override
	public boolean contains(final Quad theElement, final CancelCheck cp) {
		return idx.contains(theElement, readingTxn, cp);
	}

	@Override
	public Comparator<Quad> comparator() {
		return mNativeOrder.comparator();
	}

	@Override
	public SkippingIterator<Quad> iterator(final Quad theBegin,
                                           final ReadOptions readOpts,
                                           final CancelCheck theCheck) {
		// A null end leaves the range open above theBegin.
		return iterator(theBegin, null, readOpts, theCheck);
	}

	@Override
	public SkippingIterator<Quad> iterator(final ReadOptions readOpts,
                                           final CancelCheck theCheck) {

		// Both bounds null: the whole index in this order.
		return iterator(null, null, readOpts, theCheck);
	}

	@Override
	public SkippingIterator<Quad> iterator(final Quad theBegin,
                                           final Quad theEnd,
                                           final ReadOptions readOpts,
                                           final CancelCheck check) {
		try {
			// ReadOptions are converted to native reader options. An IOException is rethrown
			// unchecked as DrasatorException.
			return idx.newReader(theBegin, theEnd, readingTxn, readOpts.nativeOptions(), check);
		} catch (IOException theE) {
			throw new DrasatorException(theE);
		}
	}

	@Override
	public List<SkippingIterator<Quad>> iterators(final int theCount,
                                                  final ReadOptions readOpts,
                                                  final CancelCheck theCheck) {

		// Zero or negative counts yield an empty list.
		if (theCount <= 0) {
			return Collections.emptyList();
		}
		if (theCount == 1) {
			return Collections.singletonList(iterator(readOpts, theCheck));
		}
		else {
			// The index is not split: the first iterator covers every quad and the rest are empty,
			// so theCount 3 gives the list [full, empty, empty].
			List<SkippingIterator<Quad>> iterators = new ArrayList<>(theCount);
			iterators.add(iterator(readOpts, theCheck));

			for (int i=1;i<theCount;i++) {
				iterators.add(SkippingIterators.<Quad>emptyIterator());
			}
			// Unmodifiable, like the singleton and empty lists returned above.
			return Collections.unmodifiableList(iterators);
		}
	}

	@Override
	public SkippingIterator<Quad> sampleIterator(final Quad theBegin,
                                                 final Quad theEnd,
                                                 final SampleMode mode,
                                                 final long maxSamples,
                                                 final long totalEstimate,
                                                 final double ratio,
                                                 final CancelCheck theCheck) {

		try {
			// sample reads bypass the cache
			NativeReaderOptions nro = new NativeReaderOptions().setUseCache(false);
			return unwrap().newSampleReader(theBegin, theEnd, readingTxn, mode, maxSamples, totalEstimate, ratio, nro, theCheck);
		} catch (IOException theE) {
			throw new DrasatorException(theE);
		}
	}

	/**
	 * Throws ClassCastException if idx is any other NativeIndex type; sampleIterator depends on
	 * this cast.
	 */
	public com.drasator.starrocks.index.NativeTernaryIndex unwrap() {
		return (com.drasator.starrocks.index.NativeTernaryIndex) idx;
	}

	@Override
	public IndexOrder order() {
		return mIndexOrder;
	}

	@Override
	public void dispose() {
		// Delegates disposal to the wrapped native index.
		idx.dispose();
	}
}
