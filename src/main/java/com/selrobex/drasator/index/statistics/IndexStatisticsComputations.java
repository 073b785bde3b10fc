/*
 * Counts the entries of unary index orders and of the context index, and gathers per-context
 * triple counts, in one of two ways: compute scans an existing index through IteratorBuilder,
 * while startStreaming registers a listener that counts quads as they are added in a ternary
 * order. Each computation keeps its result in a field, so reportResult must come after compute, or
 * after the listener has seen every quad (and, for contexts, after finish). sizeOf chooses the
 * context-aware variant for order C, which also reports context statistics built from its count.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerBase;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.process.Liveness;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.ToLongFunction;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * Implementations of {@link StreamingStatisticsComputation} for index statistics.
 *
 */
final class IndexStatisticsComputations {
    /**
     * Order C gets the subclass that also reports context statistics; any other order gets a plain
     * IndexSize, whose constructor rejects ternary orders.
     */
    static IndexSize sizeOf(IndexOrder order) {
        return order == IndexOrder.C ? contextSize() : new IndexSize(order);
    }

    static IndexSize contextSize() {
        return new IndexSize(IndexOrder.C) {

            @Override
            public void reportResult(IndexReader theReader, StatisticsBuildCallbacks<?, ?> theCallbacks, CancelCheck check) {
                // The parent reports the index size first; mSize is already final here, so the
                // context statistics are built from that same count.
                super.reportResult(theReader, theCallbacks, check);
                theCallbacks.contexts(new IndexBasedContextStatistics(mSize));
            }
        };
    }

    static long getMaxProgress(IndexReader reader, IndexOrder order, long size) {
        // With a single context, the C index adds no progress units; otherwise the given size is
        // used unchanged.
        if (order == IndexOrder.C && reader.hasSingleContext()) {
            return 0;
        }
        else {
            return size;
        }
    }

    static StreamingStatisticsComputation<ContextStatistics> forContextIndex() {
        return new StreamingStatisticsComputation<ContextStatistics>() {

            private ContextStatistics mResult;

            @Override
            public void compute(IndexReader theReader, Liveness theAlive) {
                long aSingleCtx = theReader.getSingleContext();
                // Any value other than -2 is taken as the only context, so no scan is needed; -2
                // is also the "no context yet" marker used by the streaming listeners below.
                if (aSingleCtx != -2) {
                    mResult = new PrecomputedContextStatistics(aSingleCtx);
                    return;
                }
                // aSize counts the context entries read from the C index, while the sketch records
                // each context's triple count.
                long aSize = 0;
                ApproximateLongMultiset aSketch = CountMedianMinSketch.createDefault();
                ProgressReporter aReporter = theAlive.reporter().orElse(ProgressReporter.SILENT);
                try (CloseableIterator<ContextCount> aContexts = IteratorBuilder.create(theReader,
                                                                                        IndexOrder.C,
                                                                                        IteratorBuilder.CountsRequired.Yes,
                                                                                        new ReadOptions(BackendCache.Disabled, false),
                                                                                        theAlive
                ).contexts(QuadContexts.LOCAL).iterator()) {
                    while (aContexts.hasNext()) {
                        ContextCount c = aContexts.next();
                        aSize++;
                        aSketch.add(c.getContext(), c.getCount());

                    }
                }
                // Progress moves by the reader's whole estimated size in one step after the scan,
                // not once per context.
                aReporter.increment(theReader.estimatedSize());
                mResult = new PrecomputedContextStatistics(aSketch, aSize);
            }

            @Override
            public void startStreaming(BiConsumer<IndexOrder, IndexListener<Quad>> theListenerTarget) {
                theListenerTarget.accept(IndexOrder.SPO, new IndexListenerBase<Quad>() {

                    // A run of equal consecutive contexts becomes one sketch entry; if a context
                    // reappears later, it starts a new run. For contexts 5,5,7,5 the listener adds
                    // (5,2) and (7,1) while streaming, finish adds (5,1), and the unique count
                    // ends at 3.
                    private long mLastContext = -2;
                    private long mSize = 0;
                    private final ApproximateLongMultiset aSketch = CountMedianMinSketch.createDefault();
                    private long mUniqueContextCount = 0;

                    @Override
                    public void added(Quad theElement) {
                        long aNewContext = theElement.getContext();
                        if (aNewContext == mLastContext) {
                            mSize++;
                        }
                        else {
                            // only log the context count if it has nonzero triples attached
                            if (mSize > 0) {
                                aSketch.add(mLastContext, mSize);
                                mUniqueContextCount++;
                            }
                            mSize = 1;
                        }
                        mLastContext = aNewContext;
                    }

                    @Override
                    public void finish() {
                        // Flushes the last run. Without a call to finish, the final context is
                        // missing and mResult stays unset.
                        if (mSize > 0) {
                            aSketch.add(mLastContext, mSize);
                            mUniqueContextCount++;
                        }
                        mResult = new PrecomputedContextStatistics(aSketch, mUniqueContextCount);
                    }
                });
            }

            @Override
            public void reportResult(IndexReader theReader, StatisticsBuildCallbacks<?, ?> theCallbacks, CancelCheck check) {
                theCallbacks.contexts(mResult);
            }
        };
    }

