/*
 * Defines the index-level settings of a Drasator database as static property constants. Each one
 * is built through the fluent MetaProperty builder, which attaches a key and a default value or
 * type. Chained flags set its scope (index, database, memoryIndex, diskIndex, temporary) and its
 * access (readable, creatable, writable, writableWhileOnline), and some also get a category, label
 * and description. Nested enums give the value types for index type, storage compression and
 * write-conflict handling. Static helpers read INDEX_TYPE, PERSIST and PROGRESS_OUTPUT from a
 * Metadata, or build default Metadata for a memory or disk index. The injected singleton instance
 * holds no state of its own, and ASYNC_FLUSH is fixed once from a JVM system property when the
 * class is initialized.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.rdf.rio.ProcessorContext;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;

import java.io.PrintStream;
import java.util.Optional;
import java.util.UUID;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * <p>Options for modifying the {@link IndexManager}</p>
 *
 *
 */
@Singleton
public final class IndexOptions implements MetaPropertyProvider {

    /**
     * These private strings are the keys passed as property names to the MetaProperty builders
     * below. Editing one changes the name under which that property is looked up, so values stored
     * or supplied under the old key would no longer match it.
     */
    private static final String OPTION_SIZE = "index.size";
    private static final String OPTION_PERSIST = "index.persist";
    private static final String OPTION_SYNC = "index.persist.sync";
    private static final String OPTION_INDEX_TYPE = "index.type";
    private static final String OPTION_DIFF_SIZE = "index.differential.size";
    private static final String OPTION_INLINED = "index.literals.canonical";
    private static final String OPTION_BOOLEANS_INLINED = "index.booleans.canonical";
    /**
     * Canonicalization Version (1 or 2) in the inlined literals. This just indicates that we
     * are not using the default mapping, but an alternative mapping.
     */
    private static final String OPTION_INLINING_VERSION = "index.literal.canonicalization.version";
    /**
     * Number of Aggregation Indexes (1, 2, 3)
     */
    private static final String OPTION_INDEX_STRATEGY = "index.strategy";
    /**
     * Key of the deprecated INDEXES_AGGREGATE property; the newer aggregation setting,
     * INDEX_STRATEGY, uses OPTION_INDEX_STRATEGY instead.
     */
    private static final String OPTION_INDEX_AGG = "index.aggregate";
    /**
     * Keys of DIFF_INDEX_MIN_LIMIT and DIFF_INDEX_MAX_LIMIT. Both carry "differential" in their
     * path, next to OPTION_DIFF_SIZE.
     */
    private static final String OPTION_DIFF_INDEX_MIN = "index.differential.enable.limit";
    private static final String OPTION_DIFF_INDEX_MAX = "index.differential.merge.limit";
    /**
     * Bulk-loader keys; the properties built from them are all marked temporary.
     */
    private static final String OPTION_BULK_LOADER_NAMED_GRAPHS = "index.bulkloader.named.graphs";
    private static final String OPTION_BULK_LOADER_ESTIMATED_SIZE = "index.bulkloader.estimated.size";
    private static final String OPTION_BULK_LOADER_OVERWRITE_DATA = "index.bulkloader.overwrite";
    /**
     * Statistics-update keys that back STATS_UPDATE_COUNT, STATS_UPDATE_DB_MIN_SIZE,
     * AUTO_STATS_UPDATE, STATS_UPDATE_RATIO and STATS_UPDATE_BLOCKING_RATIO.
     */
    private static final String OPTION_STATS_UPDATE_COUNT = "index.statistics.update.count";
    private static final String OPTION_STATS_UPDATE_MIN_SIZE = "index.statistics.update.min.size";
    private static final String OPTION_STATS_UPDATE_AUTO = "index.statistics.update.automatic";
    private static final String OPTION_STATS_UPDATE_RATIO = "index.statistics.update.ratio";
    private static final String OPTION_STATS_UPDATE_BLOCKING_RATIO = "index.statistics.update.blocking.ratio";

    private static final String OPTION_STORAGE_COMPRESSION = "index.compression";
    /**
     * This key lives under the "transaction." prefix rather than "index.", although
     * WRITE_CONFLICT_STRATEGY is built with the index() scope flag.
     */
    private static final String OPTION_WRITE_CONFLICT_STRATEGY = "transaction.write.conflict.strategy";

