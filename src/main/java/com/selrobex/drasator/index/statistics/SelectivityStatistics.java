package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.mvcc.MvccIndexConnection;
import com.selrobex.drasator.index.mvcc.TransactionalIndexConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.process.Liveness;

import java.io.Closeable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Captures the utilities for optimizations that gather selectivity statistics
 * from a persistent database.
 */
public interface SelectivityStatistics extends Closeable, AutoDisposable {

    /**
     * This constant is null, so a Builder that may hold it needs a null check before use.
     */
    Builder NO_BUILDER = null;

    /**
     * Get cardinality estimates for a given query plan.
     *
     * @param theOperators  an iterable over the plan nodes.
     * @param theDB         the db connection.
     * @param theMetadata   the estimation options.
     * @param theCheck      a cancellation / timeout event checker.
     * @return              the cardinality estimates.
     */
    Cardinality getCardinality(Iterable<? extends PlanNode> theOperators, ConnectableConnection theDB, Options theMetadata, CancelCheck theCheck);

    /**
     * Get cardinality estimates for a given query plan using empty options.
     *
     * @param theOperators  an iterable over the plan nodes.
     * @param theDB         the db connection.
     * @param theCheck      a cancellation / timeout event checker.
     * @return              the cardinality estimates.
     */
    default Cardinality getCardinality(Iterable<? extends PlanNode> theOperators, ConnectableConnection theDB, CancelCheck theCheck) {
        // Delegates with Options.empty().
        return getCardinality(theOperators, theDB, Options.empty(), theCheck);
    }


    /**
     * Get all triple pattern statistics.
     *
     * @return the statistics.
     */
    TriplePatternStatistics getTriplePatternStatistics();

    /**
     * Get all index size statistics.
     *
     * @return the statistics.
     */
    IndexSizeStatistics getIndexSizeStatistics();

    /**
     * Get all property statistics.
     *
     * @return the statistics.
     */
    PropertyStatistics getPropertyStatistics();

    /**
     * Get the estimation cache.
     *
     * @return a cache implementation.
     */
    UpdateableEstimationCache<EstimationKeys.KeyWithDataset> getEstimationCache();

    /**
     * Loader functionality for selectivity statistics.
     */
    public interface Loader extends AutoCloseable {
        /**
         * Loads selectivity statistics.
         *
         * @param theConnection the index connection
         * @param theIndexOptions the index options
         * @param theLoadOptions the loading options
         * @param theAlive a liveness object that can be used to cancel the loading process
         * @return the selectivity statistics object
         * @throws IndexException if the loading failed
         */
        SelectivityStatistics load(MvccIndexConnection<?> theConnection, Metadata theIndexOptions, Options theLoadOptions, Liveness theAlive) throws IndexException;

        /**
         * Overrides AutoCloseable.close without the checked exception, so callers need no catch.
         */
        @Override
        void close();
    }

    /**
     * Builder functionality for selectivity statistics.
     */
    interface Builder {
        /**
         * Called before streaming updates are applied; does nothing by default.
         *
         * @param theIndexOptions the index options
         * @param theListenerTarget an object to which the listeners can be subscribed
         */
        default void startStreamingBuild(Metadata theIndexOptions, BiConsumer<IndexOrder, IndexListener<Quad>> theListenerTarget) {
        }

        /**
         * Update the statistics by reading data from the index connection.
         *
         * @param theConnection the index connection
         * @param theExisting the existing selectivity statistics
         * @param theOnFirstUpdate a callback called once the statistics updates are applied
         * @param theOnSuccess a callback called once the build was finished
         * @param theOnError a callback called on any errors that could arise during the build
         * @param theCancel a liveness object that can be used to cancel the build
         * @param theIndexOptions the index options
         * @return the selectivity statistics
         * @throws IndexException if the build failed
         */
        SelectivityStatistics build(TransactionalIndexConnection theConnection,
                                    SelectivityStatistics theExisting,
                                    Consumer<StatisticsUpdateEvent> theOnFirstUpdate,
                                    Consumer<SelectivityStatistics> theOnSuccess,
                                    Consumer<Throwable> theOnError,
                                    Liveness theCancel,
                                    Metadata theIndexOptions) throws IndexException;
    }

    /**
     * Pairs the Loader and Builder for one kind of statistics.
     */
    interface Factory {
        Loader loader();

        Builder builder();
    }

    /**
     * Both the loader and the builder return EMPTY, whatever their arguments.
     */
    static final Factory EMPTY_FACTORY = new Factory() {
        @Override
        public Loader loader() {
            return new Loader() {
                @Override
                public SelectivityStatistics load(MvccIndexConnection<?> theConnection, Metadata theIndexOptions, Options theLoadOptions, Liveness theAlive) {
                    return EMPTY;
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public Builder builder() {
            // Returns EMPTY without calling theOnFirstUpdate, theOnSuccess or theOnError.
            return (theConnection, theExisting, theOnFirstUpdate, theOnSuccess, theOnError, theCancel, theIndexOptions) -> EMPTY;
        }
    };

    /**
     * A single shared instance with no state. acquire and tryAcquire return itself; release, close
     * and dispose do nothing; the reference count is always 0. It can therefore be handed out and
     * disposed any number of times.
     */
    static final SelectivityStatistics EMPTY = new SelectivityStatistics() {
        @Override
        public Cardinality getCardinality(Iterable<? extends PlanNode> theOperators,
                                          ConnectableConnection theDB,
                                          Options theOptions,
                                          CancelCheck theCheck) {
            // Every plan gets an unknown estimate.
            return Cardinality.UNKNOWN;
        }

        @Override
        public UpdateableEstimationCache<EstimationKeys.KeyWithDataset> getEstimationCache() {
            // Estimates are never cached through this instance.
            return UpdateableEstimationCache.dummy();
        }

        @Override
        public TriplePatternStatistics getTriplePatternStatistics() {
            return TriplePatternStatistics.empty();
        }

        @Override
        public IndexSizeStatistics getIndexSizeStatistics() {
            return IndexSizeStatistics.empty();
        }

        @Override
        public PropertyStatistics getPropertyStatistics() {
            return PropertyStatistics.empty();
        }

        @Override
        public SelectivityStatistics acquire() {
            return this;
        }

        @Override
        public SelectivityStatistics tryAcquire() {
            return this;
        }

        @Override
        public void release() {
        }

        @Override
        public int getRefCount() {
            return 0;
        }

        @Override
        public void close() {
        }

        @Override
        public void dispose() {
        }
    };

    /**
     * Always returns the same instance.
     */
    static SelectivityStatistics empty() {
        return EMPTY;
    }
}