    static class IndexSize implements StreamingStatisticsComputation<Long> {
        /**
         * Package-visible so the context variant built in contextSize can read the count when
         * reporting.
         */
        long mSize;
        private final IndexOrder mOrder;

        IndexSize(IndexOrder theOrder) {
            // Ternary orders are rejected here, but only S, P, O and C have streaming sources in
            // TERNARY_ORDERS.
            Preconditions.checkArgument(!theOrder.isTernary());
            mOrder = theOrder;

        }

        @Override
        public void compute(final IndexReader theReader, Liveness theAlive) {
            ProgressReporter aReporter = theAlive.reporter().orElse(ProgressReporter.SILENT);

            // CountsRequired.No is passed because only the number of elements matters, not their
            // counts.
            try (CloseableIterator<?> aIndexIter = IteratorBuilder.create(theReader,
                                                                          mOrder,
                                                                          IteratorBuilder.CountsRequired.No,
                                                                          ReadOptions.DISABLE_CACHE_NO_QUAD_REUSE,
                                                                          theAlive
            )
                                                                  .contexts(QuadContexts.LOCAL)
                                                                  .iterator()) {
                long i = 0;
                while (aIndexIter.hasNext()) {
                    aIndexIter.next();
                    i++;
                }
                mSize = i;
                aReporter.increment(theReader.estimatedSize());
            }
        }

        @Override
        public void reportResult(IndexReader theReader, StatisticsBuildCallbacks<?, ?> theCallbacks, CancelCheck check) {
            theCallbacks.indexSize(getOrder(), mSize);
        }

        IndexOrder getOrder() {
            return mOrder;
        }

        @Override
        public void startStreaming(BiConsumer<IndexOrder, IndexListener<Quad>> theListenerTarget) {
            // Orders other than S, P, O and C, such as SC, pass the constructor but fail this null
            // check.
            IndexOrder aTernaryOrder = TERNARY_ORDERS.get(mOrder);
            Preconditions.checkNotNull(aTernaryOrder, "Cannot compute statistics for %s", mOrder);

            ToLongFunction<Quad> aSelector = SELECTORS.get(mOrder);
            theListenerTarget.accept(aTernaryOrder, new IndexListenerBase<Quad>() {

                private long lastID = 0;
                private long lastContext = -2;

                @Override
                public void added(Quad theElement) {
                    long currentID = aSelector.applyAsLong(theElement);
                    long currentContext = theElement.getContext();
                    // A new entry is counted whenever the selected id or the context differs from
                    // the previous quad. Streaming S over (s1,c1),(s1,c1),(s1,c2),(s2,c2) gives 3.
                    // The starting values 0 and -2 make the first quad count unless its id is 0
                    // and its context is -2.
                    if (currentID != lastID || currentContext != lastContext) {
                        mSize++;
                        lastID = currentID;
                        lastContext = currentContext;
                    }
                }
            });
        }

        /**
         * Maps each order to the ternary order its listener is registered on; C shares SPO with
         * the context computation.
         */
        private static final Map<IndexOrder, IndexOrder> TERNARY_ORDERS =
                ImmutableMap.of(IndexOrder.S,
                                IndexOrder.SPO,
                                IndexOrder.P,
                                IndexOrder.PSO,
                                IndexOrder.O,
                                IndexOrder.OSP,
                                IndexOrder.C,
                                IndexOrder.SPO
                );

        /**
         * Selects the quad position paired with each order; for C both compared values are the
         * context.
         */
        private static final Map<IndexOrder, ToLongFunction<Quad>> SELECTORS = ImmutableMap.of(IndexOrder.S,
                                                                                               Quad::getX,
                                                                                               IndexOrder.P,
                                                                                               Quad::getY,
                                                                                               IndexOrder.O,
                                                                                               Quad::getZ,
                                                                                               IndexOrder.C,
                                                                                               SupportsContext::getContext
        );
    }


}