    /**
     * Keys of the OPTIMIZE_* properties. The first six are index-scoped and writable while online;
     * the disk-space-force and throttle-override keys back temporary properties.
     */
    private static final String OPTION_OPTIMIZE_VACUUM_DATA = "optimize.vacuum.data";
    private static final String OPTION_OPTIMIZE_VACUUM_DICTIONARY = "optimize.vacuum.dictionary";
    /**
     * Backs IS_DICTIONARY_VACUUMING_MULTITHREADED, which sits under "optimize.vacuum.dictionary"
     * even though its constant is declared with the bulk-load settings.
     */
    private static final String OPTION_DICTIONARY_VACUUMING_MULTITHREADED = "optimize.vacuum.dictionary.is_multithreaded";
    private static final String OPTION_OPTIMIZE_STATISTICS = "optimize.statistics";
    private static final String OPTION_OPTIMIZE_COMPACT = "optimize.compact";
    private static final String OPTION_OPTIMIZE_LITERAL_INDEX = "optimize.index.numbers";
    private static final String OPTION_OPTIMIZE_DISK_SPACE_FORCE = "optimize.disk.space.force";
    private static final String OPTION_OPTIMIZE_THROTTLE_OVERRIDE = "optimize.throttle.override";

    /**
     * Key of WAL_ENABLED, which defaults to true.
     */
    private static final String OPTION_STORAGE_WAL_ENABLED = "index.wal.enabled";

    /**
     * Keys of the SST sizing properties: the chunk size and value-size threshold used during bulk
     * load, and the transaction size at which commits switch to SST writing.
     */
    private static final String OPTION_BULK_LOAD_SST_CHUNK = "index.bulk.load.sst.chunk";
    private static final String OPTION_BULK_LOAD_VALUE_SIZE_THRESHOLD = "index.bulk.load.value.size.threshold";
    private static final String OPTION_TX_SST_WRITE_LIMIT = "index.bulk.load.sst.txlimit";

    /**
     * Keys of the bulk-load parser and handler properties, whose defaults come from
     * ProcessorContext.
     */
    private static final String OPTION_BULK_LOAD_MAX_PARSERS = "index.bulk.load.max.parsers";
    private static final String OPTION_BULK_LOAD_MAX_HANDLERS = "index.bulk.load.max.handlers";
    private static final String OPTION_BULK_LOAD_RESIZE_HANDLERS = "index.bulk.load.resize.handlers";

    /**
     * Keys of the statistics tuning properties. Several other statistics properties further down
     * pass their key string inline instead of through a constant here.
     */
    private static final String OPTION_STATS_CHARACTERISTIC_SETS_LIMIT = "index.statistics.characteristic.limit";
    private static final String OPTION_STATS_CACHE_CAPACITY = "index.statistics.cache.capacity";
    private static final String OPTION_STATISTICS_CHAINS = "index.statistics.chains.enabled";
    private static final String OPTION_STATS_RANGE_SAMPLE_SIZE = "index.statistics.range.sample.size";
    private static final String OPTION_STATISTICS_OBJECT_JOIN_ENABLED = "index.statistics.object_joins.enabled";
    private static final String OPTION_STATS_ENABLE_ACTIVE_GRAPH = "index.statistics.enable_active_graph";
    private static final String OPTION_STATISTICS_ON_DB_CREATION = "index.statistics.on_db_create";

    /**
     * An enumeration of the index types supported by Drasator.
     *
     */
    public enum IndexType {
        /**
         * A strictly in-memory index
         */
        @Deprecated
        Memory,
        /**
         * A disk-based index which can exceed the capacity of memory
         */
        Disk
    }

    /**
     * The size of the indexed data
     */
    public static final InfoProperty<Long> SIZE = MetaProperty.info(OPTION_SIZE, 0L)
                                                              .index()
                                                              .readable()
                                                              .build();

    /**
     * if using the bulk creation path, this option along with {@link #BULK_LOAD_DICTIONARY_MEM} determines whether the data is placed into
     * a memory or disk index. If the disk index is used when creating a database, this allows us to correctly size the resources.
     *
     * Will *not* include other parts of the system; that's reserved.
     */
    public static final Long BULK_LOAD_DICTIONARY_RESERVED_MEM = 256L * 1024L * 1024L;
    /**
     * Declares no readable flag, unlike most index properties here. It defaults to 0, and together
     * with the 268,435,456-byte reserve above it decides between a memory and a disk index on the
     * bulk creation path.
     */
    public static final ConfigProperty<Long> BULK_LOAD_DICTIONARY_MEM = MetaProperty.config("dictionary.bulk.load", 0L)
            .temporary()
            .creatable()
            .index()
            .build();

