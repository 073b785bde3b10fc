/*
 * Builds, per database, a set of gauges over the native storage kernel's statistics, refreshed by
 * a supplier that looks the database up and reads its statistics. create wires that supplier and a
 * timeout into a builder, then registers metric groups selected by index-type filters and by the
 * database options. Which groups appear depends on the aggregate-index setting, the equality
 * reasoning level and a static switch for per-level ternary statistics. That switch makes create
 * call the supplier once right away to learn the level count, and the builder is handed back
 * unbuilt.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.AggregateIndexes;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.mvcc.NativeOrders;
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.drasator.common.metrics.NativeMetrics;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabaseMetricsFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseMetricsFactory.class);

    /**
     * Read on each create call for the reporting interval, aggregate mode, equality reasoning
     * level and index strategy.
     */
    private final ConnectableMetadata mDbOptions;

    private final NativeStorageKernel mNativeStorageKernel;

    public DatabaseMetricsFactory(final ConnectableMetadata theDbOptions, final NativeStorageKernel theNativeStorageKernel) {
        mDbOptions = theDbOptions;
        mNativeStorageKernel = theNativeStorageKernel;
    }

    public BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> create(String theDatabaseName) {
        // Invoked by the gauge set on each reload, and once eagerly further below; it returns null
        // when the kernel has no database of this name.
        Supplier<NativeDatabaseStatistics> aReloader = () -> {
            // Each reload builds a new read-uncommitted transaction object used only for this
            // lookup.
            Txn t = new TxnImpl(1, -1, IsolationLevel.READ_UNCOMMITTED, Txn.State.ACTIVE, false);

            try {
                final NativeDatabase nativeDb = mNativeStorageKernel.getDatabase(theDatabaseName, t);
                if (nativeDb == null) {
                    return null;
                }
                final NativeDatabaseStatistics aNativeStats = nativeDb.statistics();

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Native statistics: {}\n", aNativeStats);
                }

                return aNativeStats;
            }
            catch (IOException theE) {
                // Supplier.get cannot throw checked exceptions, so I/O failures are rethrown
                // wrapped in DrasatorException.
                throw new DrasatorException(theE);
            }
        };

        // The reporting interval option is converted to milliseconds and becomes the builder's
        // reload timeout.
        BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> nativeStatsBuilder =
            new BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics>()
                .setTimeout(mDbOptions.get(DatabaseOptions.NATIVE_METRICS_REPORTING_INTERVAL).getMillis(),
                        TimeUnit.MILLISECONDS)
                .reloadWith(aReloader);

        NativeMetrics.totalNativeMetrics(theDatabaseName, nativeStatsBuilder);

        NativeMetrics.ternaryMetric(theDatabaseName, "ternary", nativeStatsBuilder);

        NativeMetrics.addNativeMetrics(theDatabaseName, "dictionary.dict", nativeStatsBuilder,
                                       (theIndexType) -> theIndexType == NativeDatabaseStatistics.IndexType.DICT);
        NativeMetrics.addNativeMetrics(theDatabaseName, "dictionary.value", nativeStatsBuilder,
                                       (theIndexType) -> theIndexType == NativeDatabaseStatistics.IndexType.VALUE);

        // Aggregate mode picks the extra groups: Context adds only context, On adds binary, unary
        // and context, and any other value adds none of the three.
        if (mDbOptions.get(IndexOptions.INDEXES_AGGREGATE) == AggregateIndexes.Context) {
            NativeMetrics.addNativeMetrics(theDatabaseName, "context", nativeStatsBuilder,
                                           (theIndexType) -> theIndexType.equals(NativeDatabaseStatistics.IndexType.CTX));
        }
        else if (mDbOptions.get(IndexOptions.INDEXES_AGGREGATE) == AggregateIndexes.On) {
            NativeMetrics.addNativeMetrics(theDatabaseName, "binary", nativeStatsBuilder,
                                           NativeDatabaseStatistics.IndexType::isBinary);
            NativeMetrics.addNativeMetrics(theDatabaseName, "unary", nativeStatsBuilder,
                                           NativeDatabaseStatistics.IndexType::isUnary);
            NativeMetrics.addNativeMetrics(theDatabaseName, "context", nativeStatsBuilder,
                                           (theIndexType) -> theIndexType.equals(NativeDatabaseStatistics.IndexType.CTX));
        }

        // Equality metrics are registered for every reasoning level other than ON.
        if (mDbOptions.get(DatabaseOptions.EQUALITY_REASONING) != EqualityReasoningLevel.ON) {
            NativeMetrics.addNativeMetrics(theDatabaseName, "equality", nativeStatsBuilder,
                                           NativeDatabaseStatistics.IndexType::isEquality);
        }

        NativeMetrics.addNativeMetrics(theDatabaseName, "stats", nativeStatsBuilder,
                                       NativeDatabaseStatistics.IndexType::isStatistics);

        // Per-level ternary gauges need the level count up front, so the supplier runs here once
        // during create.
        if (NativeDatabase.ENABLE_TERNARY_LEVEL_STATS) {
            NativeDatabaseStatistics stats = aReloader.get();

            int maxLevel = stats.getIndexStatistics(NativeDatabaseStatistics.IndexType.TERNARY).getNumLevels();
            if (maxLevel > 0) {
                IndexStrategy indexes = mDbOptions.get(IndexOptions.INDEX_STRATEGY);
                // Only ternary orders of the configured strategy get level gauges; with maxLevel 3
                // and two ternary orders, addLevelMetrics runs 6 times, for levels 0 to 2 of each.
                for (IndexOrder order : indexes.getOrders()) {
                    if (order.isTernary()) {
                        for (int level = 0; level < maxLevel; level++) {
                            NativeMetrics.addLevelMetrics(theDatabaseName, NativeOrders.nativeTernaryOrder(order), level,
                                                          nativeStatsBuilder);
                        }
                    }
                }
            }
        }

        // Building and registering the gauge set is left to the caller.
        return nativeStatsBuilder;
    }
}
