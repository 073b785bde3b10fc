/*
 * Computes selectivity statistics for an index in one of two ways: streaming, where computations
 * attach listeners to index orders while data is indexed, or a full scan of an IndexReader after
 * indexing. startStreamingBuild registers property statistics, per-order size counts, and the
 * optional object-join and context computations, keeping them in shared fields. build then
 * finishes the property statistics, reports the streamed results, and queues characteristic sets
 * and optional chain statistics on a concurrent execution group. If nothing was streamed, build
 * sends a full scan to the executor instead. All results and failures go to
 * StatisticsBuildCallbacks.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Base builder for characteristic sets-based statistics that computes the statistics concurrently.
 */
public abstract class ConcurrentCharacteristicSetStatisticsBuilder<T extends CharacteristicSets<LeanCharacteristicSet>>
        implements SelectivityStatistics.Builder {

    protected static final Logger LOGGER = LoggerFactory.getLogger(ConcurrentCharacteristicSetStatisticsBuilder.class);

    /**
     * Unary orders whose sizes are precomputed when the index has no context order.
     */
    private static final List<IndexOrder> UNARY = ImmutableList.of(IndexOrder.S, IndexOrder.P, IndexOrder.O);
    /**
     * Used instead of UNARY when the index has a context order C, so the context index size is
     * precomputed too.
     */
    private static final List<IndexOrder> UNARY_CONTEXT = ImmutableList.of(IndexOrder.S, IndexOrder.P, IndexOrder.O, IndexOrder.C);

    /**
     * Set by startStreamingBuild and read by build. build sets it back to null when it finishes,
     * so the streaming path needs a fresh startStreamingBuild before each build.
     */
    private ComputePropertyStatistics mComputeProperties = null;
    /**
     * Computations started in streaming mode. build uses this list being non-empty to choose the
     * streaming path, and clears it afterwards.
     */
    private final List<StreamingStatisticsComputation<?>> mStreamingComputations = Lists.newArrayList();

    /**
     * The characteristic set count is capped by STATISTICS_CHARACTERISTIC_SETS_LIMIT. The object
     * properties are the resource-range properties found by getObjectProperties.
     */
    private CharacteristicSetsBuilder<LeanCharacteristicSet> createCharacteristicSetsBuilder(Metadata theMetadata, final LongSet theObjectProperties) {
        return new LeanCharacteristicSetsBuilder(theObjectProperties, theMetadata.get(IndexOptions.STATISTICS_CHARACTERISTIC_SETS_LIMIT));
    }

    @Override
    public void startStreamingBuild(Metadata theMetadata, BiConsumer<IndexOrder, IndexListener<Quad>> theListenerTarget) {
        mComputeProperties = new ComputePropertyStatistics(theMetadata);
        mComputeProperties.startStreaming(theListenerTarget);
        // The index strategy's orders decide which unary size computations are streamed and
        // whether C is among them.
        final Set<IndexOrder> aOrders = theMetadata.get(IndexOptions.INDEX_STRATEGY).getOrders();
        getIndexSizeComputations(aOrders).forEach(computation -> {
            startStatisticsComputation(computation, theListenerTarget);
        });
        if (theMetadata.is(IndexOptions.STATISTICS_OBJECT_JOIN_ENABLED)) {
            startStatisticsComputation(new ObjectJoinCardinalityStatisticsBuilder(), theListenerTarget);
        }
        // With no context order in the index, a separate context-index computation is streamed so
        // that context statistics are still produced.
        if (!aOrders.contains(IndexOrder.C)) {
            startStatisticsComputation(IndexStatisticsComputations.forContextIndex(), theListenerTarget);
        }
    }

    /**
     * Each computation is registered after it starts streaming. build later calls reportResult on
     * them in this registration order.
     */
    private void startStatisticsComputation(final StreamingStatisticsComputation<?> theComputation,
                                            final BiConsumer<IndexOrder, IndexListener<Quad>> theListenerTarget) {
        theComputation.startStreaming(theListenerTarget);
        mStreamingComputations.add(theComputation);
    }

    /**
     * Returns Void so it can be queued as a Callable lambda. Chain statistics accumulate in the
     * builder through setChainStatistics, and the finished map is passed to the consumer.
     */
    private Void computeChainStatistics(Consumer<IndexedStatisticsMap<PrecomputedChainStatistics>> theConsumer, IndexReader theReader,
                                            LongSet theObjectProperties, Metadata theIndexOptions, Liveness theAlive) {
        final ChainStatisticsBuilder aBuilder = new ChainStatisticsBuilder(theIndexOptions);
        ComputeChainStatistics.compute(theReader, theObjectProperties, theIndexOptions, aBuilder::setChainStatistics, theAlive);
        theConsumer.accept(aBuilder.build());
        return null;
    }

    /**
     * Runs compute and then reportResult on the same worker thread, so each result is reported as
     * soon as its own computation ends, without waiting for the rest of the group.
     */
    private Callable<Void> createCallable(final StatisticsComputation<?> theComputation,
                                          final IndexReader theReader,
                                          final Liveness theAlive,
                                          final StatisticsBuildCallbacks<LeanCharacteristicSet, T> theCallbacks) {
        return () -> {
            theComputation.compute(theReader, theAlive);
            theComputation.reportResult(theReader, theCallbacks, theAlive);
            return null;
        };
    }

    protected void build(IndexReader theReader,
                         Metadata theMetadata,
                         StatisticsBuildCallbacks<LeanCharacteristicSet, T> theCallbacks,
                         Liveness theAlive) {
        try {
            // True if the reader has any order that is neither ternary nor context; only then are
            // index-based triple pattern statistics reported.
            boolean cntIndexes = theReader.getOrders()
                                    .stream()
                                    .anyMatch(theOrder -> !theOrder.isTernary() && !theOrder.isContext());
            // An empty index gets empty statistics and onSuccess on the calling thread, and any
            // streamed computations are discarded.
            if (theReader.isEmpty()) {
                reportEmptyStatistics(theCallbacks, theReader);
            } else {
                if (cntIndexes) {
                    theCallbacks.triplePatterns(new IndexBasedTriplePatternStatistics());
                }
                if (!mStreamingComputations.isEmpty()) {
                    // Property statistics are finished synchronously because the object properties
                    // derived from them are inputs to the characteristic sets and chain
                    // computations queued next.
                    final IndexedStatisticsMap<SinglePropertyStatistics> pstats = mComputeProperties.finish(theReader, theAlive);
                    ExecutionGroup execGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());
                    final ProgressMonitor monitor = startNonStreamingComputations(execGroup, theReader, getObjectProperties(pstats), theMetadata, theCallbacks, theAlive);
                    // Streamed results are reported before the queued group runs. The group's own
                    // results follow from worker threads.
                    mStreamingComputations.forEach(computation -> computation.reportResult(theReader, theCallbacks, theAlive));
                    theCallbacks.properties(pstats);
                    // The P_NOC size is the number of distinct properties in the map.
                    theCallbacks.indexSize(IndexOrder.P_NOC, pstats.size());
                    // The wait runs on an executor thread, so build returns before characteristic
                    // sets and chains finish. onSuccess or onError arrives later from
                    // executeAndWait.
                    DrasatorExecutor.execute(() -> executeAndWait(execGroup, theCallbacks, monitor, theAlive));
                } else {
                    // Nothing was streamed, so the full scan, including property statistics, runs
                    // asynchronously.
                    DrasatorExecutor.execute(() -> computePropertyStatistics(theReader, theMetadata, theCallbacks, theAlive));
                }
            }
        } catch (Throwable e) {
            // Any Throwable raised while setting up, including one from a callback, is passed to
            // onError.
            theCallbacks.onError(e);
        } finally {
            // State is reset on every outcome. The queued tasks already hold their own references,
            // such as the property map and object properties, so clearing these fields does not
            // affect them.
            mComputeProperties = null;
            mStreamingComputations.clear();
        }
    }

    /**
     * Collects the ids of properties whose range type is RESOURCE. For example, a property whose
     * values are resources is included, while one with literal values is not. The set is presized
     * to the number of properties.
     */
    private LongSet getObjectProperties(IndexedStatisticsMap<SinglePropertyStatistics> pstats) {
        final LongSet objProps = new LongHashSet(pstats.size());
        pstats.forEach((p,stats) -> {
            if (stats.getRangeType() == PropertyStatistics.RangeType.RESOURCE) {
                objProps.add(p);
            }
        });
        return objProps;
    }

    private void computePropertyStatistics(final IndexReader reader,
                                           final Metadata options,
                                           final StatisticsBuildCallbacks<LeanCharacteristicSet, T> callbacks,
                                           final Liveness liveness) {
        try {
            boolean cxtIndex = reader.getOrders().contains(IndexOrder.C);
            final List<IndexStatisticsComputations.IndexSize> computeIndexSizes = getIndexSizeComputations(reader.getOrders());

            long size = reader.estimatedSize();
            // The monitor's maximum is the sum of the maximum progress of every computation that
            // will run. Disabled options add 0, and the context term is counted only when the
            // index has no context order.
            final long maxProgress = LeanCharacteristicSetsBuilder.getMaxProgress(size) +
                    ComputePropertyStatistics.getMaxProgress(size) +
                    (options.is(IndexOptions.STATISTICS_OBJECT_JOIN_ENABLED) ? ObjectJoinCardinalityStatisticsBuilder.getMaxProgress(size) : 0) +
                    (options.is(IndexOptions.STATISTICS_CHAINS_ENABLED) ? ComputeChainStatistics.getMaxProgress(reader) : 0) +
                    (cxtIndex ? 0 : IndexStatisticsComputations.getMaxProgress(reader, IndexOrder.C, size)) +
                    getOrdersToPrecomputeSize(reader.getOrders())
                            .stream()
                            .mapToLong(order -> IndexStatisticsComputations.getMaxProgress(reader, order, size))
                            .sum();
            ProgressMonitor monitor = ProgressMonitor.builder("Computing statistics for " + options.get(DatabaseOptions.NAME))
                    .maxProgress(maxProgress)
                    .output(IndexOptions.progressOutput(options).orElse(null))
                    .reportingDelegate(liveness.reporter())
                    .messageFormatter(ProgressMonitor.tpsFormatter(size))
                    .build();
            // Computations use this wrapped liveness so that they advance the monitor and still
            // see cancellation from the outer liveness.
            Liveness alive = Liveness.wrap(liveness, monitor);
            final ExecutionGroup execution = ExecutionGroup.concurrent(DrasatorExecutor.get());

            computeIndexSizes
                    .forEach(c -> execution.add(() -> {
                        c.compute(reader, alive);
                        c.reportResult(reader, callbacks, alive);
                        return null;
                    }));
            if (!cxtIndex) {
                execution.add(createCallable(IndexStatisticsComputations.forContextIndex(), reader, alive, callbacks));
            }

            if (options.is(IndexOptions.STATISTICS_OBJECT_JOIN_ENABLED)) {
                execution.add(createCallable(new ObjectJoinCardinalityStatisticsBuilder(), reader, alive, callbacks));
            } else {
                // When object join statistics are disabled, the callbacks are reset rather than
                // left with earlier values.
                callbacks.resetObjectJoinStatistics();
            }

            final ComputePropertyStatistics pcompute = new ComputePropertyStatistics(options);
            LOGGER.trace("Start collecting property statistics for {}", options.get(DatabaseOptions.NAME));
            // Property statistics run here on the current thread, before characteristic sets and
            // chains are queued, since both need the object property set.
            pcompute.compute(reader, alive);
            final IndexedStatisticsMap<SinglePropertyStatistics> pstats = pcompute.finish(reader, alive);
            callbacks.properties(pstats);
            callbacks.indexSize(IndexOrder.P_NOC, pstats.size());
            LOGGER.trace("Property statistics computed, starting the rest");

            final LongSet objProps = getObjectProperties(pstats);

            // The characteristic sets builder gets only the properties whose range is a resource.
            execution.add(createCallable(createCharacteristicSetsBuilder(options, objProps), reader, alive, callbacks));
            if (options.is(IndexOptions.STATISTICS_CHAINS_ENABLED)) {
                execution.add(() -> computeChainStatistics(callbacks::chains, reader, objProps, options, alive));
            } else {
                // Chains are reset when disabled, matching the object-join handling above.
                callbacks.resetChains();
            }

            // Blocks until every queued computation completes, then reports success or failure and
            // stops the monitor.
            executeAndWait(execution, callbacks, monitor, alive);
        } catch (Throwable t) {
            callbacks.onError(t);
        }
    }

    /**
     * Used on the streaming path, where property, size, object-join and context statistics were
     * already streamed. The monitor therefore counts only characteristic sets and optional chains.
     * Returns the monitor so that executeAndWait can stop it once the group finishes.
     */
    private ProgressMonitor startNonStreamingComputations(final ExecutionGroup theExecution,
                                              final IndexReader theReader,
                                              final LongSet theObjectProperties,
                                              final Metadata theMetadata,
                                              final StatisticsBuildCallbacks<LeanCharacteristicSet, T> theCallbacks,
                                              final Liveness theAlive) {
        long size = theReader.estimatedSize();
        final long maxProgress = LeanCharacteristicSetsBuilder.getMaxProgress(size) +
                (theMetadata.is(IndexOptions.STATISTICS_CHAINS_ENABLED) ? ComputeChainStatistics.getMaxProgress(theReader) : 0);
        final ProgressMonitor monitor = ProgressMonitor.builder("Computing statistics")
                .maxProgress(maxProgress)
                .output(IndexOptions.progressOutput(theMetadata).orElse(null))
                .messageFormatter(ProgressMonitor.tpsFormatter(theReader.estimatedSize()))
                .reportingDelegate(theAlive.reporter())
                .build();
        final Liveness alive = Liveness.wrap(theAlive, monitor);
        theExecution.add(createCallable(createCharacteristicSetsBuilder(theMetadata, theObjectProperties), theReader, alive, theCallbacks));
        if (theMetadata.is(IndexOptions.STATISTICS_CHAINS_ENABLED)) {
            theExecution.add(() -> computeChainStatistics(theCallbacks::chains, theReader, theObjectProperties, theMetadata, alive));
        }
        return monitor;
    }

    /**
     * Reports an empty value for each statistic kind and a size of 0 for every precomputed order,
     * then signals success.
     */
    private void reportEmptyStatistics(StatisticsBuildCallbacks<LeanCharacteristicSet, T> theCallbacks, IndexReader theReader) {
        theCallbacks.characteristicSets(Collections.emptySet());
        theCallbacks.properties(IndexedStatisticsMap.empty());
        theCallbacks.chains(IndexedStatisticsMap.empty());
        theCallbacks.objectJoinStatistics(IndexedStatisticsMap.empty());
        theCallbacks.contexts(ContextStatistics.empty());
        theCallbacks.triplePatterns(TriplePatternStatistics.empty());
        getOrdersToPrecomputeSize(theReader.getOrders())
                .forEach(i -> theCallbacks.indexSize(i, 0));
        theCallbacks.onSuccess();
    }

    private void executeAndWait(ExecutionGroup theExecution,
                                StatisticsBuildCallbacks<LeanCharacteristicSet, T> theCallbacks,
                                ProgressMonitor theMonitor,
                                CancelCheck theCancel) {
        try {
            theExecution.executeAndWait();
            // Cancellation is checked after the wait. A cancelled run reports an IndexException
            // even if every task completed.
            if (theCancel.isCancelled()) {
                theCallbacks.onError(new IndexException("Statistics computation has been interrupted"));
            } else {
                theCallbacks.onSuccess();
            }
        } catch (Throwable t) {
            theCallbacks.onError(t);
        } finally {
            // The monitor is stopped whether the group succeeded, was cancelled or threw.
            theMonitor.stop();
        }
    }

    private List<IndexStatisticsComputations.IndexSize> getIndexSizeComputations(final Set<IndexOrder> theOrders) {
        return getOrdersToPrecomputeSize(theOrders)
                .stream()
                .map(IndexStatisticsComputations::sizeOf)
                .collect(Collectors.toList());
    }

    /**
     * For example, orders {SPO, C} give S, P, O, C, while orders without C give S, P, O.
     */
    private List<IndexOrder> getOrdersToPrecomputeSize(final Set<IndexOrder> theOrders) {
        if (!theOrders.contains(IndexOrder.C)) {
            return UNARY;
        }
        return UNARY_CONTEXT;
    }
}
