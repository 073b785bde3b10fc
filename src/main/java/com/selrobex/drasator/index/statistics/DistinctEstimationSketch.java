package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Extends a Count-Median-Min sketch to estimate the distinct number of objects in the sketch using probability
 * sampling of the seen objects.
 */
public class DistinctEstimationSketch extends CountMedianMinSketch {

	/**
	 * Once the sample holds this many values, about half are dropped and the add probability is
	 * halved.
	 */
	private static final int DISTINCT_SET_THRESHOLD = 1 << 11; // 2048

	private LongSet mSeen = null;
	private double mAddProbability = 1.0;

	public static DistinctEstimationSketch createDefault() {
		return new DistinctEstimationSketch(0.001953125, 0.0625);
	}

	public static DistinctEstimationSketch createEmpty() {
		return new DistinctEstimationSketch();
	}

	private DistinctEstimationSketch() {
	}

	DistinctEstimationSketch(double theEps, double theDelta) {
		super(theEps, theDelta);
	}

	private void countDistinct(long object) {
		final ThreadLocalRandom random = ThreadLocalRandom.current();
		if (mSeen == null) {
			mSeen = new LongHashSet(DISTINCT_SET_THRESHOLD);
		}
		// keep only unique values in the set -> re-insert the value by removing and adding
		mSeen.removeAll(object);
		if (random.nextDouble() < mAddProbability) {
			mSeen.add(object);
		}
		// once the sample is full, drop about half of it and halve the sampling probability
		if (mSeen.size() == DISTINCT_SET_THRESHOLD) {
			mSeen.removeAll(element -> random.nextDouble() < 0.5);
			mAddProbability *= 0.5;
		}
	}

	@Override
	public void add(long theObject) {
		super.add(theObject);
		countDistinct(theObject);
	}

	@Override
	public void add(long theObject, long theMultiplicity) {
		super.add(theObject, theMultiplicity);
		countDistinct(theObject);
	}

	@Override
	public void finish(long distinctObjects) {
		// Only a count equal to size() is replaced by the sampled estimate: the sample size
		// divided by the add probability. For example, 1000 kept values at probability 0.25 give
		// 4000. Any other count is kept as given.
		if (distinctObjects == size()) {
			// the parameter is not used here, the distinct count is estimated from the sampled values
			mDistinct = (mSeen == null) ? 0 : (long) (mSeen.size() / mAddProbability);
		}
		else {
			mDistinct = distinctObjects;
		}

		// The sample is released once finished; only clear() resets the add probability.
		mSeen = null;
		super.finish(mDistinct);
	}

	@Override
	public void clear() {
		super.clear();
		mAddProbability = 1.0;
		mSeen = null;
	}
}
