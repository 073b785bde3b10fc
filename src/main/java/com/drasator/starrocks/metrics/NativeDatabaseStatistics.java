/*
 * Turns a native statistics buffer into an immutable per-index view of a database and sums figures
 * across its indices. A caller first runs parseSummary, which reads the creation transaction and
 * one summary block per index into a Builder. The caller may then run parseCompactionDetails and
 * parseTernaryLevelMetaData on that Builder, and build turns every per-index builder into finished
 * statistics. Both parse passes walk the sections in one order: ternary, binary, unary, optional
 * context, then eight fixed indices. The counts and the context flag must therefore agree between
 * passes. Lookups translate BinaryOrder and UnaryOrder to IndexType by enum name.
 */
package com.drasator.starrocks.metrics;

import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Maps;

public class NativeDatabaseStatistics {
    private final long createTxn;

    /**
     * Built as an EnumMap, so iteration, the sums below and toString follow IndexType declaration
     * order. Ternary per-level metadata lives apart in ternIndexStats and is excluded from every
     * aggregate.
     */
    private final Map<IndexType, NativeIndexStatistics> indexStats;
    private final Map<TernaryOrder, NativeTernaryStatistics> ternIndexStats;

    public long getCreateTxn() {
        return createTxn;
    }

    public static final int BASE_NATIVE_SIZE = 1880;
    /**
     * Evaluated once, at class initialization. The factor 9 equals the number of blocks
     * parseCompactionDetails reads whatever the index counts are: TERNARY plus the eight fixed
     * blocks from DICT to EQ_INDEX_STATS.
     */
    public static final int BASE_COMPACTION_SIZE = 9 * NativeIndexStatistics.Builder.compactionNativeSize();

    /**
     * Constructor.
     */
    private NativeDatabaseStatistics(long theCreateTxn, Map<IndexType, NativeIndexStatistics> theRegulars,
            Map<TernaryOrder, NativeTernaryStatistics> ternStats) {
        createTxn = theCreateTxn;
        indexStats = theRegulars;
        ternIndexStats = ternStats;
    }

    /**
     * Returns null for a type that was never put into the builder.
     */
    public NativeIndexStatistics getIndexStatistics(IndexType type) {
        return indexStats.get(type);
    }

