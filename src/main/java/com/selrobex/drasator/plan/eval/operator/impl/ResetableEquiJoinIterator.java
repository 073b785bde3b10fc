/*
 * Records the solutions of one join key as they are first read, so they can be replayed any number
 * of times. Until a reset, next and hasNext read the source. reset drains the rest of the source
 * into a builder and builds a sequence once; from then on, reads go to a fresh iterator over that
 * sequence. resetSource discards the replay, sequence and builder, so the next pass reads the
 * source again.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.memory.structure.OperationTracker;

import java.util.NoSuchElementException;

/**
 * Makes the solutions of one join key value resettable: the first pass reads them from a
 * {@link SolutionEquiJoinKeyIterator} and keeps them in a solution sequence, and after a
 * {@link #reset()} they are read again from the sequence (the solutions of the key not read yet are
 * added to it first). This is what an n-ary merge join needs to build the cross product of the
 * solutions of its inputs sharing one key value. {@link #resetSource()} starts over with the next key
 * value fixed on the source.
 *
 * @param <B> the type of the builders of the sequences
 */
final class ResetableEquiJoinIterator<B extends SolutionSequence.Builder> implements ResetableSolutionIterator<Solution> {

	private final SolutionSequence.BuilderFactory<? extends B> mBuilderFactory;

	private final SolutionEquiJoinKeyIterator mSource;

	/**
	 * Where the solutions read from the source during the first pass are kept, null until the first
	 * one.
	 */
	private B mBuilder = null;

	/**
	 * The solutions of the key value, once all have been read.
	 */
	private SolutionSequence mSequence = null;

	/**
	 * The iterator over the kept solutions, after a reset.
	 */
	private CloseableIterator<Solution> mReplay = null;

	ResetableEquiJoinIterator(final SolutionSequence.BuilderFactory<? extends B> theBuilderFactory,
	                          final SolutionEquiJoinKeyIterator theSource) {
		mBuilderFactory = theBuilderFactory;
		mSource = theSource;
	}

	/**
	 * The iterator of the solutions of the current key value.
	 */
	SolutionEquiJoinKeyIterator getSource() {
		return mSource;
	}

	/**
	 * Forgets the solutions of the previous key value, so that the iteration reads the source (fixed
	 * on a new value) again.
	 */
	void resetSource() throws OperatorException {
		release();
	}

	@Override
	public boolean hasNext() throws OperatorException {
		// After any reset, only the replay is consulted; the source is no longer read for this
		// key.
		if (mReplay != null) {
			return mReplay.hasNext();
		}
		return mSource.hasNext();
	}

	@Override
	public Solution next() throws OperatorException {
		if (mReplay != null) {
			return mReplay.next();
		}
		if (!mSource.hasNext()) {
			throw new NoSuchElementException();
		}
		final Solution aNext = mSource.next();
		keep(aNext);
		return aNext;
	}

	private void keep(final Solution theSolution) throws OperatorException {
		if (mBuilder == null) {
			mBuilder = mBuilderFactory.get(OperationTracker.DEFAULT);
		}
		mBuilder.add(theSolution);
	}

	@Override
	public void reset() throws OperatorException {
		// Only the first reset builds the sequence; later resets go straight to a new replay. For
		// example, with source a, b, c and only a read so far, reset keeps b and c, builds [a, b,
		// c], and the replay yields all three.
		if (mSequence == null) {
			// keep the solutions of the key value not read yet
			while (mSource.hasNext()) {
				keep(mSource.next());
			}
			if (mBuilder != null) {
				try {
					mSequence = mBuilder.build();
				}
				finally {
					// The builder is closed and cleared even if build throws, so a failed build
					// leaves no builder behind.
					mBuilder.close();
					mBuilder = null;
				}
			}
		}
		closeReplay();
		// If no solution was read at all, no sequence exists and the replay is empty; a later
		// reset then drains the already empty source again.
		mReplay = mSequence == null ? CloseableIterator.empty() : mSequence.iterator();
	}

	private void closeReplay() {
		if (mReplay != null) {
			mReplay.close();
			mReplay = null;
		}
	}

	private void release() throws OperatorException {
		// The nested finally blocks make each step run even if an earlier close throws: first the
		// replay, then the sequence, then the builder.
		try {
			closeReplay();
		}
		finally {
			try {
				if (mSequence != null) {
					mSequence.close();
				}
			}
			finally {
				mSequence = null;
				if (mBuilder != null) {
					mBuilder.close();
					mBuilder = null;
				}
			}
		}
	}

	@Override
	public void close() throws OperatorException {
		try {
			release();
		}
		finally {
			mSource.close();
		}
	}

	@Override
	public SortType getSortType() {
		return mSource.getSortType();
	}
}