    /**
     * if {@code true} then persist the index to disk, otherwise keep it memory, but write to disk at shutdown and read from disk at startup
     */
    public static final ConfigProperty<Boolean> PERSIST = MetaProperty.config(OPTION_PERSIST, false)
                                                                      .index()
                                                                      .database()
                                                                      .readable()
                                                                      .writable()
                                                                      .creatable()
                                                                      .build();

    /**
     * SYNC is the only property here scoped with memoryIndex(). It defaults to true and is
     * deprecated, like the Memory index type it goes with.
     */
    @Deprecated
    public static final ConfigProperty<Boolean> SYNC = MetaProperty.config(OPTION_SYNC, true)
                                                                   .memoryIndex()
                                                                   .readable()
                                                                   .writable()
                                                                   .creatable()
                                                                   .build();

    /**
     * INDEX_TYPE is creatable but lacks the writable flag that PERSIST has. It defaults to Disk,
     * and isMemory, isDisk, memory() and disk() all read or set it.
     */
    public static final ConfigProperty<IndexType> INDEX_TYPE = MetaProperty.config(OPTION_INDEX_TYPE, IndexType.Disk)
                                                                           .index()
                                                                           .readable()
                                                                           .creatable()
                                                                           .build();

    /**
     * The canonicalization group has three entries: this flag, INLINE_BOOLEANS and
     * INLINING_VERSION. Only this one carries creatable plus UI metadata.
     */
    public static final ConfigProperty<Boolean> CANONICAL_LITERALS = MetaProperty.config(OPTION_INLINED, true)
            .index()
            .readable()
            .creatable()
            .category("Index")
            .label("Literal Canonicalization")
            .description("Specify that non-string typed literals are canonicalized in the database. Improves query and loading performance, but does change literal values to a canonical form. For example, \"1\"^^xsd:byte is canonicalized to \"1\"^^xsd:integer. Set this option to false if you require literals to be exactly as specified, rather than canonicalized. The default value is 'true'. note that, this value can only be set at database creation time and cannot be changed at a future time.")
            .build();

    /**
     * Defaults to true but is only index-scoped and readable: no creatable or writable flag and no
     * UI metadata, unlike CANONICAL_LITERALS.
     */
    public static final ConfigProperty<Boolean> INLINE_BOOLEANS = MetaProperty.config(OPTION_BOOLEANS_INLINED, true)
                                                                        .index()
                                                                        .readable()
                                                                        .build();

    /**
     * Default 2 is one of the two versions named in the key's Javadoc (1 or 2). The property is
     * temporary and not readable, so it is neither stored nor shown alongside the readable ones.
     */
    public static final ConfigProperty<Integer> INLINING_VERSION = MetaProperty.config(OPTION_INLINING_VERSION, 2)
            .index()
            .temporary()
            .build();

    /**
     * Deprecated since 11.0 and scoped with database() rather than index(). It defaults to
     * AggregateIndexes.Off, and INDEX_STRATEGY is the index-scoped counterpart.
     */
    @Deprecated(since = "11.0")
    public static final ConfigProperty<AggregateIndexes> INDEXES_AGGREGATE = MetaProperty.config(OPTION_INDEX_AGG, AggregateIndexes.Off)
                                                                                         .database()
                                                                                         .readable()
                                                                                         .creatable()
                                                                                         .build();

    /**
     * An info property rather than a config property. It reports the aggregation strategy and
     * defaults to NO_AGGREGATE_INDEXES.
     */
    public static final InfoProperty<IndexStrategy> INDEX_STRATEGY = MetaProperty.info(OPTION_INDEX_STRATEGY, IndexStrategy.NO_AGGREGATE_INDEXES)
                                                                                         .index()
                                                                                         .readable()
                                                                                         .build();

