/*
 * Receives each piece of computed statistics from a build run and stores it in one shared
 * statistics object through its setters, then tells the update listener which kind of statistics
 * changed. Most updates read the current value, derive a new one from it and set it back, and
 * every storing callback is synchronized so that concurrent callbacks cannot drop each other's
 * changes. Index size, context and data size updates all chain onto the same index size
 * statistics. Property, chain and object join results are each merged into one property statistics
 * value. onSuccess hands the filled object to the finish listener, and onError passes the failure
 * to the error listener.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexOrder;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build callbacks which store the computed statistics and report each update
 */
public class SetStatisticsCallbacks<CS extends CharacteristicSet, T extends CharacteristicSets<CS>>
        implements StatisticsBuildCallbacks<CS, T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SetStatisticsCallbacks.class);

    /**
     * The one object that every callback updates in place, and that onSuccess later passes on as
     * SelectivityStatistics.
     */
    private final AbstractCharacteristicSetStatistics<CS, T> mStatistics;
    private final Consumer<StatisticsUpdateEvent> mOnUpdate;
    private final Consumer<SelectivityStatistics> mOnFinish;
    private final Consumer<Throwable> mOnError;
    /**
     * Called once for each characteristicSets call to get the container that the received sets are
     * added to.
     */
    private final Supplier<T> mCharacteristicSetFactory;

    public SetStatisticsCallbacks(AbstractCharacteristicSetStatistics<CS, T> theStatistics,
                                  Supplier<T> theCharacteristicSetFactory,
                                  Consumer<StatisticsUpdateEvent> theOnUpdate,
                                  Consumer<SelectivityStatistics> theOnFinish,
                                  Consumer<Throwable> theOnError) {

        mStatistics = theStatistics;
        mCharacteristicSetFactory = theCharacteristicSetFactory;
        mOnUpdate = theOnUpdate;
        mOnFinish = theOnFinish;
        mOnError = theOnError;
    }

    @Override
    public synchronized void characteristicSets(Collection<CS> sets) {
        LOGGER.debug("Characteristic sets computed");

        // The whole container is replaced rather than merged, so a second call discards the sets
        // from the first.
        T characteristicSets = mCharacteristicSetFactory.get();
        characteristicSets.addAll(sets);
        mStatistics.setCharacteristicSets(characteristicSets);

        mOnUpdate.accept(StatisticsUpdateEvent.CharacteristicSets);
    }

    @Override
    public synchronized void dataSize(long size) {
        LOGGER.debug("Data size computed: {}", size);
        // The current index size statistics are passed into the new one, so each update builds on
        // what earlier dataSize, indexSize and contexts calls stored; reading and setting under
        // the same lock keeps their updates from being lost.
        mStatistics.setIndexSizeStatistics(new PrecomputedIndexSizeStatistics(size, mStatistics.getIndexSizeStatistics()));
        mOnUpdate.accept(StatisticsUpdateEvent.DataSize);
    }

    @Override
    public synchronized void indexSize(IndexOrder index, long size) {
        LOGGER.debug("Size of {} is {}", index, size);

        mStatistics.setIndexSizeStatistics(new PrecomputedIndexSizeStatistics(index, size, mStatistics.getIndexSizeStatistics()));

        mOnUpdate.accept(StatisticsUpdateEvent.IndexSize);
    }

    @Override
    public synchronized void contexts(ContextStatistics statistics) {
        LOGGER.debug("Context statistics computed");

        // Context results touch two parts: the triple pattern statistics are derived from the
        // current ones, and the index size for IndexOrder.C is set from statistics.size().
        mStatistics.setTriplePatternStatistics(mStatistics.getTriplePatternStatistics().updateContextStatistics(statistics));
        mStatistics.setIndexSizeStatistics(new PrecomputedIndexSizeStatistics(IndexOrder.C,
                statistics.size(),
                mStatistics.getIndexSizeStatistics()));

        mOnUpdate.accept(StatisticsUpdateEvent.ContextStatistics);
    }

    @Override
    public synchronized void triplePatterns(TriplePatternStatistics statistics) {
        LOGGER.debug("Triple pattern statistics computed");

        // The stored object is replaced outright, unlike in contexts, so the order of
        // triplePatterns and contexts calls decides which context data survives.
        mStatistics.setTriplePatternStatistics(statistics);

        mOnUpdate.accept(StatisticsUpdateEvent.TriplePatternStatistics);
    }

    @Override
    public synchronized void properties(IndexedStatisticsMap<SinglePropertyStatistics> statistics) {
        LOGGER.debug("Properties statistics computed, number of properties: {}", statistics.size());

        // Merged with the current property statistics, which chains and objectJoinStatistics also
        // merge into.
        mStatistics.setPropertyStatistics(MemPropertyStatistics.mergeBase(mStatistics.getPropertyStatistics(), statistics));

        mOnUpdate.accept(StatisticsUpdateEvent.PropertyStatistics);
    }

    @Override
    public synchronized void chains(IndexedStatisticsMap<PrecomputedChainStatistics> statistics) {
        LOGGER.debug("Chain statistics computed, number of left sides: {}", statistics.size());

        mStatistics.setPropertyStatistics(MemPropertyStatistics.mergeChains(mStatistics.getPropertyStatistics(), statistics));

        mOnUpdate.accept(StatisticsUpdateEvent.ChainStatistics);
    }

    @Override
    public synchronized void resetChains() {
        LOGGER.debug("Resetting chain statistics");
        // Sends the same ChainStatistics event as chains, so a listener cannot tell a reset from
        // new data by the event alone.
        mStatistics.setPropertyStatistics(MemPropertyStatistics.resetChains(mStatistics.getPropertyStatistics()));
        mOnUpdate.accept(StatisticsUpdateEvent.ChainStatistics);
    }

    @Override
    public synchronized void resetObjectJoinStatistics() {
        LOGGER.debug("Resetting object join statistics");
        mStatistics.setPropertyStatistics(MemPropertyStatistics.resetObjectJoinStatistics(mStatistics.getPropertyStatistics()));
        mOnUpdate.accept(StatisticsUpdateEvent.ObjectJoinCardinalityStatistics);
    }

    @Override
    public synchronized void objectJoinStatistics(IndexedStatisticsMap<PrecomputedObjectJoinCardinality> objectJoinStatistics) {
        LOGGER.debug("Object join statistics computed, number of properties: {}", objectJoinStatistics.size());
        mStatistics.setPropertyStatistics(MemPropertyStatistics.mergeObjectJoinStatistics(mStatistics.getPropertyStatistics(), objectJoinStatistics));
        mOnUpdate.accept(StatisticsUpdateEvent.ObjectJoinCardinalityStatistics);
    }

    @Override
    public void onSuccess() {
        LOGGER.debug("Statistics successfully computed");
        mOnFinish.accept(mStatistics);
    }

    @Override
    public void onError(Throwable theError) {
        // The error is logged and forwarded only; it is not rethrown.
        LOGGER.debug("Unexpected error while computing statistics", theError);
        mOnError.accept(theError);
    }
}
