package com.selrobex.drasator.index.statistics;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexReader;

import java.io.IOException;

/**
 * Graph size statistics in one of two forms: a single graph with its size, or all graphs (-2) with
 * per-graph counts in a sketch.
 */
public final class PrecomputedContextStatistics implements ContextStatistics {

    private ApproximateLongMultiset mContextSketch = ApproximateLongMultiset.dummy();

    /**
     * Either the identifier of the single graph context these statistics describe, or
     * (-2L) to indicate statistics about all graphs, in which case the per-graph counts
     * are held by $mContextSketch and are written and read along with it
     */
    private long mSingleGraph;

    /**
     * The size reported by {@link #size()}; for a single graph context it is 1
     */
    private long mSize;

    /**
     * Leaves mSingleGraph and mSize at 0. It is meant to be filled by read().
     */
    public PrecomputedContextStatistics() {
        mContextSketch = ApproximateLongMultiset.dummy();
    }

    PrecomputedContextStatistics(final long theSingleGraph) {
        mSingleGraph = theSingleGraph;
        mSize = 1;
    }

    PrecomputedContextStatistics(ApproximateLongMultiset theContextSketch, long theSize) {
        mContextSketch = theContextSketch;
        mSize = theSize;
        mSingleGraph = -2;
    }

    @Override
    public long getContextSize(final IndexReader theReader, final long theContext, final CancelCheck theCheck) {
        // The requested context matching the single graph yields mSize. Anything else goes to the
        // sketch with -1 as fallback. In the single graph form that sketch is a dummy.
        return mSingleGraph == theContext ? mSize : mContextSketch.count(theContext, -1L);
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public long getSingleContext() {
        return mSingleGraph;
    }

    @Override
    public int sizeInBytes() {
        return Long.BYTES +
                Long.BYTES +
                mContextSketch.sizeInBytes();
    }

    @Override
    public void write(final ByteWriter theWriter) throws IOException {
        theWriter.writeLong(mSize);
        theWriter.writeLong(mSingleGraph);
        // The sketch is written only in the all-graphs form, and read() relies on the same test to
        // know whether one follows.
        if (mSingleGraph == -2) {
            mContextSketch.write(theWriter);
        }
    }

    @Override
    public void read(final ByteReader theReader) throws IOException {
        mSize = theReader.readLong();
        mSingleGraph = theReader.readLong();
        if (mSingleGraph == -2) {
            // A new CountMedianMinSketch is read into rather than the dummy set at construction.
            mContextSketch = CountMedianMinSketch.createEmpty();
            mContextSketch.read(theReader);
        } else {
            mContextSketch = ApproximateLongMultiset.dummy();
        }
    }

}