    /**
     * Info property for the differential index size, defaulting to 0.
     */
    public static final InfoProperty<Integer> DIFF_INDEX_SIZE = MetaProperty.info(OPTION_DIFF_SIZE, 0)
                                                                                    .index()
                                                                                    .readable()
                                                                                    .build();
    /**
     * Defaults to 500,000 statements. It is readable, creatable and writable, but not
     * writableWhileOnline.
     */
    public static final ConfigProperty<Integer> DIFF_INDEX_MIN_LIMIT = MetaProperty.config(OPTION_DIFF_INDEX_MIN, 500_000)
            .index()
            .readable()
            .creatable()
            .writable()
            .category("Index")
            .label("Differential Index Minimum")
            .description("NOTE: Not used in Drasator v7+. The minimum number of statements in the Drasator database before differential indexes are used.")
            .build();
    /**
     * Defaults to 20,000 statements, with the same flags as DIFF_INDEX_MIN_LIMIT.
     */
    public static final ConfigProperty<Integer> DIFF_INDEX_MAX_LIMIT = MetaProperty.config(OPTION_DIFF_INDEX_MAX, 20_000)
            .index()
            .readable()
            .creatable()
            .writable()
            .category("Index")
            .label("Differential Merge Maximum")
            .description("NOTE: Not used in Drasator v7+. The size in number of RDF statements before the differential indexes are merged to the main indexes.")
            .build();
    /**
     * Declared with a type instead of a default value, so it has no default. progressOutput()
     * wraps the lookup in Optional.ofNullable, which turns an unset stream into an empty Optional.
     */
    public static final InfoProperty<PrintStream> PROGRESS_OUTPUT = MetaProperty.info("progress.output", PrintStream.class)
                                                                                         .index()
                                                                                         .temporary()
                                                                                         .build();
    /**
     * Like PROGRESS_OUTPUT, this property is typed by class with no default and is temporary. It
     * carries a Liveness object for the duration of an operation.
     */
    public static final InfoProperty<Liveness> LIVENESS_REPORT = MetaProperty.info("liveness.report", Liveness.class)
            .index()
            .temporary()

            .build();

    /**
     * Temporary and without the index() scope. It defaults to true.
     */
    public static final InfoProperty<Boolean> BULK_LOADER_NAMED_GRAPHS = MetaProperty.info(OPTION_BULK_LOADER_NAMED_GRAPHS, true)
                                                                                              .temporary()
                                                                                              .build();
    /**
     * Temporary size estimate for the bulk loader, defaulting to 1024.
     */
    public static final InfoProperty<Long> BULK_LOADER_ESTIMATED_SIZE = MetaProperty.info(OPTION_BULK_LOADER_ESTIMATED_SIZE, 1024L)
                                                                                              .temporary()
                                                                                              .build();

    // See selrobex/common/rdf/rio/ProcessorContext.java for default options on what we use for parsers/handlers
    public static final ConfigProperty<Integer> BULK_LOAD_MAX_PARSERS = MetaProperty.config(OPTION_BULK_LOAD_MAX_PARSERS, ProcessorContext.DEFAULT_MAX_PARSER_COUNT)
            .temporary()
            .index()
            .creatable()
            .build();
    /**
     * Defaults to ProcessorContext.DEFAULT_MAX_HANDLER_COUNT. Like BULK_LOAD_MAX_PARSERS, it is
     * temporary, index-scoped and creatable.
     */
    public static final ConfigProperty<Integer> BULK_LOAD_MAX_HANDLERS = MetaProperty.config(OPTION_BULK_LOAD_MAX_HANDLERS, ProcessorContext.DEFAULT_MAX_HANDLER_COUNT)
            .temporary()
            .index()
            .creatable()
            .build();
    // This is used to tell the bulk loader to resize the parsers/handlers during the load.
    public static final ConfigProperty<Boolean> BULK_LOAD_RESIZE_HANDLERS = MetaProperty.config(OPTION_BULK_LOAD_RESIZE_HANDLERS,true)
            .temporary()
            .index()
            .creatable()
            .build();

    /**
     * Scoped with diskIndex() and temporary. It defaults to true.
     */
    public static final ConfigProperty<Boolean> BULK_LOADER_OVERWRITE_DATA = MetaProperty.config(OPTION_BULK_LOADER_OVERWRITE_DATA, true)
                                                                                                    .diskIndex()
                                                                                                    .temporary()
                                                                                                    .build();
    /**
     * Info property counting statistics updates, starting at 0.
     */
    public static final InfoProperty<Long> STATS_UPDATE_COUNT = MetaProperty.info(OPTION_STATS_UPDATE_COUNT, 0L)
                                                                          .index()
                                                                          .readable()
                                                                          .build();

    /**
     * Per the descriptions here and on STATS_UPDATE_RATIO, a database of 8,000 triples is under
     * this 10,000 minimum and gets no automatic update. A 200,000-triple database at ratio 0.10
     * qualifies once about 20,000 triples have changed.
     */
    public static final ConfigProperty<Long> STATS_UPDATE_DB_MIN_SIZE = MetaProperty.config(OPTION_STATS_UPDATE_MIN_SIZE, 10000L)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .category("Index")
            .label("Minimum Statistics Update Size")
            .description("Minimum number of triples that should be in the database for statistics to be updated automatically")
            .build();

