package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;

/**
 * Sketches is to centralize constructors for implementations of {@link ApproximateLongMultiset} (typically backed by various types of sketches).
 * 
 */
interface Sketches {

	/**
	 * Creates an empty multiset backed by count-median-min sketches.
	 * 
	 * @return the empty sketch
	 */
	static ApproximateLongMultiset createEmpty() {
		// Used as the factory when chain statistics and object counts are read back.
		return MultiSketch.empty(CountMedianMinSketch::createEmpty);
	}

	/**
	 * Creates a default multiset from the supplied options.
	 * 
	 * @param theOptions the options to use for construction
	 * @return the default sketch
	 */
	static ApproximateLongMultiset createDefault(Metadata theOptions) {
		// Up to 128 objects are listed before the sketch is built. The capacity option is read
		// each time the factory builds a sketch.
		return new SmallOptimizedMultiset<>(() -> MultiSketch.linear(DistinctEstimationSketch::createDefault, theOptions.get(IndexOptions.STATISTICS_SKETCH_CAPACITY).intValue(), 2), 128);
	}
}
