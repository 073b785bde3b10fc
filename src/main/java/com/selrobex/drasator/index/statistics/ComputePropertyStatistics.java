/*
 * Computes per-property domain and range statistics (distinct subjects or objects, mean triple
 * count per value, sum of squared counts, a guessed range type and sometimes an object-count
 * sketch) into one shared BasePropertyStatisticsBuilder. The data arrives in one of two ways:
 * compute pulls property-ordered binary counts from the index in two concurrent scans, or
 * startStreaming registers quad listeners that collapse repeated (property, value) pairs into
 * counts. Either way, a PropertyStatisticsHandler gets init, handle for each distinct pair and
 * finish once per property. reportResult must come after the data has been fed in; it builds the
 * map, samples the index for properties whose range type is still unknown, and hands the result to
 * the callbacks.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerBase;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableBinaryCount;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.index.SampleMode;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.drasator.stark.Literal;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Stopwatch;

/**
 * Computes the frequency and cardinality statistics described by
 * {@link com.selrobex.drasator.index.statistics.SinglePropertyStatistics}
 */
class ComputePropertyStatistics implements StreamingStatisticsComputation<IndexedStatisticsMap<SinglePropertyStatistics>> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(ComputePropertyStatistics.class);

    /**
     * Length of the zeroed range-statistics array given to every property whose range type ends up
     * LITERAL.
     */
    static final int RANGE_HISTO_LENGTH = 12;
    private final IndexStrategy mIndexStrategy;
    private final BasePropertyStatisticsBuilder mBuilder;
    private final Metadata mIndexOptions;

    ComputePropertyStatistics(final Metadata theMetadata) {
        mIndexOptions = theMetadata;

        // Each enabled option becomes byte 1 and each disabled one byte 2; both bytes go straight
        // to the builder factory.
        byte aChain = theMetadata.is(IndexOptions.STATISTICS_CHAINS_ENABLED) ? (byte) 1 : (byte) 2;
        byte aObjectJoin = theMetadata.is(IndexOptions.STATISTICS_OBJECT_JOIN_ENABLED) ? (byte) 1 : (byte) 2;

        mBuilder = BasePropertyStatisticsBuilder.getBasePropertyStatisticsBuilder(aChain, aObjectJoin);
        mIndexStrategy = theMetadata.get(IndexOptions.INDEX_STRATEGY);
    }


    /**
     * Builds the map, fills in range types by sampling, and then returns the result of a second
     * mBuilder.build() call rather than the map it just sampled over.
     */
    IndexedStatisticsMap<SinglePropertyStatistics> finish(final IndexReader theReader, CancelCheck cancelCheck) {
        IndexedStatisticsMap<SinglePropertyStatistics> aPropertyStatistics = mBuilder.build();

        // The stopwatch is created only when debug logging is on, so timing costs nothing
        // otherwise.
        Stopwatch watch = null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sampling from the ranges of {} properties to determine their type", aPropertyStatistics.size());
            watch = Stopwatch.createStarted();
        }
        aPropertyStatistics.forEach((p, stats) -> sampleAndSetRange(p, stats, theReader, cancelCheck));
        if (LOGGER.isDebugEnabled()) {
            watch.stop();
            LOGGER.debug("Sampling done in {}ms", watch.elapsed(TimeUnit.MILLISECONDS));
        }

        return mBuilder.build();
    }

    @Override
    public void compute(final IndexReader theReader, Liveness theAlive) {
        try {
            // The domain and range scans run concurrently on the shared builder. Any failure is
            // rethrown wrapped in a DrasatorException.
            ExecutionGroup aGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());
            // Adds the domain scan and the range scan to the group; executeAndWait blocks until
            // both have finished.
            addExecutions(aGroup, theReader, theAlive);
            aGroup.executeAndWait();
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void startStreaming(BiConsumer<IndexOrder, IndexListener<Quad>> theListenerTarget) {
        // Passed as hasSingleContext, so with streaming the range handler keeps basic statistics
        // only when the index has the POC order.
        boolean options = false;
        // This estimate sets the object-sketch threshold: 1,000,000 times
        // STATISTICS_RARE_PREDICATE, so a factor of 0.001 gives a threshold of 1000 triples.
        long aNumTuples = 1000000; // fixed estimate of the number of tuples
        // POSC quads feed the range handler and PSOC quads the domain handler, and both write into
        // the same mBuilder.
        theListenerTarget.accept(IndexOrder.POSC, rangeListener(mIndexStrategy.getOrders(), mIndexOptions, options, aNumTuples, mBuilder));
        theListenerTarget.accept(IndexOrder.PSOC, domainListener(mBuilder));
    }

    @Override
    public void reportResult(IndexReader theReader, StatisticsBuildCallbacks<?, ?> theCallbacks, CancelCheck cancelCheck) {
        final IndexedStatisticsMap<SinglePropertyStatistics> aFinal = finish(theReader, cancelCheck);
        LOGGER.debug("Property statistics computed. Number of properties: {}", aFinal.size());
        theCallbacks.properties(aFinal);
        // The P_NOC index size is recorded as the number of properties in the map.
        theCallbacks.indexSize(IndexOrder.P_NOC, aFinal.size());
    }

    void addExecutions(ExecutionGroup execGroup, IndexReader theReader, final Liveness theAlive) {
        execGroup
                .add(() -> computeDomains(mBuilder, theReader, theAlive))
                .add(() -> computeRanges(mBuilder, theReader, mIndexOptions, theAlive));
    }

    /**
     * Upper bound for progress, matching the two scans in compute, each of which reports one
     * increment per binary count read.
     */
    static long getMaxProgress(final long theDataSize) {
        return IndexSizeStatistics.getDefaultSize(IndexOrder.PS_NOC, theDataSize) + IndexSizeStatistics.getDefaultSize(IndexOrder.PO_NOC, theDataSize);
    }

    /**
     * Sampling runs only when the range handler left the type unset. A LITERAL type, whether
     * sampled or already set, then gets a fresh zeroed histogram.
     */
    private void sampleAndSetRange(final long property, SinglePropertyStatistics stats, final IndexReader theReader, final CancelCheck cancelCheck) {
        if (stats.getRangeType() == null) {
            PropertyStatistics.RangeType rt = sampleRange(property, theReader, cancelCheck);
            stats.setRangeType(rt);
        }
        if (stats.getRangeType() == PropertyStatistics.RangeType.LITERAL) {
            stats.setRangeStatistics(new long[RANGE_HISTO_LENGTH]);
        }
    }

    /**
     * Reads up to STATISTICS_RANGE_SAMPLE_SIZE sampled PSOC quads of the property and tracks the
     * current run of same-typed objects. It returns MIXED as soon as the run is shorter than total
     * minus deviation. Example with size 100 (deviation 10): 12 resources and then a literal give
     * a run of 1 at total 13, and 1 < 3, so the result is MIXED. A type switch within the first
     * eleven samples never triggers this early exit.
     */
    @VisibleForTesting
    PropertyStatistics.RangeType sampleRange(long property, final IndexReader theReader, final CancelCheck cancelCheck) {
        cancelCheck.check();
        MappingDictionary mappings = theReader.getMappings();
        PropertyStatistics.RangeType rt = null;
        int size = mIndexOptions.get(IndexOptions.STATISTICS_RANGE_SAMPLE_SIZE);

        int consecutiveSameType = 0;
        int total = 0;

        // The same 10% factor sets both the early-exit allowance and the final 90% share check.
        double mixedLimitFactor = 0.10;

        // Allow up to 10% deviation
        int deviation = (int) (size * mixedLimitFactor);

        // Fast sampling of local contexts with the property as the second key; try-with-resources
        // closes the iterator on every return path.
        try(CloseableIterator<Quad> iter = IteratorBuilder.createSampling(theReader, IndexOrder.PSOC, cancelCheck)
                .samples(size).mode(SampleMode.FAST).contexts(QuadContexts.LOCAL).second(property).iterator()) {
            while(iter.hasNext()) {
                Quad next = iter.next();
                long object = next.getZ();

                total++;

                // Find out the types of the object
                final boolean isLiteral = ValueInliner.isInlined(object) || mappings.getValue(object) instanceof Literal;

                // Inlined values count as literals without a dictionary lookup; other values are
                // resolved through the mappings and tested for Literal.
                if (isLiteral) {
                    if (rt != PropertyStatistics.RangeType.LITERAL) {
                        // Start over
                        rt = PropertyStatistics.RangeType.LITERAL;
                        consecutiveSameType = 1;
                    }
                    else {
                        consecutiveSameType++;
                    }
                }
                else if (rt != PropertyStatistics.RangeType.RESOURCE) {
                    // Start over
                    rt = PropertyStatistics.RangeType.RESOURCE;
                    consecutiveSameType = 1;
                }
                else {
                    consecutiveSameType++;
                }


                // The run must cover all samples seen so far except at most deviation of them; a
                // reset to a run of 1 late in the sample fails this.
                if (consecutiveSameType >= total - deviation) {
                    // Keep track of the streak - we haven't exceeded the 10% limit yet
                    continue;
                }
                else {
                    logMixedProperty(property, mappings);
                    return PropertyStatistics.RangeType.MIXED;
                }
            }

            // If less than 90% of the samples share the final type, then we have a mixed property
            if (1.0 * consecutiveSameType / total < 1 - mixedLimitFactor) {
                // Catches short or early-passing samples. Example: only 8 samples come back, 3
                // resources then 5 literals; no early exit happens, but 5/8 = 0.625 < 0.9, so the
                // result is MIXED.
                logMixedProperty(property, mappings);
                return PropertyStatistics.RangeType.MIXED;
            }

            // With no samples, 0/0 is NaN, the comparison above is false, and the null type is
            // returned.
            return rt;
        }
    }

    /**
     * The property id is resolved to its value only when debug logging is enabled.
     */
    private void logMixedProperty(long property, MappingDictionary mappings) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("The property {} has both resources and literals in the range",
                    mappings.getValue(property));
        }
    }

    /**
     * Callers send init before each property's group, handle for each distinct (property, value)
     * count in order, and finish with the property id once the group ends.
     */
    interface PropertyStatisticsHandler {

        void init();

        void handle(final long theProperty, final BinaryCount theTuple);

        void finish(final long theProperty);

    }

    /**
     * Collapses consecutive quads that share the transformer's X and Y into one BinaryCount with a
     * repeat count. The handler sees a group change only when X changes, so the input must arrive
     * sorted by X.
     */
    private static class PropertyStatisticsListener extends IndexListenerBase<Quad> {
        private final QuadTransformer mTransformer;
        private final PropertyStatisticsHandler mHandler;
        /**
         * The same mutable count object is passed to every handle call and overwritten afterwards;
         * mCount 0 means no pair is pending yet.
         */
        private final MutableBinaryCount mBinaryCount = BinaryCounts.mutable(0, 0, 0);
        private long mCount = 0;

        private PropertyStatisticsListener(final QuadTransformer transformer, final PropertyStatisticsHandler handler) {
            mTransformer = transformer;
            mHandler = handler;
            // Runs init at construction so that the first property's group starts from reset
            // handler state.
            mHandler.init();
        }

        @Override
        public void added(Quad aQuad) {
            final long x = mTransformer.getX(aQuad);
            final long y = mTransformer.getY(aQuad);

            final long aLstX = mBinaryCount.getX();

            // A repeat of the pending pair only raises its count; nothing is passed to the handler
            // until the pair changes.
            if (aLstX == x && mBinaryCount.getY() == y) {
                mCount += 1;
                return;
            }

            // something different, let's push this one
            if (mCount != 0) {
                // Flushes the pending pair before reusing the object; the property is finished
                // only when X changed, not when just Y changed.
                mBinaryCount.setCount(mCount);
                mHandler.handle(aLstX, mBinaryCount);

                if (aLstX != x) {
                    // this is new property, lets finish off the old
                    mHandler.finish(aLstX);
                    mHandler.init();
                }
            }

            mBinaryCount.setX(x);
            mBinaryCount.setY(y);

            mCount = 1;
        }

        @Override
        public void finish() {
            // Flushes the last pending pair and finishes its property; if no quads were added, the
            // handler sees nothing.
            if (mCount != 0) {
                mBinaryCount.setCount(mCount);
                mHandler.handle(mBinaryCount.getX(), mBinaryCount);
                mHandler.finish(mBinaryCount.getX());
            }
        }
    }

    private static PropertyStatisticsListener domainListener(final BasePropertyStatisticsBuilder theBuilder) {
        // Domain statistics group quads by the PSO transformer's X and Y.
        return new PropertyStatisticsListener(QuadTransformers.getTransformer(IndexOrder.PSO), new DomainHandler(theBuilder));
    }


    /**
     * Range statistics group quads by the POS transformer's X and Y, using the handler chosen by
     * createRangeHandler.
     */
    private static PropertyStatisticsListener rangeListener(Set<IndexOrder> theOrders, final Metadata theIndexOptions, boolean hasSingleContext, long estimatedSize, BasePropertyStatisticsBuilder theBuilder) {
        return new PropertyStatisticsListener(QuadTransformers.getTransformer(IndexOrder.POS), createRangeHandler(theOrders, theIndexOptions, hasSingleContext, estimatedSize, theBuilder));
    }

    private static PropertyStatisticsHandler createRangeHandler(Set<IndexOrder> theOrders, final Metadata theIndexOptions, boolean hasSingleContext, long estimatedSize, BasePropertyStatisticsBuilder theBuilder) {

        final BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.PO_NOC);
        // A POC order, or a PO order with a single context, selects the plain handler; otherwise
        // object counts are sketched, with threshold (int)(estimatedSize ×
        // STATISTICS_RARE_PREDICATE), e.g. 2,000,000 × 0.01 = 20,000.
        final boolean aBasicStats = theOrders.contains(IndexOrder.POC) || (theOrders.contains(IndexOrder.PO) && hasSingleContext);
        final int rangeSampleSize = theIndexOptions.get(IndexOptions.STATISTICS_RANGE_SAMPLE_SIZE);

        return aBasicStats
                ? new BaseRangeHandler(theBuilder, aTransformer, rangeSampleSize)
                : new ObjectCountsHandler(theIndexOptions, theBuilder, aTransformer, (int) (estimatedSize * theIndexOptions.get(IndexOptions.STATISTICS_RARE_PREDICATE)), rangeSampleSize);
    }

    private static class DomainHandler implements PropertyStatisticsHandler {
        private final BasePropertyStatisticsBuilder mBuilder;
        /**
         * mDomain counts distinct pairs per property and mCardinality sums their counts; pair
         * counts 3 and 1 give domain 2 and an average of 4/2 = 2.0.
         */
        long mDomain = 0;
        long mCardinality = 0;

        DomainHandler(final BasePropertyStatisticsBuilder theBuilder) {
            mBuilder = theBuilder;
        }

        @Override
        public void init() {
            mDomain = 0;
            mCardinality = 0;
        }

        @Override
        public void handle(final long theProperty, final BinaryCount theTuple) {
            mDomain += 1;
            mCardinality += theTuple.getCount();
        }

        @Override
        public void finish(final long theProperty) {
            mBuilder.setDomain(theProperty, mDomain, 1.0 * mCardinality / mDomain);
        }
    }

    /**
     * Per property, mRange counts distinct objects, mCardinality sums their counts and
     * mSumOfSquares adds each count squared; counts 3 and 1 give range 2, mean 2.0 and a sum of
     * squares of 10.
     */
    private static class BaseRangeHandler implements PropertyStatisticsHandler {
        final BasePropertyStatisticsBuilder mBuilder;
        long mRange = 0;
        long mCardinality = 0;
        double mSumOfSquares = 0;

        final BinaryTransformer mTransformer;
        private int mLiteralCount = 0;
        private final int mRangeSampleSize;

        BaseRangeHandler(final BasePropertyStatisticsBuilder theBuilder, final BinaryTransformer theTransformer, final int theRangeSampleSize) {
            mBuilder = theBuilder;
            mTransformer = theTransformer;
            mRangeSampleSize = theRangeSampleSize;
        }

        @Override
        public void init() {
            mRange = 0;
            mCardinality = 0;
            mSumOfSquares = 0;
            mLiteralCount = 0;
        }

        @Override
        public void handle(final long theProperty, final BinaryCount theTuple) {
            mRange += 1;
            mCardinality += theTuple.getCount();
            mSumOfSquares += Math.pow(theTuple.getCount(), 2.0);

            // Because mRange is already incremented, only the first mRangeSampleSize − 1 objects
            // are checked, and only inlined values count as literals.
            if (mRange < mRangeSampleSize) {
                long object = mTransformer.getY(theTuple);

                final boolean isLiteral = ValueInliner.isInlined(object);
                if (isLiteral) {
                    mLiteralCount++;
                }
            }
        }

        PropertyStatistics.RangeType determineType() {
            // Requires more than 95% of min(mRange, 1000) to be literal; with 40 objects, more
            // than 38 must be inlined. Otherwise null is returned, and finish on the outer class
            // samples the property later.
            if (mLiteralCount > Math.min(mRange, 1000) * 0.95) {
                // We take a max of 1000 and allow 5% error
                return PropertyStatistics.RangeType.LITERAL;
            }
            return null;
        }

        @Override
        public void finish(final long theProperty) {
            mBuilder.setRange(theProperty, mRange, 1.0 * mCardinality / mRange, mSumOfSquares, determineType());
        }
    }

    /**
     * Adds an approximate multiset of object counts to the basic range statistics, kept only for
     * properties whose total count exceeds the threshold.
     */
    private static class ObjectCountsHandler extends BaseRangeHandler {

        private final int mThreshold;
        private ApproximateLongMultiset mObjectCounts;
        private final Metadata mIndexOptions;

        ObjectCountsHandler(final Metadata theIndexOptions, final BasePropertyStatisticsBuilder theBuilder, final BinaryTransformer theTransformer, final int theThreshold, final int theRangeSampleSize) {
            super(theBuilder, theTransformer, theRangeSampleSize);
            mThreshold = theThreshold;
            mIndexOptions = theIndexOptions;
        }

        @Override
        public void init() {
            super.init();
            // The sketch is created lazily and reused across properties until one of them takes
            // ownership of it in finish.
            if (mObjectCounts == null) {
                mObjectCounts = Sketches.createDefault(mIndexOptions);
            }
        }

        @Override
        public void handle(final long theProperty, final BinaryCount theTuple) {
            super.handle(theProperty, theTuple);
            mObjectCounts.add(mTransformer.getY(theTuple), theTuple.getCount());
        }

        @Override
        public void finish(final long theProperty) {
            ApproximateLongMultiset aCounts = null;
            // Above the threshold, the sketch is finalized with the distinct-object count and
            // handed to the builder, and the field is nulled so that the next init creates a new
            // one; otherwise it is cleared for reuse and no counts are passed.
            if (mCardinality > mThreshold) {
                aCounts = mObjectCounts;
                aCounts.finish(mRange);
                mObjectCounts = null;
            }
            else {
                mObjectCounts.clear();
            }
            mBuilder.setRange(theProperty, mRange, 1.0 * mCardinality / mRange, mSumOfSquares, determineType(), aCounts);
        }
    }

    /**
     * Reads PS_NOC counts over local contexts when the reader has POSC, otherwise PS counts with
     * no context, with backend caching disabled.
     */
    private static Void computeDomains(final BasePropertyStatisticsBuilder theBuilder, final IndexReader theReader, final Liveness theAlive) {
        ReadOptions rOpts = new ReadOptions(BackendCache.Disabled, false);
        return compute(theReader.getOrders().contains(IndexOrder.POSC)
                ? IteratorBuilder.create(theReader, IndexOrder.PS_NOC, IteratorBuilder.CountsRequired.Yes, rOpts, theAlive).contexts(QuadContexts.LOCAL).iterator()
                : IteratorBuilder.create(theReader, IndexOrder.PS, IteratorBuilder.CountsRequired.Yes, rOpts, theAlive).contexts(QuadContexts.NO_CONTEXT).iterator(),
                       BinaryTransformers.getTransformer(IndexOrder.PS_NOC),
                       new DomainHandler(theBuilder),
                       theAlive);
    }

    /**
     * Reads PO_NOC over local contexts when the reader has PSOC, otherwise PO with no context; the
     * handler choice uses the reader's orders, context count and size estimate.
     */
    private static Void computeRanges(final BasePropertyStatisticsBuilder theBuilder, final IndexReader theReader, final Metadata theIndexOptions, final Liveness theAlive) {
        final BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.PO_NOC);
        ReadOptions rOpts = new ReadOptions(BackendCache.Disabled, false);
        return compute(theReader.getOrders().contains(IndexOrder.PSOC)
                ? IteratorBuilder.create(theReader, IndexOrder.PO_NOC, IteratorBuilder.CountsRequired.Yes, rOpts, theAlive).contexts(QuadContexts.LOCAL).iterator()
                : IteratorBuilder.create(theReader, IndexOrder.PO, IteratorBuilder.CountsRequired.Yes, rOpts, theAlive).contexts(QuadContexts.NO_CONTEXT).iterator(),
                       aTransformer,
                       createRangeHandler(theReader.getOrders(), theIndexOptions, theReader.hasSingleContext(), theReader.estimatedSize(), theBuilder),
                       theAlive);
    }

    /**
     * Groups consecutive counts by property and drives the handler. Only a strictly larger
     * property id ends a group, so the iterator must be sorted by property.
     */
    private static Void compute(CloseableIterator<BinaryCount> theIndexIterator,
                                final BinaryTransformer theTransformer,
                                final PropertyStatisticsHandler theHandler,
                                final Liveness theAlive) {
        // -1 marks that no property has been seen yet.
        long aCurrProperty = -1;

        theHandler.init();

        final ProgressReporter aReporter = theAlive.reporter().orElse(ProgressReporter.SILENT);
        // try-with-resources closes the iterator even if the handler or the liveness check throws.
        try (CloseableIterator<BinaryCount> aIter = theIndexIterator) {
            while (theIndexIterator.hasNext()) {
                final BinaryCount aCount = theIndexIterator.next();
                final long aProperty = theTransformer.getX(aCount);

                if (aCurrProperty < 0) {
                    aCurrProperty = aProperty;
                }
                else if (aProperty > aCurrProperty) {
                    // this is a new property
                    theHandler.finish(aCurrProperty);

                    aCurrProperty = aProperty;
                    theHandler.init();
                }

                theHandler.handle(aProperty, aCount);
                // One progress increment per binary count, matching getMaxProgress.
                aReporter.increment(1);

                // The liveness check runs after every count, so a long scan can stop between
                // counts.
                theAlive.check();
            }

            // An empty iterator leaves the -1 sentinel, so finish is skipped.
            if (aCurrProperty > 0) {
                theHandler.finish(aCurrProperty);
            }
        }

        return null;
    }
}
