/*
 * Holds precomputed chain statistics. These are a total chain cardinality, an exact multiset of
 * counts keyed by right property, and an approximate multiset (sketch) of chain end nodes.
 * injectObjectJoinStatistics parks object-join counts in the same exact multiset under negated
 * keys, and extractObjectJoinStatistics later moves them out. write and read handle the three
 * values in one fixed order. countCompositions answers from the exact counts or from the sketch,
 * depending on whether an end object is given.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongScatterMap;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.function.Supplier;

public class PrecomputedChainStatistics implements ChainStatistics {

    long mCardinality;

    LongMultiset mRightPropertyCounts;

    ApproximateLongMultiset mChainEndNodes;

    private final Supplier<? extends ApproximateLongMultiset> mChainEndFactory;

    protected PrecomputedChainStatistics(Supplier<? extends ApproximateLongMultiset> chainEndFactory) {
        mChainEndFactory = chainEndFactory;
    }

    /**
     * The factory built here yields the sketch passed in, so a later read gives
     * LongSetsIO.readApproximateMultiset a factory that returns this same instance.
     */
    protected PrecomputedChainStatistics(long theCardinality, LongMultiset theRightPropertyCounts, ApproximateLongMultiset theChainEndNodes) {
        this.mCardinality = theCardinality;
        this.mRightPropertyCounts = theRightPropertyCounts;
        this.mChainEndNodes = theChainEndNodes;
        this.mChainEndFactory = () -> theChainEndNodes;
    }

    /**
     * Factory method for read/write of a statistics
     *
     * @param indexOptions
     * @return {@link PrecomputedChainStatistics} with the content available
     * to be written
     */
    static PrecomputedChainStatistics create(Metadata indexOptions) {
        // Starts from zero cardinality, an empty exact multiset and a default sketch configured
        // from the metadata.
        return new PrecomputedChainStatistics(0, new HPPCLongMultiset(new LongLongScatterMap()),
                Sketches.createDefault(indexOptions));
    }

    /**
     * Factory method for a statistics whose chain end nodes are held by a dummy sketch
     * @return {@link PrecomputedChainStatistics} with a dummy chain end sketch
     */
    static PrecomputedChainStatistics createWithDummy() {
        return new PrecomputedChainStatistics(0, new HPPCLongMultiset(new LongLongScatterMap()), ApproximateLongMultiset.dummy());
    }

    public static PrecomputedChainStatistics empty() {
        return EMPTY;
    }

    @Override
    public byte getMarker() {
        return 0;
    }

    @Override
    public long getChainsCardinality() {
        return mCardinality;
    }

    @Override
    public void injectObjectJoinStatistics(ObjectJoinCardinality theObjectJoinCardinality) {
        // Keys are negated, so the join count for property 7 is stored under -7 and stays apart
        // from the positive right-property keys.
        theObjectJoinCardinality.forEach((aProperty, cardinality) -> mRightPropertyCounts.add(-1L * aProperty, cardinality));
    }

    @Override
    public ChainStatistics extractObjectJoinStatistics(ObjectJoinCardinality theObjectJoinCardinality, byte theChainMarker) {
        final PrecomputedObjectJoinCardinality aObjectJoinStats = theObjectJoinCardinality.getMarker() == 0?(PrecomputedObjectJoinCardinality)theObjectJoinCardinality: null;
        LongMultiset aNewRightPropertyCount = new HPPCLongMultiset(new LongLongScatterMap());
        // With counts {5:10, -7:3} and a precomputed join object holding no count for 7, the join
        // object receives add(7, 3) and the new multiset is {5:10}. A negative key is dropped when
        // the join object is not precomputed or already counts that property, and a zero key is
        // kept by neither branch.
        mRightPropertyCounts.forEach((aProperty, aCardinality) -> {
            if (aObjectJoinStats != null && aProperty < 0 && aObjectJoinStats.getJoinCardinality(-1*aProperty) <= 0) {
                aObjectJoinStats.add(-1*aProperty, aCardinality);
            } else if (aProperty > 0) {
                aNewRightPropertyCount.add(aProperty, aCardinality);
            }
        });
        mRightPropertyCounts = aNewRightPropertyCount;
        // The counts are replaced before the marker is checked. So this instance loses its
        // negative keys even when the shared UNAVAILABLE (marker 2) or EMPTY (marker 1) instance
        // is returned instead of this.
        if (theChainMarker == 2) {
            return UNAVAILABLE;
        } else if (theChainMarker == 1) {
            return EMPTY;
        }
        return this;
    }

    public LongMultiset getRightPropertyCounts() {
        return mRightPropertyCounts;
    }

    public ApproximateLongMultiset getChainEndNodes() {
        return mChainEndNodes;
    }

    @Override
    public long[] getComposingProperties() {
        return mRightPropertyCounts.elements();
    }

    @Override
    public int sizeInBytes() {
        return Long.BYTES +
                mRightPropertyCounts.sizeInBytes() +
                Long.BYTES +
                mChainEndNodes.sizeInBytes();
    }

    /**
     * Copies references, not contents: afterwards both instances share one multiset and one
     * sketch, so reset on either clears the other's data too.
     */
    void copyTo(PrecomputedChainStatistics theTarget) {
        theTarget.mCardinality = mCardinality;
        theTarget.mRightPropertyCounts = mRightPropertyCounts;
        theTarget.mChainEndNodes = mChainEndNodes;
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        theWriter.writeLong(mCardinality);

        mRightPropertyCounts.write(theWriter);
        LongSetsIO.writeApproximateMultiset(theWriter, mChainEndNodes);
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        // Must mirror write: the cardinality, then the right-property counts into a fresh
        // multiset, then the chain end sketch.
        this.mCardinality = theReader.readLong();

        this.mRightPropertyCounts = new HPPCLongMultiset(new LongLongScatterMap());
        this.mRightPropertyCounts.read(theReader);
        this.mChainEndNodes = LongSetsIO.readApproximateMultiset(theReader, mChainEndFactory);
    }

    void reset() {
        mCardinality = 0;
        mRightPropertyCounts.clear();
        mChainEndNodes.clear();
    }

    @Override
    public long countCompositions(long rightProperty, long rightPropertyObj, long defaultEstimation) {
        // A nonzero object is looked up in the sketch, passing defaultEstimation along, and
        // rightProperty is then ignored. A zero object means no bound end and uses the exact
        // per-property count.
        if (rightPropertyObj != 0) {
            return mChainEndNodes.count(rightPropertyObj, defaultEstimation);
        }
        return mRightPropertyCounts.count(rightProperty);
    }

    void finish() {
        mChainEndNodes = ApproximateLongMultiset.finish(mChainEndNodes);
    }
    
}
