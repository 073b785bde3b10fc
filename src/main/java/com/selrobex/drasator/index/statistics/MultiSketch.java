/*
 * Spreads additions over a series of ApproximateLongMultiset segments made by a supplied factory,
 * opening a new segment when the current one would pass a bound that the bound function derives
 * from the previous bound. Only closed segments sit in the list, and the open one joins it in
 * finish(), so count() and write() see every addition only after finish(). finish() also splits
 * the expected distinct total across segments by size. On output each segment is followed by a
 * continue or stop byte, which read() uses to find where the series ends.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Essentially a segmented {@link ApproximateLongMultiset}. A new segment
 * is started whenever the current one would grow beyond the next bound.
 */
class MultiSketch <S extends ApproximateLongMultiset> implements ApproximateLongMultiset {

	private static final byte CONTINUE_MARKER = (byte) 0x7E;
	private static final byte STOP_MARKER = (byte) 0x7D;

	private S mCurrent;
	private List<S> mSets;

	private final Supplier<S> mFactory;
	private final ToLongFunction<Long> mBoundFunc;
	private long mNextBound;

	MultiSketch(Supplier<S> theFactory, ToLongFunction<Long> theBoundFunc) {
		mSets = new ArrayList<>(2);
		mFactory = theFactory;
		mBoundFunc = theBoundFunc;
		mNextBound = 0;
	}

	/**
	 * Its bound function throws, so the first add fails; only read() can fill this sketch.
	 */
	static <S extends ApproximateLongMultiset> MultiSketch<S> empty(Supplier<S> theFactory) {
		return new MultiSketch<>(theFactory, size -> {
			throw new IllegalStateException("This sketch should be used for deserialization only");
		});
	}

	static <S extends ApproximateLongMultiset> MultiSketch<S>  linear(Supplier<S> theFactory, long initial, int coeff) {
		Preconditions.checkArgument(initial > 0, "The initial size should be greater than zero");
		Preconditions.checkArgument(coeff >= 1, "The coefficient should be greater than one");
		// Bounds grow geometrically from initial: with initial 100 and coeff 2 they run 100, 200,
		// 400, since the first call gets 0 and max picks 100.
		return new MultiSketch<>(theFactory, size -> Math.max(size*coeff, initial));
	}

	@VisibleForTesting
	List<S> sets() {
		return ImmutableList.copyOf(mSets);
	}

	@Override
	public void add(long theObject) {
		ensureCapacity(1);
		mCurrent.add(theObject);
	}

	@Override
	public void add(long theObject, long theAdjustBy) {
		ensureCapacity(theAdjustBy);
		mCurrent.add(theObject, theAdjustBy);
	}

	private void ensureCapacity(long theDelta) {
		if (mCurrent == null) {
			mCurrent = mFactory.get();
			mNextBound = mBoundFunc.applyAsLong(0L);
		}
		else if (mCurrent.size() + theDelta > mNextBound) {
			mSets.add(mCurrent);
			mNextBound = mBoundFunc.applyAsLong(mNextBound);
			mCurrent = mFactory.get();
		}
	}

	@Override
	public long count(long theObject, long theDefault) {
		long count = 0;
		for (int i = 0; i < mSets.size(); i++) {
			final long delta = mSets.get(i).count(theObject, theDefault);
			// With a default of at least 1, a segment answering exactly 1 adds nothing; the final
			// max restores 1 when nothing else was added, so answers 1, 5, 1 give 5 and all-1
			// answers give 1.
			count += (delta == 1 && theDefault >= 1 ? 0 : delta);
		}
		return theDefault > 0 ? Math.max(1, count) : count;
	}

	@Override
	public long size() {
		final long result = mCurrent == null ? 0 : mCurrent.size();
		return mSets.stream().reduce(result, (v, s) -> v + s.size(), Long::sum);
	}

	@Override
	public int sizeInBytes() {
		// One extra byte per segment accounts for the marker write() puts after it.
		return mSets.stream().reduce(0, (v, s) -> v + s.sizeInBytes(), Integer::sum) + mSets.size();
	}

	@Override
	public void clear() {
		mSets.forEach(ApproximateLongMultiset::clear);
		// With more than one segment, the first cleared one becomes the open segment and the bound
		// restarts from the value for 0.
		if (mSets.size() > 1) {
			mCurrent = mSets.get(0);
			mSets = Lists.newArrayList();
			mNextBound = mBoundFunc.applyAsLong(0L);
		}
	}

	@Override
	public void finish(long n) {
		if (mCurrent != null && mCurrent.size() > 0) {
			mSets.add(mCurrent);
		}
		mCurrent = null;
		assert !mSets.isEmpty() : "Should not create a MultiSketch with no sketches";

		final long totalSize = size();
		if (n == totalSize) {
			mSets.forEach(set -> set.finish(set.size()));
		} else {
			mSets.forEach(set -> {
				final long setSize = set.size();
				// Distinct counts are shared by size and truncated, with at least 1 per non-empty
				// segment: n = 50 over sizes 150 and 50 gives 37 and 12.
				final long distinct = setSize == 0 ? 0 : Math.max(1, (long) (n * ((1.0 * set.size()) / totalSize)));
				set.finish(distinct);
			});
		}
	}

	@Override
	public void write(ByteWriter theOutput) throws IOException {
		for (int i = 0; i < mSets.size(); i++) {
			final ApproximateLongMultiset set = mSets.get(i);
			set.write(theOutput);
			theOutput.writeByte(i == mSets.size()-1 ? STOP_MARKER : CONTINUE_MARKER);
		}
	}

	@Override
	public void read(ByteReader theInput) throws IOException {
		final ImmutableList.Builder<S> sets = ImmutableList.builder();

		while(true) {
			final S current = mFactory.get();
			current.read(theInput);
			sets.add(current);

			long pos = theInput.getPosition();
			// Reading stops at end of input, at a stop byte, or at any other byte, which is put
			// back by resetting the position so the caller reads it next.
			if (pos < theInput.length()) {
				byte marker = theInput.readByte();
				if (marker == CONTINUE_MARKER) {
					continue;
				} else {
					if (marker != STOP_MARKER) {
						theInput.setPosition(pos);
					}
				}
			}
			break;
		}
		// Replaces any previous segments with an immutable list of those just read; the open
		// segment is left untouched.
		mSets = sets.build();
	}
}