    // dummy option does nothing, don't go looking for it's use because it's not useful :)
    @Deprecated
    public static final InfoProperty<Long> DEPRECATED_STATS_UPDATE_DB_MIN_SIZE = MetaProperty.info("index.statistics.update.dbminsize", 10000L)

                                                                                             .temporary()

                                                                                             .build();

    /**
     * Defaults to StatisticsStrategy.Sync. It is creatable but not writable, so it is set when the
     * database is created.
     */
    public static final ConfigProperty<StatisticsStrategy> STATISTICS_ON_DB_CREATION = MetaProperty.config(OPTION_STATISTICS_ON_DB_CREATION, StatisticsStrategy.Sync)
            .index()
            .readable()
            .creatable()
            .category("Index")
            .label("Statistics behavior upon database creation")
            .description("Determines whether and how selectivity statistics is computed when a database is bulk loaded. By default it's computed synchronously.")
            .build();

    /**
     * Writable while online, so automatic statistics maintenance can be switched on or off without
     * taking the database offline. It defaults to true.
     */
    public static final ConfigProperty<Boolean> AUTO_STATS_UPDATE = MetaProperty.config(OPTION_STATS_UPDATE_AUTO, true)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .category("Index")
            .label("Automatic Statistics Update")
            .description("Determines whether statistics are maintained automatically. When set to \"true\", Drasator will decide when to update statistics as the database is modified through additions and removals and update statistics as needed. If this option is set to \"false\", Drasator will never update the statistics regardless of how much the database is updated.")
            .build();

    /**
     * The type of compression used when reading/writing data to disk.
     */
    public enum CompressionType {
        /**
         * Each constant carries an explicit byte code that value() exposes. The codes are not
         * contiguous: LZ4 has ordinal 2 but code 4, so ordinal() and value() cannot be swapped.
         */
        NONE((byte) 0x0),
        SNAPPY((byte) 0x1),
        LZ4((byte) 0x4);

        /**
         * Package-private and final, so code in this package can read the code directly as well as
         * through value().
         */
        final byte value;

        /**
         * Sole constructor.
         */
        CompressionType(final byte theValue) {
            // Stores the byte given in the constant's declaration; the code never changes
            // afterwards.
            value = theValue;
        }

        /**
         * Returns the fixed byte code of this compression type, not its ordinal.
         */
        public byte value() {
            return value;
        }
    }

    /**
     * The write conflict strategy used when
     * concurrently writing to the same part of the database in different transactions.
     * <p>
     * The default strategy for most cases is {@link #LAST_COMMIT_WINS} and checking for write conflicts is disabled.
     * For the case where write conflict checking is crucial to the user this flag can be set to
     * {@link #ABORT_ON_CONFLICT} to ensure that write conflict checking is enabled.
     *
     */
    public enum WriteConflictStrategy {
        /** use the last transaction to commit to the database resolves the conflict */
        LAST_COMMIT_WINS(false),
        /**
         * always aborts transactions that have written to the same part of the database as another, not already committed transaction
         * <p>
         * Note: This is the exact opposite of LastCommitWins above.
         */
        ABORT_ON_CONFLICT(true);

        /**
         * True only for ABORT_ON_CONFLICT; LAST_COMMIT_WINS passes false.
         */
        private final boolean forceWriteConflictChecking;

        WriteConflictStrategy(final boolean theForceWriteConflictChecking) {
            forceWriteConflictChecking = theForceWriteConflictChecking;
        }

        /**
         * @return {@code true} if the write conflict strategy enables write conflict checking always, {@code false} otherwise
         */
        public boolean forcesWriteConflictChecking() {
            // Returns the flag given at declaration, so callers decide on conflict checking from
            // the chosen constant without switching over the enum.
            return forceWriteConflictChecking;
        }
    }

    /**
     * The type of storage compression used for all data files for a database.
     */
    public static final ConfigProperty<CompressionType> COMPRESSION = MetaProperty.config(OPTION_STORAGE_COMPRESSION, CompressionType.LZ4)
            .index()
            .readable()
            .creatable()
            .build();

    /**
     * Defaults to LAST_COMMIT_WINS, whose forcesWriteConflictChecking() is false. It is creatable
     * but not writable, and is the only property in this list shown under the "Database" category.
     */
    public static final ConfigProperty<WriteConflictStrategy> WRITE_CONFLICT_STRATEGY = MetaProperty.config(OPTION_WRITE_CONFLICT_STRATEGY, WriteConflictStrategy.LAST_COMMIT_WINS)
            .index()
            .readable()
            .creatable()
            .category("Database")
            .label("Write Conflict Strategy")
            .description("Which conflict resolution strategy to use for this database. Write conflicts occur when two transactions attempt to modify the same statement in" +
                    "the database simultaneously.")
            .build();

