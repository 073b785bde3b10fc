/*
 * Wraps a TriplePatternStatistics so that scan-node estimates are served from the cache of a
 * CachingSelectivityStatistics. The cache key is the one that object builds for a one-element set
 * holding the scan node. update writes into that same cache, so a later estimate for the scan
 * returns the stored value. Estimates by subject, predicate and object terms, persistence and
 * context statistics go directly to the wrapped instance.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;

import java.io.IOException;
import java.util.Collections;

public class CachedTriplePatternStatistics implements TriplePatternStatistics {

    private final TriplePatternStatistics mStats;
    private final CachingSelectivityStatistics mCachedStats;

    public CachedTriplePatternStatistics(TriplePatternStatistics theTriplePatternStatistics, CachingSelectivityStatistics theCachedStats) {
        mStats = theTriplePatternStatistics;
        mCachedStats = theCachedStats;
    }

    public void update(ScanNode theScanNode, Cardinality theCardinality) {
        EstimationKeys.SimpleKey key = mCachedStats.key(Collections.singleton(theScanNode));
        // Uses the same key as estimate(IndexReader, ScanNode, ...), so the stored cardinality
        // replaces any computed estimate for that scan.
        mCachedStats.getCache().populate(key, theCardinality);
    }

    @Override
    public Cardinality estimate(IndexReader theReader, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QuadContexts theNamedGraphs, CancelCheck theCheck) {
        return mStats.estimate(theReader, theSubject, thePredicate, theObject, theNamedGraphs, theCheck);
    }

    @Override
    public Cardinality estimate(IndexReader theReader, ScanNode theScan, QuadContexts theGetActiveGraph, CancelCheck theCheck) {
        // The key is built from the scan node alone; the reader, graphs and cancel check only
        // matter when the delegate is called on a miss.
        return mCachedStats.lookup(mCachedStats.key(Collections.singleton(theScan)), () -> mStats.estimate(theReader, theScan, theGetActiveGraph, theCheck));
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        mStats.write(theWriter);
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        mStats.read(theReader);
    }

    @Override
    public TriplePatternStatistics updateContextStatistics(ContextStatistics theStatistics) {
        // Returns the delegate's result as is, so the object returned does not use the cache.
        return mStats.updateContextStatistics(theStatistics);
    }

    @Override
    public ContextStatistics getContextStatistics() {
        return mStats.getContextStatistics();
    }
}
