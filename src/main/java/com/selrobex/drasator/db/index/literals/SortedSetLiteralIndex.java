/*
 * Keeps an in-memory literal index as a concurrent sorted map from literal to ID, ordered by the
 * literal comparator. Range queries take a sub-map view and wrap it in a skipping iterator; when
 * the upper bound itself is in the map, its entry is appended so the range is inclusive at both
 * ends. The state flag starts CLEAN and changes only through markDirty and setState, not through
 * add or clear. Estimates count the range exactly up to a threshold and otherwise report the whole
 * size as approximate.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.drasator.stark.Literal;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.IntFunction;

class SortedSetLiteralIndex implements MutableLiteralIndex {

	private final LiteralEntryFactory mFactory;
	private LiteralIndexState mState = LiteralIndexState.CLEAN;
	
	/**
	 * Keys are compared with the literal comparator, so literals it ranks as equal share one key,
	 * and adding such a literal again replaces its ID.
	 */
	private final SortedMap<Literal, Long> mSortedMap = new ConcurrentSkipListMap<>(LiteralComparator.asLiteralComparator(true));
	
	SortedSetLiteralIndex(LiteralEntryFactory theFactory) {
		mFactory = theFactory;
	}

	@Override
	public void add(Collection<LiteralEntry> entries) {
		entries.forEach(entry -> mSortedMap.put(entry.getLiteral(), entry.getID()));
	}
	
	@Override
	public LiteralEntry[] toArray(IntFunction<LiteralEntry[]> allocator) {
		// The array is sized from size() before iterating, so it matches the map only while no
		// other thread changes it.
		LiteralEntry[] array = allocator.apply(mSortedMap.size());
		int i=0;
		for (Map.Entry<Literal, Long> entry : mSortedMap.entrySet()) {
			array[i++] = mFactory.create(entry.getKey(), entry.getValue());
		}
		return array;
	}
	
	@Override
	public void clear() {
		mSortedMap.clear();
	}
	
	/**
	 * tailMap includes the lower bound and headMap excludes the upper bound; both are live views
	 * of the backing map.
	 */
	private SortedMap<Literal, Long> rangeMap(Literal lowerBound, Literal upperBound) {
		SortedMap<Literal, Long> rangeMap = mSortedMap;
		if (lowerBound != null) {
			rangeMap = rangeMap.tailMap(lowerBound);
		}
		if (upperBound != null) {
			rangeMap = rangeMap.headMap(upperBound);
		}
		return rangeMap;
	}
	
	@Override
	public SkippingIterator<LiteralEntry> range(Literal lowerBound, Literal upperBound) {
		final SortedMap<Literal, Long> rangeMap = rangeMap(lowerBound, upperBound);
		final SkippingIterator<LiteralEntry> rangeIter = new AbstractSkippingIterator<LiteralEntry>(getComparator()) {
			private Iterator<Map.Entry<Literal, Long>> mIterator = rangeMap.entrySet().iterator();

			@Override
			protected LiteralEntry computeNext() {
				if (mIterator.hasNext()) {
					Map.Entry<Literal, Long> entry = mIterator.next();
					return mFactory.create(entry.getKey(), entry.getValue());
				}

				return endOfData();
			}

			@Override
			protected LiteralEntry computeSkipTo(LiteralEntry target) {
				// Skipping walks forward one entry at a time until an entry is not below the
				// target, or the range ends.
				final Comparator<LiteralEntry> comparator = comparator();
				
				LiteralEntry result;
				while ((result = computeNext()) != null && comparator.compare(result, target) < 0)
					;
				
				return result != null ? result : endOfData();
			}
			
			@Override
			protected void performReset() {
				// Reset starts a new iteration over the same range view.
				mIterator = rangeMap.entrySet().iterator();
			}
		};
		// headMap left out the upper bound, so an entry equal to it is appended after the range
		// when present; for bounds b and d over a, b, c, d this yields b, c, d.
		if (upperBound != null) {
			Long ubID = mSortedMap.get(upperBound);
			if (ubID != null) {
				return SkippingIterators.concat(rangeIter
					, SkippingIterators.singletonIterator(mFactory.create(upperBound, ubID), rangeIter.comparator()));
			}
		}
		return rangeIter;
	}
	
	@Override
	public LiteralIndexState getState() {
		return mState;
	}
	
	@Override
	public Comparator<LiteralEntry> getComparator() {
		// Orders entries by their literal using the map's own comparator, which matches the order
		// ranges are produced in.
		return Comparator.comparing(LiteralEntry::getLiteral, mSortedMap.comparator());
	}
	
	@Override
	public void markDirty() {
		mState = LiteralIndexState.DIRTY;
	}
	
	@Override
	public boolean setState(LiteralIndexState expected, LiteralIndexState next) {
		// Changes state only when the current state equals the expected one, and reports whether
		// the change happened.
		if (mState == expected) {
			mState = next;
			return true;
		}
		return false;
	}
	
	@Override
	public Cardinality estimate(Literal lb, Literal ub) {
		if (lb == null && ub == null) {
			return Cardinality.of(size());
		}
		else {
			// Counts keys of the sub-map view, so an entry equal to ub is not counted here, unlike
			// in range.
			Iterator<Literal> rangeIter = rangeMap(lb, ub).keySet().iterator();
			final int THRESHOLD = 100;
			int i=0;
			while (rangeIter.hasNext()) {
				rangeIter.next();
				// Exactly 100 keys are counted; on the 101st key i is already 100, so the estimate
				// becomes the full index size, marked PROBABLY_OFF.
				if (i++ >= THRESHOLD) {
					return Cardinality.of(size(), Accuracy.PROBABLY_OFF);
				}
			}
			return Cardinality.of(i);
		}
	}

	@Override
	public long size() {
		return mSortedMap.size();
	}

	@Override
	public void close() throws IOException {
		mSortedMap.clear();
	}
}