    /**
     * Indicates if the {@link com.selrobex.drasator.index.internal.kvindex.WALBatch write-ahead logging batch} should be used when committing
     * an updated index. Generally one that should stay turned on but could be turned off for performance or api
     * changes that might change how such logging is used.
     */
    public static final ConfigProperty<Boolean> WAL_ENABLED = MetaProperty.config(OPTION_STORAGE_WAL_ENABLED, true)
            .index()
            .readable()
            .creatable()
            .build();

    /**
     * While bulk-loading, how many triples make a single chunk / sstable.
     */
    public static final ConfigProperty<Long> BULK_LOAD_SST_CHUNK_SIZE = MetaProperty.config(OPTION_BULK_LOAD_SST_CHUNK, 1_000_000_000L)
            .index()
            .readable()
            .creatable()
            .build();

    /**
     * During a bulk-load, what is a size threshold at which these values get their own chunk.
     * <p>
     * Prevent "small" values from getting their own index
     * and orphaned from their .values file
     */
    public static final ConfigProperty<Long> BULK_LOAD_VALUE_SIZE_THRESHOLD = MetaProperty.config(OPTION_BULK_LOAD_VALUE_SIZE_THRESHOLD, 500_000_000L)
            .index()
            .readable()
            .creatable()
            .build();

    /**
     * The number of quads in a transaction at or above which the commit switches from regular
     * insertion to SST writing.
     */
    public static final ConfigProperty<Long> TX_SST_WRITE_LIMIT = MetaProperty.config(OPTION_TX_SST_WRITE_LIMIT, 4_000_000L)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .category("Index")
            .label("Transaction bulk write threshold")
            .description("The threshold of # of quads at which the bulk loading mechanism is used for transactional updates.")
            .build();

    /**
     * This is used to determine whether to use PartitionedDictionary or BasicDrasatorDictionary.
     * PartitionedDictionary is multithreaded, while BasicDrasatorDictionary is single threaded.
     */
    public static final ConfigProperty<Boolean> IS_DICTIONARY_VACUUMING_MULTITHREADED = MetaProperty.config(OPTION_DICTIONARY_VACUUMING_MULTITHREADED, false)
            .index()
            .readable()
            .creatable()
            .build();

    /**
     * Per its description, with the default 0.10 a 1,000,000-triple database starts a background
     * statistics recomputation after about 100,000 updated triples. STATS_UPDATE_DB_MIN_SIZE sets
     * the floor on database size.
     */
    public static final ConfigProperty<Double> STATS_UPDATE_RATIO = MetaProperty.config(OPTION_STATS_UPDATE_RATIO, 0.10)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .category("Index")
            .label("Statistics Update Ratio")
            .description("Ratio of updated triples to the number of triples in the database that triggers the automatic statistics computation in a background thread")
            .build();

    /**
     * The default of 0.0 is non-positive, which the description says disables blocking updates. If
     * set to 0.5, a 100,000-triple database would recompute statistics inside the transaction once
     * more than 50,000 triples had changed.
     */
    public static final ConfigProperty<Double> STATS_UPDATE_BLOCKING_RATIO = MetaProperty.config(OPTION_STATS_UPDATE_BLOCKING_RATIO, 0.0)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .category("Index")
            .label("Statistics Update Blocking Ratio")
            .description("Once the ratio of updated triples to database size goes over this limit statistics " +
                    "computation will be performed synchronously within the transaction instead of a background thread. " +
                    "Setting this option to a non-positive number (<= 0) will disable blocking updates.")
            .build();

    /**
     * Uses writable rather than writableWhileOnline, unlike most statistics settings here. It
     * defaults to 1024 entries.
     */
    public static final ConfigProperty<Integer> CARDINALITY_CACHE_CAPACITY = MetaProperty.config(OPTION_STATS_CACHE_CAPACITY, 1024)
            .index()
            .readable()
            .creatable()
            .writable()
            .category("Index")
            .label("Cache Capacity")
            .description("The max capacity for the query pattern cardinality cache that is shared across queries to the same database.")
            .build();