    public NativeTernaryStatistics getIndexStatistics(TernaryOrder order) {
        return ternIndexStats.get(order);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when no IndexType constant has the same
     * spelling as the order's name. A name that matches but has no stored entry returns null.
     */
    public NativeIndexStatistics getIndexStatistics(BinaryOrder order) {
        return indexStats.get(IndexType.valueOf(order.name()));
    }

    public NativeIndexStatistics getIndexStatistics(UnaryOrder order) {
        return indexStats.get(IndexType.valueOf(order.name()));
    }

    public NativeIndexStatistics getCtxIndex() {
        return indexStats.get(IndexType.CTX);
    }

    /**
     * Maps.filterKeys yields a filtered view, so the stream carries values only for keys the
     * predicate accepts, in declaration order.
     */
    public Stream<NativeIndexStatistics> filter(Predicate<IndexType> filter) {
        return Maps.filterKeys(indexStats, filter::test).values().stream();
    }

    /**
     * This and the following aggregates each sum one getter over indexStats values. An empty map
     * gives 0, and long addition wraps without error on overflow.
     */
    public long getTotalMemoryUsage() {
        return indexStats.values().stream().mapToLong(NativeIndexStatistics::getTotalMemoryUsage).sum();
    }

    /**
     * @return live disk size (on disk storage)
     */
    public long getLiveDiskSize() {
        return indexStats.values().stream().mapToLong(NativeIndexStatistics::getLiveDataSize).sum();
    }

    public long getRunningFlushes() {
        return indexStats.values().stream().mapToLong(NativeIndexStatistics::getNumRunningFlushes).sum();
    }

    public long getRunningCompactions() {
        return indexStats.values().stream().mapToLong(NativeIndexStatistics::getNumRunningCompactions).sum();
    }

    public long getTotalFileCount() {
        return indexStats.values().stream().mapToLong(NativeIndexStatistics::getTotalFileCount).sum();
    }

    public long getBackgroundErrors() {
        return indexStats.values().stream().mapToLong(NativeIndexStatistics::getBackgroundErrors).sum();
    }

    /**
     * Declaration order fixes EnumMap iteration order, and with it the order of toString output.
     * Each binary and unary constant must share its exact name with a BinaryOrder or UnaryOrder
     * constant for the valueOf lookups to work. TERNARY and TX_STATS answer false to every
     * predicate below.
     */
    public enum IndexType {
        TERNARY,

        DICT,
        VALUE,

        STAT_CHAR_SET,
        STAT_PROP_SET,
        STAT_OBJ_SET,

        TX_STATS,
        EQ_TX_STATS,
        EQ_INDEX_STATS,

        CSP,
        CPS,
        CPO,
        COP,
        COS,
        CSO,
        SPC,
        PSC,
        POC,
        OPC,
        OSC,
        SOC,
        CS,
        CP,
        CO,
        SC,
        PC,
        OC,
        CTX; // context index

        public boolean isDictionary() {
            return this == DICT || this == VALUE;
        }

        public boolean isStatistics() {
            switch (this) {
                case STAT_CHAR_SET:
                case STAT_PROP_SET:
                case STAT_OBJ_SET:
                    return true;
                default:
                    return false;
            }
        }

        public boolean isEquality() {
            return this == EQ_TX_STATS || this == EQ_INDEX_STATS;
        }

        public boolean isBinary() {
            switch (this) {
                case CSP:
                case CPS:
                case CPO:
                case COP:
                case COS:
                case CSO:
                case SPC:
                case PSC:
                case POC:
                case OPC:
                case OSC:
                case SOC:
                    return true;
                default:
                    return false;
            }
        }

        public boolean isUnary() {
            switch (this) {
                case CS:
                case CP:
                case CO:
                case SC:
                case PC:
                case OC:
                    return true;
                default:
                    return false;
            }
        }

        public boolean isContext() {
            return this == CTX;
        }
    }

    @Override
    public String toString() {
        // The two joined maps are appended with no separator between them. Each entry is printed
        // through its own toString.
        return "NativeDatabaseStatistics{" +
                "createTxn=" + createTxn + "," +
                Joiner.on(",").withKeyValueSeparator("=").join(indexStats.entrySet()) +
                Joiner.on(",").withKeyValueSeparator("=").join(ternIndexStats.entrySet()) +
                '}';
    }

    public static class Builder {
        /**
         * Per-type builders stay here until build. Putting a type that is already present replaces
         * the earlier builder along with any data it had parsed.
         */
        private final Map<IndexType, NativeIndexStatistics.Builder> idx_stats = new EnumMap<>(IndexType.class);
        private final Map<TernaryOrder, NativeTernaryStatistics.Builder> ternary_stats = new EnumMap<>(TernaryOrder.class);
        private long createTxn;

        public Builder() {
        }

        public Builder createTxn(long theCreateTxn) {
            createTxn = theCreateTxn;
            return this;
        }

        public Builder put(IndexType type, NativeIndexStatistics.Builder stats) {
            idx_stats.put(type, stats);
            return this;
        }

        /**
         * Returns null for a type not yet put. The parse methods below call methods on the result
         * directly, so they fail with NullPointerException unless parseSummary registered that
         * type first.
         */
        public NativeIndexStatistics.Builder get(IndexType type) {
            return idx_stats.get(type);
        }

        /**
         * Each call builds fresh maps from the current builders, so the result reflects only the
         * parsing done so far. The ternary map is filled only after parseTernaryLevelMetaData has
         * run.
         */
        public NativeDatabaseStatistics build() {
            Map<IndexType, NativeIndexStatistics> aIndexStats = new EnumMap<>(IndexType.class);
            for (Map.Entry<IndexType, NativeIndexStatistics.Builder> stats_build : idx_stats.entrySet()) {
                aIndexStats.put(stats_build.getKey(), stats_build.getValue().build());
            }
            Map<TernaryOrder, NativeTernaryStatistics> aTern = new EnumMap<>(TernaryOrder.class);
            for (Map.Entry<TernaryOrder, NativeTernaryStatistics.Builder> stats_build : ternary_stats.entrySet()) {
                aTern.put(stats_build.getKey(), stats_build.getValue().build());
            }
            return new NativeDatabaseStatistics(createTxn, aIndexStats, aTern);
        }

        /**
         * Parse compaction details
         */
        public Builder parseCompactionDetails(int ternIdxCount, int binIdxCount, int unIdxCount, boolean hasCtx,
                ByteBuffer theNativeStruct) {
            get(IndexType.TERNARY).parseCompactionMetrics(theNativeStruct);
            // The TERNARY block, just read, has no prefix. Each binary block starts with an int
            // native ordinal that is mapped by name to IndexType, and the same applies to unary
            // blocks below. The counts must match what parseSummary used, or every later read
            // shifts.
            for (int i = 0; i < binIdxCount; i++) {
                BinaryOrder binaryOrder = BinaryOrder.forNativeOrdinal(theNativeStruct.getInt());
                get(IndexType.valueOf(binaryOrder.name())).parseCompactionMetrics(theNativeStruct);
            }
            for (int i = 0; i < unIdxCount; i++) {
                UnaryOrder unaryOrder = UnaryOrder.forNativeOrdinal(theNativeStruct.getInt());
                get(IndexType.valueOf(unaryOrder.name())).parseCompactionMetrics(theNativeStruct);
            }
            // The context block is read only when hasCtx is true. A wrong flag misaligns all eight
            // fixed blocks that follow.
            if (hasCtx) {
                get(IndexType.CTX).parseCompactionMetrics(theNativeStruct);
            }
            get(IndexType.DICT).parseCompactionMetrics(theNativeStruct);
            get(IndexType.VALUE).parseCompactionMetrics(theNativeStruct);
            get(IndexType.STAT_CHAR_SET).parseCompactionMetrics(theNativeStruct);
            get(IndexType.STAT_PROP_SET).parseCompactionMetrics(theNativeStruct);
            get(IndexType.STAT_OBJ_SET).parseCompactionMetrics(theNativeStruct);
            get(IndexType.TX_STATS).parseCompactionMetrics(theNativeStruct);
            get(IndexType.EQ_TX_STATS).parseCompactionMetrics(theNativeStruct);
            get(IndexType.EQ_INDEX_STATS).parseCompactionMetrics(theNativeStruct);
            // The buffer position now rests just past the EQ_INDEX_STATS block.
            return this;
        }

        /**
         * Size of buffer to parse statistics, representing all levels metadata related to ternary index.
         */
        public int ternaryLevelsBufferSize(int numTernary) {
            // The level count comes from the TERNARY summary, so parseSummary must have put
            // TERNARY first.
            int maxLevels = get(IndexType.TERNARY).getNumLevels();
            // The leading int is the index count. Per index, Long.BYTES covers the two int
            // headers, ordinal and level count, that parseTernaryLevelMetaData reads, and each
            // level takes one int plus three longs. With numTernary 2 and maxLevels 7: 4 + 2 * (8
            // + 7 * 28) = 412 bytes. This is enough only if no index reports more than maxLevels
            // levels.
            return Integer.BYTES + numTernary * (Long.BYTES + maxLevels * (Integer.BYTES + Long.BYTES * 3));
        }

        /**
         * Parses the per-level metadata of the ternary indices.
         */
        public Builder parseTernaryLevelMetaData(ByteBuffer theNativeStruct) {
            // The count comes from the buffer itself, not from numTernary, and zero leaves
            // ternary_stats unchanged.
            int numIndexes = theNativeStruct.getInt();
            for (int i = 0; i < numIndexes; i++) {
                TernaryOrder ternaryOrder = TernaryOrder.forNativeOrdinal(theNativeStruct.getInt());
                int numLevel = theNativeStruct.getInt();
                NativeTernaryStatistics.Builder ts = new NativeTernaryStatistics.Builder();
                for (int j = 0; j < numLevel; j++) {
                    int level = theNativeStruct.getInt();
                    // Java evaluates arguments left to right, so the three getLong calls consume
                    // the level's longs in buffer order. The level key is read from the buffer, so
                    // a repeated level value is put again.
                    NativeTernaryStatistics.LevelMetaData meta = new NativeTernaryStatistics.LevelMetaData(level,
                            theNativeStruct.getLong(), theNativeStruct.getLong(), theNativeStruct.getLong());
                    ts.put(level, meta);
                }
                // Each index gets a fresh builder; a repeated ternary order replaces the earlier
                // entry.
                ternary_stats.put(ternaryOrder, ts);
            }
            return this;
        }
    }

    /**
     * @param ternIdxCount
     *            amount of ternary indices
     * @param binIdxCount
     *            amount of binary indices
     * @param unIdxCount
     *            amount of unary indices
     * @param hasCtx
     *            flag, that specifies - has context index been enabled
     * @param theNativeStruct
     *            native part of struct
     * @return builder instance - based on input buffer parsed values
     */
    public static Builder parseSummary(int ternIdxCount, int binIdxCount, int unIdxCount, boolean hasCtx,
            ByteBuffer theNativeStruct) {
        // The creation transaction is the first long in the buffer, read before any index block.
        Builder builder = new Builder().createTxn(theNativeStruct.getLong());
        // ternary
        NativeIndexStatistics.Builder aNativeIndexStatistics = NativeIndexStatistics.parseSummaryMetrics(theNativeStruct);
        // The ternary summary block has no ordinal prefix and immediately follows the transaction.
        builder = builder.put(IndexType.TERNARY, aNativeIndexStatistics);
        // binary
        for (int i = 0; i < binIdxCount; i++) {
            // Each binary and unary block is prefixed by an int native ordinal, which is resolved
            // by name to its IndexType key.
            BinaryOrder binaryOrder = BinaryOrder.forNativeOrdinal(theNativeStruct.getInt());
            NativeIndexStatistics.Builder binaryStats = NativeIndexStatistics.parseSummaryMetrics(theNativeStruct);
            builder = builder.put(IndexType.valueOf(binaryOrder.name()), binaryStats);
        }
        // unary
        for (int i = 0; i < unIdxCount; i++) {
            UnaryOrder unaryOrder = UnaryOrder.forNativeOrdinal(theNativeStruct.getInt());
            NativeIndexStatistics.Builder unaryStats = NativeIndexStatistics.parseSummaryMetrics(theNativeStruct);
            builder = builder.put(IndexType.valueOf(unaryOrder.name()), unaryStats);
        }
        // context, if enabled
        if (hasCtx) {
            // Without hasCtx no context bytes are consumed, so the flag must match the layout
            // actually written.
            builder = builder.put(IndexType.CTX, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct));
        }
        // rest
        builder
                .put(IndexType.DICT, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
                .put(IndexType.VALUE, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
                .put(IndexType.STAT_CHAR_SET, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
                .put(IndexType.STAT_PROP_SET, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
                .put(IndexType.STAT_OBJ_SET, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
                .put(IndexType.TX_STATS, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
                .put(IndexType.EQ_TX_STATS, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct))
                .put(IndexType.EQ_INDEX_STATS, NativeIndexStatistics.parseSummaryMetrics(theNativeStruct));
        // The chained puts above evaluate each parseSummaryMetrics in the order written, so the
        // eight fixed blocks are bound in that sequence. parseCompactionDetails later relies on
        // every one of these types being present.
        return builder;
    }
}
