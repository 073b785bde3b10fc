package com.selrobex.drasator.index.statistics;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;

/**
 * Serves to estimate the size of the results which a particular scan would return.
 * 
 */
public interface TriplePatternStatistics extends Persistable {

	/**
	 * Estimates the cardinality of the triple pattern given by its terms.
	 */
	Cardinality estimate(IndexReader theIndex, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QuadContexts theNamedGraphs, CancelCheck theCancelCheck);

	/**
	 * Same as {@link #estimate(IndexReader, QueryTerm, QueryTerm, QueryTerm, QuadContexts, CancelCheck)} but using the terms of the given scan.
	 * 
	 * @param theIndex the index to estimate from
	 * @param theScan the node to estimate
	 * @param theGetActiveGraph the graph context of the triple pattern
	 * @param theCheck a cancellation token
	 * @return the cardinality estimate
	 */
	default Cardinality estimate(IndexReader theIndex, ScanNode theScan, QuadContexts theGetActiveGraph, CancelCheck theCheck) {
		// Delegates with the scan's subject, predicate and object terms.
		return estimate(theIndex, theScan.getSubject(), theScan.getPredicate(), theScan.getObject(), theGetActiveGraph, theCheck);
	}

	ContextStatistics getContextStatistics();

	TriplePatternStatistics updateContextStatistics(ContextStatistics theStatistics);

	static TriplePatternStatistics empty() {
		// One shared zero estimate, marked PROBABLY_OFF so it is not taken as an exact count.
		Cardinality aZero = Cardinality.of(0.0, Accuracy.PROBABLY_OFF);

		return new TriplePatternStatistics() {
			@Override
			public Cardinality estimate(IndexReader theIndex, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QuadContexts theNamedGraphs, CancelCheck theCancelCheck) {
				return aZero;
			}

			// Nothing is persisted, which matches the default sizeInBytes of 0.
			@Override
			public void write(ByteWriter theWriter) {
				//nop
			}

			@Override
			public void read(ByteReader theReader) {
				//nop
			}

			@Override
			public ContextStatistics getContextStatistics() {
				return ContextStatistics.empty();
			}

			@Override
			public TriplePatternStatistics updateContextStatistics(ContextStatistics theStatistics) {
				// Returns a new instance carrying the given context statistics; this empty
				// instance is left unchanged.
				return new PrecomputedTriplePatternStatistics(theStatistics);
			}
		};
	}

	/**
	 * Returns the size of these statistics in bytes.
	 */
	default int sizeInBytes() {
		// Zero fits implementations that persist nothing, like the empty one.
		return 0;
	}
}