    /**
     * Defaults to 10,000 characteristic sets and can be changed while the database is online.
     */
    public static final ConfigProperty<Integer> STATISTICS_CHARACTERISTIC_SETS_LIMIT = MetaProperty.config(OPTION_STATS_CHARACTERISTIC_SETS_LIMIT, 10_000)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .category("Index")
            .label("Statistics Characteristic Sets Limit")
            .description("The max number of characteristic sets computed as a part of the statistical summary of the database. More diverse datasets may require a higher number for more accurate query planning. The downside is higher memory footprint and slower planning")
            .build();

    /**
     * Defaults to 100 sampled range elements per property.
     */
    public static final ConfigProperty<Integer> STATISTICS_RANGE_SAMPLE_SIZE = MetaProperty.config(OPTION_STATS_RANGE_SAMPLE_SIZE, 100)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .category("Index")
            .label("Statistics Range Sample Size")
            .description("The number of elements from the range of a property that are examined to classify the property as an object or data property. Used for query optimization.")
            .build();

    /**
     * Defaults to true. Per the description, a change only takes effect at the next statistics
     * recomputation.
     */
    public static final ConfigProperty<Boolean> STATISTICS_CHAINS_ENABLED = MetaProperty.config(OPTION_STATISTICS_CHAINS, true)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .category("Index")
            .label("Enable chain statistics")
            .description("If true, Drasator will pre-compute the number of times frequent binary chains occur in the data and will use that information for query optimization." +
                    "Could be disabled for very large or very complex datasets. Changes to this option will take effect the next time statistics is recomputed.")
            .build();

    /**
     * Defaults to true and follows the same recomputation rule as STATISTICS_CHAINS_ENABLED.
     */
    public static final ConfigProperty<Boolean> STATISTICS_OBJECT_JOIN_ENABLED = MetaProperty.config(OPTION_STATISTICS_OBJECT_JOIN_ENABLED, true)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .category("Index")
            .label("Enable object join cardinality statistics")
            .description("If true, Drasator will pre-compute the object join cardinalities for pairs of properties in the dataset. This information is used for query optimization." +
                    "Could be disabled for very large or very complex datasets. Changes to this option will take effect the next time statistics is recomputed.")
            .build();

    /**
     * Defaults to true. Like CARDINALITY_CACHE_CAPACITY, it is writable but not
     * writableWhileOnline.
     */
    public static final ConfigProperty<Boolean> STATS_ENABLE_ACTIVE_GRAPH = MetaProperty.config(OPTION_STATS_ENABLE_ACTIVE_GRAPH, true)
            .index()
            .readable()
            .creatable()
            .writable()
            .category("Index")
            .label("Enable active graph statistics for cardinality estimations")
            .description("If true, Drasator will adjust the cardinality estimation for a query with based on the size of the active graph. " +
                         "Could be disabled for databases with few large named graphs with non-overlapping data.")
            .build();

    /**
     * The key is passed inline, not through an OPTION_ constant. It defaults to 1000 triples kept
     * in memory.
     */
    public static final ConfigProperty<Integer> INDEX_WRITER_MERGE_LIMIT = MetaProperty.config("index.writer.merge.limit", 1000)
            .index()
            .readable()
            .creatable()
            .writable()
            .category("Index")
            .label("Writer Merge Limit")
            .description("Maximum number of triples to keep in memory for merging interleaving additions and removals while querying uncommitted state")
            .build();

    /**
     * Defaults to 100,000,000 objects per sketch before a new sketch is created, per the
     * description.
     */
    public static final ConfigProperty<Integer> STATISTICS_SKETCH_CAPACITY = MetaProperty.config("index.statistics.sketch.capacity", 100_000_000)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .category("Index")
            .label("Cardinality sketch capacity")
            .description("The max number of objects that can be added to a sketch data structure before a new sketch is created")
            .build();

    /**
     * With the default 0.001, in a database of 10,000,000 triples a predicate occurring fewer than
     * 10,000 times falls below the threshold and gets no extended statistics.
     */
    public static final ConfigProperty<Double> STATISTICS_RARE_PREDICATE = MetaProperty.config("index.statistics.predicate.threshold", 0.001)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .category("Index")
            .label("Rare predicate threshold for statistics")
            .description("If a certain predicate occurs in less than this share of all triples in the data, " +
                         "Drasator will not maintain extended statistics for that predicate.")
            .build();


    /**
     * Typed by UUID class, so it has no default. It is the only property here flagged nonsecure,
     * and it sets both writable and writableWhileOnline.
     */
    public static final ConfigProperty<UUID> LAST_COMMITTED_TX = MetaProperty.config("index.last.tx", UUID.class)
            .index()
            .nonsecure()
            .creatable()
            .readable()
            .writable()
            .writableWhileOnline()
            .build();

    /**
     * A temporary String property with no default; it only carries a per-operation value.
     */
    public static final ConfigProperty<String> BNODE_PREFIX_ID = MetaProperty.config("bnode.prefix.id",String.class)
            .temporary()
            .build();

    /**
     * Data vacuuming defaults to true during optimize, while dictionary vacuuming below defaults
     * to false.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_VACUUM_DATA = MetaProperty.config(OPTION_OPTIMIZE_VACUUM_DATA, true)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .build();

    /**
     * Defaults to false. When enabled, IS_DICTIONARY_VACUUMING_MULTITHREADED (default false)
     * chooses between the two dictionary implementations named in its Javadoc.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_VACUUM_DICTIONARY = MetaProperty.config(OPTION_OPTIMIZE_VACUUM_DICTIONARY, false)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .build();

    /**
     * Defaults to true and can be changed while online, like the other index-scoped optimize
     * flags.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_STATISTICS = MetaProperty.config(OPTION_OPTIMIZE_STATISTICS, true)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .build();

    /**
     * Compaction during optimize defaults to true.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_COMPACT = MetaProperty.config(OPTION_OPTIMIZE_COMPACT, true)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .build();

    /**
     * Defaults to true; its key is "optimize.index.numbers", not a "literal" name.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_LITERAL_INDEX = MetaProperty.config(OPTION_OPTIMIZE_LITERAL_INDEX, true)
            .index()
            .readable()
            .creatable()
            .writableWhileOnline()
            .build();

    /**
     * Temporary and defaulting to false, so it is not stored and must be set on each optimize
     * request that needs it.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_DISK_SPACE_FORCE = MetaProperty.config(OPTION_OPTIMIZE_DISK_SPACE_FORCE, false)
            .temporary()
            .build();

    /**
     * Temporary and defaulting to false, like OPTIMIZE_DISK_SPACE_FORCE.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_THROTTLE_OVERRIDE = MetaProperty.config(OPTION_OPTIMIZE_THROTTLE_OVERRIDE, false)
            .temporary()
            .build();

    /**
     * Name of the JVM system property that ASYNC_FLUSH reads.
     */
    private static final String PROPERTY_FILE_FLUSH_ASYNC = "file.flush.async";

    @Inject
    IndexOptions() {

    }

    /**
     * Compares the stored enum by identity, which is valid for enum constants. The result is true
     * only when INDEX_TYPE resolves to Memory.
     */
    public static boolean isMemory(final Metadata theOptions) {
        return theOptions.get(IndexOptions.INDEX_TYPE) == IndexType.Memory;
    }

    /**
     * True only when INDEX_TYPE resolves to Disk, its declared default.
     */
    public static boolean isDisk(final Metadata theOptions) {
        return theOptions.get(IndexOptions.INDEX_TYPE) == IndexType.Disk;
    }

    /**
     * Starts from the defaults of the memory-scoped properties. Because INDEX_TYPE's own default
     * is Disk, the explicit set is what makes isMemory return true on the result.
     */
    public static Metadata memory() {
        return MetaProperties.defaults(MetaProperties.memoryProperties()).set(IndexOptions.INDEX_TYPE, IndexType.Memory);
    }

    /**
     * Starts from the disk-scoped defaults and sets INDEX_TYPE to Disk explicitly, so the result
     * does not depend on the default.
     */
    public static Metadata disk() {
        return MetaProperties.defaults(MetaProperties.diskProperties()).set(IndexOptions.INDEX_TYPE, IndexType.Disk);
    }

    /**
     * Reads PERSIST, which defaults to false; unless it is set, the index is kept in memory and
     * written to disk at shutdown.
     */
    public static boolean isPersist(final Metadata theOptions) {
        return theOptions.is(PERSIST);

    }

    /**
     * Wraps the possibly unset PROGRESS_OUTPUT stream in an Optional, so callers need no null
     * check before writing progress.
     */
    public static Optional<PrintStream> progressOutput(final Metadata theOptions) {
        return Optional.ofNullable(theOptions.get(PROGRESS_OUTPUT));
    }

    /**
     * Being static final, this flag is read once at class initialization and is true when the
     * system property is absent. Changing the property afterwards does not change this value.
     */
    public static final boolean ASYNC_FLUSH = SystemUtil.getPropertyAsBoolean(PROPERTY_FILE_FLUSH_ASYNC, true);
}
