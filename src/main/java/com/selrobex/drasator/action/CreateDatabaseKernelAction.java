/*
 * Creates a new database from a set of requested options and zero or more RDF streams, and returns
 * the text of its progress report. execute holds an exclusive operation on the database name and
 * runs executeInternal inside a process monitor. executeInternal builds the database and index
 * options, records an IndexInfo in a system-info transaction, then calls loadDatabase.
 * loadDatabase appends archetype schema and constraint streams, calls bulkLoad to build the index,
 * and calls createDatabase to wrap it. After that the info is rewritten and committed, permissions
 * are granted, and the database is initialized and registered; a failure before commit aborts the
 * transaction and deletes the directory.
 */
package com.selrobex.drasator.action;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.drasator.DatabaseActionConflictException;
import com.selrobex.drasator.IndexInfo;
import com.selrobex.drasator.KernelEvent.Flags;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorKernel;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.SystemInfoConnectableMetadata;
import com.selrobex.drasator.SystemInfoTransaction;
import com.selrobex.drasator.TxnManagedSystemInfoConnectableMetadata;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseArchetype;
import com.selrobex.drasator.db.DatabaseArchetypes;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.EmbeddedRDFStream;
import com.selrobex.drasator.index.AggregateIndexes;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOptions.WriteConflictStrategy;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.TripleCountLimit;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.PartitionedMetadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.primitives.Ints;

import static com.selrobex.common.io.Files2.deleteRecursively;
import static com.selrobex.common.rdf.rio.RDFStreams.EMPTY;
import static com.selrobex.drasator.KernelEventType.CreateDatabase;
import static com.selrobex.drasator.Kernels.assertValidDatabaseName;
import static com.selrobex.drasator.Kernels.event;
import static com.selrobex.drasator.db.DatabaseArchetypes.OPTION_CONSTRAINTS_GRAPH;
import static com.selrobex.drasator.db.DatabaseArchetypes.OPTION_CONSTRAINTS_INLINE;
import static com.selrobex.drasator.db.DatabaseArchetypes.OPTION_SCHEMA_GRAPH;
import static com.selrobex.drasator.db.DatabaseArchetypes.OPTION_SCHEMA_INLINE;
import static com.selrobex.drasator.db.DatabaseOptions.ARCHETYPES;
import static com.selrobex.drasator.db.DatabaseOptions.CREATION_TIME;
import static com.selrobex.drasator.db.DatabaseOptions.CREATION_TX;
import static com.selrobex.drasator.db.DatabaseOptions.CREATOR;
import static com.selrobex.drasator.db.DatabaseOptions.EDGE_PROPERTIES;
import static com.selrobex.drasator.db.DatabaseOptions.IGNORE_BULK_LOAD_FILE_ERRORS;
import static com.selrobex.drasator.db.DatabaseOptions.NAME;
import static com.selrobex.drasator.db.DatabaseOptions.NAMESPACES;
import static com.selrobex.drasator.db.DatabaseOptions.PARSER_OPTIONS;
import static com.selrobex.drasator.db.DatabaseOptions.STRICT_PARSING;
import static com.selrobex.drasator.db.DatabaseOptions.TYPE;
import static com.selrobex.drasator.index.IndexOptions.INDEXES_AGGREGATE;
import static com.selrobex.drasator.index.IndexOptions.PERSIST;
import static com.selrobex.drasator.index.IndexOptions.WRITE_CONFLICT_STRATEGY;
import static com.selrobex.drasator.metadata.MetaProperties.CREATABLE;
import static com.selrobex.drasator.metadata.MetaProperties.combine;
import static com.selrobex.drasator.metadata.MetaProperties.databaseProperties;
import static com.selrobex.drasator.metadata.MetaProperties.defaults;
import static com.selrobex.drasator.metadata.MetaProperties.partition;
import static com.selrobex.drasator.security.SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED;
import static java.util.Collections.emptyMap;
import static shadow.com.google.common.google.common.base.Throwables.getRootCause;

/**
 * Holds state for one creation: executeInternal removes entries from dbOptions, and loadDatabase
 * appends archetype streams to mStreams.
 */
public class CreateDatabaseKernelAction implements KernelAction<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateDatabaseKernelAction.class);

    private final IndexBulkLoaderFactory mBulkLoaderFactory;

    private final DatabaseFactory mDatabaseFactory;

    /**
     * Requested options; NAME must be set, and CREATION_TIME and IGNORE_BULK_LOAD_FILE_ERRORS are
     * removed from it once read.
     */
    private final Metadata dbOptions;

    private final List<RDFStream> mStreams;

    private final NativeStorageKernel mStorageKernel;

    private final MetricRegistry mMetrics;

    /**
     * Set once by close; execute then refuses to run.
     */
    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    /**
     * Set when executeInternal ends in any way or execute fails, so the assertion in close holds
     * after either outcome.
     */
    private final AtomicBoolean mIsFinished = new AtomicBoolean(false);

    public CreateDatabaseKernelAction(final IndexBulkLoaderFactory theBulkLoaderFactory,
                                      final DatabaseFactory theDatabaseFactory,
                                      final Metadata theDbOptions,
                                      final List<RDFStream> theStreams,
                                      final NativeStorageKernel theStorageKernel, final MetricRegistry theMetrics) {

        mBulkLoaderFactory = theBulkLoaderFactory;
        mDatabaseFactory = theDatabaseFactory;
        this.dbOptions = theDbOptions;
        // Copies the caller's list, so the archetype streams added in loadDatabase never show up
        // in it.
        mStreams = Lists.newArrayList(theStreams);
        mStorageKernel = theStorageKernel;
        mMetrics = theMetrics;

    }

    /**
     * Registers the name with the cancellation manager and runs the creation as an exclusive
     * operation on it. The existence check, the process monitor and executeInternal all run inside
     * that operation, and the monitor is closed when executeInternal returns or throws.
     */
    @Override
    public String execute(final KernelActionContext theKernelCtx) throws DrasatorException {
        if (mClosed.get()) {
            throw new IllegalStateException("Has been closed");
        }

        final CancellationManager cm = theKernelCtx.getProcessManager().getCancellationManager();
        final String dbName = dbOptions.get(NAME);

        try {
            cm.registerDatabase(dbName);
            return cm.executeExclusiveDatabaseOperation(dbName, "creating database", null, cp -> {
                // Checked inside the exclusive operation, so this check and the creation below
                // happen under the same hold on dbName.
                theKernelCtx.assertDbNotExists(dbName);
                try (ProcessMonitor monitor = theKernelCtx.getProcessManager().create(ProcessType.DatabaseCreation)
                    .db(dbName)
                    .user(ShiroUtils.getAuthenticatedUsername())
                    .parent(cp)
                    .global()
                    .build()) {
                    return executeInternal(theKernelCtx, monitor);
                }
            });
        }
        catch (Exception e) {
            // Any failure sends a Failure event for dbName. DrasatorExceptions are rethrown
            // unchanged; the rest are converted below.
            mIsFinished.set(true);
            theKernelCtx.notifyListeners(event(CreateDatabase).db(dbName).flag(Flags.Failure).create());
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            // A root-cause IllegalStateException is reported as a creation conflict; any other
            // non-Drasator exception is wrapped.
            if (getRootCause(e) instanceof IllegalStateException) {
                throw DatabaseActionConflictException.creationConflict(dbName, e);
            }
            throw new DrasatorException(e);
        }
    }

    /**
     * Creates, loads, commits and registers the database. The success flag marks the point after
     * which a failure no longer aborts the transaction or deletes dbDir. Returns the report text
     * collected in aOut.
     */
    private String executeInternal(final KernelActionContext theKernelCtx, final ProcessMonitor theMonitor) {
        File dbDir = null;
        boolean success = false;
        SystemInfoTransaction txn = null;
        try {
            // CREATION_TIME is taken out so the caller's start time is not stored; a missing value
            // or -1 falls back to now. Elapsed time is computed from it below.
            DateTime aStartTime = dbOptions.remove(CREATION_TIME);
            long time = aStartTime != null && aStartTime.getTime() != -1 ? aStartTime.getTime() : System.nanoTime();

            final String dbName = dbOptions.get(NAME);
            // Read and then removed, so this load-only flag is not stored with the database
            // options.
            final boolean aIgnoreFileErrors = dbOptions.is(IGNORE_BULK_LOAD_FILE_ERRORS);
            dbOptions.remove(IGNORE_BULK_LOAD_FILE_ERRORS);

            assertValidDatabaseName(dbName, dbOptions);

            theKernelCtx.getSecurityContext().checkDatabasePermissions();

            // The reporter writes each line both to the kernel log and to aOut, whose UTF-8 text
            // is the return value.
            final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
            final PrintStream aReporter = new PrintStream(MultiOutputStream.create(IoBuilder.forLogger(DrasatorKernel.class).buildPrintStream(), aOut));

            // Splits the requested options into database, index, unrecognized and invalid groups;
            // the split depends on whether the index is in memory.
            final PartitionedMetadata aPartitionedOptions = partition(dbOptions, CREATABLE, IndexOptions.isMemory(dbOptions));
            final Metadata aIndexOptions = aPartitionedOptions.mIndexOptions;
            Metadata aDbOptions = setupDatabaseOptions(dbName, theKernelCtx, aPartitionedOptions, aIndexOptions);

            // Only reports the deprecation; any aggregate setting other than Off still goes into
            // the index strategy in setupDatabaseOptions.
            final AggregateIndexes aggOpts = aDbOptions.get(INDEXES_AGGREGATE);
            if (aggOpts != AggregateIndexes.Off) {
                aReporter.printf("index.aggregate=%s option is deprecated and will be removed in a later version%n", aggOpts);
            }

            final SystemInfo aSystemInfo = theKernelCtx.getSystemInfo();

            // From here on a failure aborts this transaction in the catch block, provided it is
            // still active.
            txn = aSystemInfo.beginTransaction();

            // Stores the transaction's begin timestamp as the database's creation transaction.
            aDbOptions.set(CREATION_TX, txn.getTransaction().beginTimestamp());

            // Keys namespaces by prefix; Collectors.toMap throws IllegalStateException if two
            // namespaces share a prefix.
            Map<String, Namespace> aNamespaces = aDbOptions.get(NAMESPACES)
                .stream()
                .collect(Collectors.toMap(Namespace::prefix, ns -> ns));

            // Rewrites NAMESPACES from the map's values, one per prefix.
            aDbOptions.set(NAMESPACES, ImmutableSet.copyOf(aNamespaces.values()));

            // Drops every option that is neither an index nor a database option; null entries are
            // kept.
            Iterables.removeIf(aDbOptions, theOption -> theOption != null && !theOption.isIndex() && !theOption.isDatabase());

            // Checks for the name again, this time through the transaction that will hold the new
            // info.
            IndexInfo existingInfo = txn.getInfo(dbName);
            if (existingInfo != null) {
                throw new DatabaseExistsException("Database already exists: " + dbName);
            }

            performDatabaseLimitCheck(theKernelCtx, aSystemInfo);

            // The first IndexInfo reserves the name; flushing it writes the node, and a write
            // conflict with another writer is reported as a creation conflict.
            final IndexInfo indexInfo = IndexInfo.create(aDbOptions);
            txn.add(indexInfo);

            // flush to write the index info node
            try {
                txn.flush();
            }
            catch (WriteConflictException we) {
                throw DatabaseActionConflictException.creationConflict(dbName, we);
            }

            // Filled by loadDatabase with the size of the built index, for the report below.
            final MutableLong aSize = new MutableLong(0);

            // Set before loading so the catch block can delete a partly built directory.
            dbDir = new File(theKernelCtx.getDrasatorHome(), dbName);
            Database db = loadDatabase(theKernelCtx, aDbOptions, aSize, dbDir, dbName, aIgnoreFileErrors, aReporter, aIndexOptions, aNamespaces, txn, theMonitor);

            // write the final index info
            txn.add(IndexInfo.create(indexInfo.getKey(), aDbOptions), true);
            // Flushes the replacement info. It has the same key as the first one and now carries
            // the NAMESPACES set by loadDatabase.
            txn.flush();

            // commit the metadata transaction
            txn.commit();

            // A missing resource is tolerated only for the superuser authenticated as "root".
            // Otherwise it is rethrown while success is still false, so the directory is deleted
            // and an abort is tried if the transaction is still active.
            try {
                theKernelCtx.getSecurityContext().grantPermissions(dbName);
            }
            catch (ResourceNotFoundException e) {
                if (!ShiroUtils.isSuperUser() || !"root".equals(ShiroUtils.getAuthenticatedUsername())) {
                    throw e;
                }
            }
            // After this point failures no longer abort the transaction or delete dbDir.
            success = true;

            // A failed initialize is logged and reported, and the database is still registered
            // below in the offline state.
            try {
                db.initialize(theMonitor);

                // Converts elapsed nanoseconds to milliseconds, so triples per millisecond equals
                // thousands per second. Example: 1,000,000 triples in 2,000 ms gives 500.0K; a
                // time of 0 gives 0.
                time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - time);
                if (!mStreams.isEmpty()) {
                    final long size = aSize.getValue();
                    final float tps = time == 0 ? 0 : (float) size / time;
                    aReporter.printf("Loaded %,d triples to %s from %,d file(s) in %s @ %1.1fK triples/sec.%n", size, dbName, mStreams.size(), DurationFormat.LONG.format(time), tps);
                }
                aReporter.printf("Successfully created database '%s'.%n", dbName);

                LOGGER.debug("Database '{}' initialized.", dbName);
            }
            catch (final Exception e) {
                final String aMsg = "Unable to initialize Database '" + dbName + "', Database will be set to the offline state";
                LOGGER.error(aMsg, e);
                aReporter.println(aMsg + ": " + e);
            }
            // Runs whether or not initialize succeeded.
            theKernelCtx.registerDatabase(db);

            theKernelCtx.notifyListeners(event(CreateDatabase).db(db.getName()).create());

            return aOut.toString(Charsets.UTF_8);
        }
        catch (Throwable e) {
            // The abort and the directory delete run only for failures before success; an abort
            // failure is attached as suppressed, and a delete failure is only logged.
            if (!success) {
                try {
                    if (txn != null && txn.getTransaction() != null && txn.getTransaction().isActive()) {
                        txn.abort();
                    }
                }
                catch (Exception se) {
                    e.addSuppressed(se);
                }
            }
            // Runs only for a failure before success was reached; a failed delete is only
            // logged.
            if (!success && dbDir != null) {
                try {
                    deleteRecursively(dbDir.toPath());
                }
                catch (Exception e1) {
                    LOGGER.warn("Unable to delete database directory " + dbDir + ". It should be deleted manually.", e1);
                    // swallow the exception
                }
            }
            // Keeps DrasatorExceptions as they are and wraps every other throwable, including
            // Errors.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            mIsFinished.set(true);
        }
    }

    /**
     * Counts existing databases whose TYPE is "user" and rejects the new one when that count has
     * reached the limit. Example: with a limit of 3 and 3 user databases, creation fails.
     */
    private static void performDatabaseLimitCheck(final KernelActionContext theKernelCtx, final SystemInfo aSystemInfo) {
        int size = 0;
        for (String name : aSystemInfo.list()) {
            if (aSystemInfo.getInfo(name).getOptions().get(TYPE).equals("user")) {
                size++;
            }
        }
        if (size >= theKernelCtx.getDatabaseCountLimit()) {
            throw new DrasatorLicenseException("Number of databases exceeds the limit allowed by the license: " + theKernelCtx.getDatabaseCountLimit());
        }
    }

    /**
     * Resolves each archetype name. Archetype namespaces are added only for prefixes not already
     * present. The archetype's schema goes into the graph from OPTION_SCHEMA_GRAPH or the
     * archetype URI, and its constraints go into OPTION_CONSTRAINTS_GRAPH or the URI with
     * "-constraints" appended. An archetype with either inline option false throws
     * UnsupportedOperationException.
     */
    private Database loadDatabase(final KernelActionContext kernelCtx, final Metadata theDbOptions, final MutableLong theSize, final File theDbDir, final String theDbName, final boolean theIgnoreFileErrors, final PrintStream theReporter, final Metadata theIndexOptions, final Map<String, Namespace> theNamespaces, final SystemInfoTransaction theTxn, final Liveness theAlive) {
        Iterable<DatabaseArchetype> aArchetypes = getArchetypes(theDbOptions.get(ARCHETYPES));

        for (DatabaseArchetype aArchetype : aArchetypes) {
            aArchetype.getNamespaces().forEach(ns -> theNamespaces.putIfAbsent(ns.prefix(), ns));

            final Options aOptions = aArchetype.getOptions();

            if (aOptions.is(OPTION_SCHEMA_INLINE)) {
                IRI aIRI = Optional.ofNullable(aOptions.get(OPTION_SCHEMA_GRAPH)).orElse(aArchetype.getURI());
                mStreams.add(RDFStreams.forStatements(aArchetype.getSchema(), aIRI));

                if (aOptions.is(OPTION_CONSTRAINTS_INLINE)) {
                    IRI aConstraintsGraph = Optional.ofNullable(aOptions.get(OPTION_CONSTRAINTS_GRAPH)).orElse(Values.iri(aArchetype.getURI() + "-constraints"));
                    mStreams.add(RDFStreams.forStatements(aArchetype.getConstraintStatements(), aConstraintsGraph));
                }
                else {
                    throw new UnsupportedOperationException("Database archetype " + aArchetype.getShortName() + " has configuration option " + OPTION_CONSTRAINTS_INLINE + " = false which is not supported with Drasator 8.0 and newer.");
                }
            }
            else {
                throw new UnsupportedOperationException("Database archetype " + aArchetype.getShortName() + " has configuration option " + OPTION_SCHEMA_INLINE + " = false which is not supported with Drasator 8.0 and newer.");
            }
        }

        // Loads the caller's streams together with the archetype streams added above.
        final Index aIndex = bulkLoad(theDbDir, theReporter, theIgnoreFileErrors, theIndexOptions, theNamespaces, mStreams, theTxn, theAlive);

        theSize.setValue(aIndex.size());

        // bulkLoad may change theNamespaces, so the final set is written back into the database
        // options before the info is rewritten.
        theDbOptions.set(NAMESPACES, ImmutableSet.copyOf(theNamespaces.values()));

        return createDatabase(kernelCtx, theDbName, aIndex, theTxn);
    }

    /**
     * Starts from the partitioned database options and, for each parser property not set there,
     * copies the value from the server configuration when it is present. It then derives index
     * options, validates, fills in defaults and stamps the creator and creation time.
     */
    private Metadata setupDatabaseOptions(String dbName, KernelActionContext kernelCtx, PartitionedMetadata thePartitionedOptions, Metadata theIndexOptions) {
        Options aConfigOptions = kernelCtx.getConfiguration().asOptions();

        Metadata aDbOptions = PARSER_OPTIONS.entrySet().stream().reduce(thePartitionedOptions.mDatabaseOptions, (acc, entry) -> {
            MetaProperty<?> aProp = entry.getKey();
            Option<?> aOpt = entry.getValue();

            if (!acc.contains(aProp) && aConfigOptions.contains(aOpt)) {
                return acc.set((MetaProperty<Object>) aProp, aConfigOptions.get(aOpt));
            }

            return acc;
        }, Metadata::setAll);

        // Strict parsing falls back to the configuration when not requested and is passed to the
        // index options.
        theIndexOptions.set(STRICT_PARSING, aDbOptions.get(STRICT_PARSING, kernelCtx.getConfiguration()));

        theIndexOptions.set(IndexOptions.INDEX_STRATEGY, IndexStrategy.fromOptions(aDbOptions.get(INDEXES_AGGREGATE)));

        // Edge properties force ABORT_ON_CONFLICT into the index options; the log line appears
        // only when the requested database options did not already ask for it.
        if (aDbOptions.is(EDGE_PROPERTIES)) {
            if (!aDbOptions.contains(WRITE_CONFLICT_STRATEGY) || !aDbOptions.get(WRITE_CONFLICT_STRATEGY).equals(WriteConflictStrategy.ABORT_ON_CONFLICT)) {
                LOGGER.info("Enabling {}={} for {} because this is required by {}",
                    WRITE_CONFLICT_STRATEGY.getName(),
                    WriteConflictStrategy.ABORT_ON_CONFLICT.name(),
                    dbName,
                    EDGE_PROPERTIES.getName());
            }
            // edge properties require the abort-on-conflict strategy
            theIndexOptions.set(WRITE_CONFLICT_STRATEGY, WriteConflictStrategy.ABORT_ON_CONFLICT);
        }

        if (!thePartitionedOptions.mUnrecognizedOptions.isEmpty()) {
            LOGGER.warn("Following options were not recognized: {}", thePartitionedOptions.mUnrecognizedOptions);
        }

        if (!thePartitionedOptions.mInvalidOptions.isEmpty()) {
            LOGGER.warn("Following options cannot be set at creation time and/or contradict with other options: {}", thePartitionedOptions.mInvalidOptions);
        }

        // Validation sees only the requested and configured options, before defaults, PERSIST, the
        // creator and the creation time are added.
        mDatabaseFactory.validateConfiguration(aDbOptions);

        aDbOptions.set(PERSIST, true);

        // Defaults cover all database properties except NAMED_GRAPH_SECURITY_ENABLED, so that
        // property is stored only when it was requested.
        Metadata aDefaults = defaults(databaseProperties());

        // named graph security is not taken from the defaults
        aDefaults.remove(NAMED_GRAPH_SECURITY_ENABLED);

        aDbOptions = combine(aDefaults, aDbOptions);

        aDbOptions.set(CREATOR, kernelCtx.getSecurityContext().getSubject().getPrincipal().toString());

        // Replaces the start time removed in executeInternal with the actual creation time.
        aDbOptions.set(CREATION_TIME, DateTime.now());

        theIndexOptions.set(TripleCountLimit.CONFIG_OPTION, kernelCtx.getTripleLimit());

        return aDbOptions;
    }

    /**
     * Opens a bulk loader in theDir under the system transaction and registers namespaces. Parses
     * all streams in parallel into the loader, checks the parse errors and builds the index. The
     * loader is closed when this method exits, after build.
     */
    private Index bulkLoad(File theDir, PrintStream theReporter, boolean theIgnoreFileErrorsFlag, Metadata aIndexOptions, Map<String, Namespace> theNamespaces, List<RDFStream> theStreams, SystemInfoTransaction theTxn, Liveness theAlive) throws DrasatorException {

        // Stays empty when there are no streams, so the error checks below pass.
        Map<RDFStream, Exception> aErrors = emptyMap();

        aIndexOptions.set(IndexOptions.BULK_LOADER_OVERWRITE_DATA, false);

        Index aIndex;

        try (IndexBulkLoader aLoader = mBulkLoaderFactory.create(theDir, aIndexOptions, theTxn.getTransaction(), theAlive)) {
            // Records whether any stream carries named graphs and the estimated statement count of
            // all streams.
            aIndexOptions.set(IndexOptions.BULK_LOADER_NAMED_GRAPHS, RDFStreams.hasContext(theStreams));
            aIndexOptions.set(IndexOptions.BULK_LOADER_ESTIMATED_SIZE, RDFStreams.estimatedCount(theStreams));

            // record the creation transaction in a marker file before loading
            NativeStorageKernel.writeTxMarkerFile(theDir.toPath(), theTxn.getTransaction(), ".create_txn");

            String aName = aIndexOptions.get(NAME);

            if (!theStreams.isEmpty()) {
                theReporter.printf("Bulk loading data to new database %s.%n", aName);
            }

            // Requested namespaces are added first; a default is added only when its prefix is not
            // taken, so a requested prefix overrides the default one.
            for (Namespace aNamespace : theNamespaces.values()) {
                aLoader.addNamespace(aNamespace.prefix(), aNamespace.iri());
            }

            // add all default namespaces
            for (Namespace aNamespace : DatabaseOptions.NAMESPACES.getDefaultValue()) {
                if (!theNamespaces.containsKey(aNamespace.prefix())) {
                    aLoader.addNamespace(aNamespace.prefix(), aNamespace.iri());
                }
            }

            // remove old db metrics before running the indexer that pushes values to metrics
            Metrics.removeDbMetrics(mMetrics, aName);

            try {
                if (!theStreams.isEmpty()) {
                    final boolean aEdgeProps = aIndexOptions.is(EDGE_PROPERTIES);

                    // With edge properties each stream is wrapped in an EmbeddedRDFStream before
                    // parsing.
                    List<RDFStream> aStreams = aEdgeProps ? theStreams.stream().map(EmbeddedRDFStream::new).collect(Collectors.toList()) : theStreams;
                    // Ints.saturatedCast clamps an estimate above Integer.MAX_VALUE to that
                    // maximum.
                    int estimatedCount = Ints.saturatedCast(RDFStreams.estimatedCount(aStreams));

                    final int maxParsers = aIndexOptions.get(IndexOptions.BULK_LOAD_MAX_PARSERS);
                    final int maxHandlers = aIndexOptions.get(IndexOptions.BULK_LOAD_MAX_HANDLERS);
                    final boolean resizeHandlers = aIndexOptions.get(IndexOptions.BULK_LOAD_RESIZE_HANDLERS);

                    // Progress goes to the monitor's reporter, or to a silent one if it has none,
                    // and to the loader's own output. processSilently returns failures as a
                    // stream-to-exception map instead of throwing.
                    RDFStreamProcessor rdfStreamProcessor = DrasatorIndexLoader.loader(aLoader, estimatedCount)
                        .monitorOutput(theAlive.reporter().orElse(ProgressReporter.SILENT))
                        .monitorOutput(aLoader.getProgressOutput().orElse(null))
                        .maxParsers(maxParsers)
                        .maxHandlers(maxHandlers)
                        .resizeHandlers(resizeHandlers)
                        .add(aStreams);
                    aErrors = rdfStreamProcessor.processSilently();
                }

                // Without the ignore flag any stream error fails the load. With it, errors are
                // tolerated, except a CancellationException stored under the EMPTY stream key,
                // which is reported as a cancelled load.
                if (!aErrors.isEmpty()) {
                    if (!theIgnoreFileErrorsFlag) {
                        throw new DrasatorException(generateParseErrorMessage(aErrors));
                    }
                    else {
                        Exception aRootException = aErrors.get(EMPTY);

                        if (aRootException instanceof CancellationException) {
                            throw new DrasatorException("Bulk load was cancelled", aRootException);
                        }
                    }
                }

                aIndex = aLoader.build();

                // Namespaces known to the loader after the build replace entries with the same
                // prefix.
                aLoader.getNamespaces().forEach(ns -> theNamespaces.put(ns.prefix(), ns));
            }
            catch (IndexException e) {
                Metrics.removeDbMetrics(mMetrics, aName);
                throw new DrasatorException(e);
            }
            catch (Throwable e) {
                Metrics.removeDbMetrics(mMetrics, aName);
                throw new RuntimeException(e);
            }
            // Reached only when the ignore flag let the errors through; they are reported but the
            // index is kept.
            if (aErrors.size() > 0) {
                theReporter.println(generateParseErrorMessage(aErrors));
            }
        }
        catch (IndexException | IOException theE) {
            LOGGER.info("Unable to create bulk loader " + theE.getMessage(), theE);
            throw new RuntimeException(theE);
        }

        return aIndex;
    }

    /**
     * Builds a header line followed by one formatted line per failed stream. Example: two failed
     * streams give three lines joined with the platform line separator.
     */
    private String generateParseErrorMessage(Map<RDFStream, Exception> theErrors) {
        return theErrors.entrySet()
            .stream()
            .map(theEntry -> RDFStreams.formatParseException(theEntry.getKey(), theEntry.getValue()))
            .collect(Collectors.joining(System.lineSeparator(), "Errors were encountered during loading:" + System.lineSeparator(), ""));
    }

    /**
     * Create the database.
     *
     * @param kernelCtx  the kernel context
     * @param dbName     the database name
     * @param theIndex   the index to use to back the database
     * @param txn        the system transaction the database metadata is written in
     * @return the database
     */
    private Database createDatabase(final KernelActionContext kernelCtx, final String dbName, final Index theIndex, final SystemInfoTransaction txn) throws DrasatorException {
        // The factory writes its metadata through the system transaction bound here, and the
        // binding is removed once the database exists.
        LOGGER.debug("Creating database {}", dbName);

        long s = System.currentTimeMillis();

        SystemInfoConnectableMetadata theOptions = new SystemInfoConnectableMetadata(kernelCtx.getSystemInfo(), dbName);
        TxnManagedSystemInfoConnectableMetadata txnMetadata = new TxnManagedSystemInfoConnectableMetadata(theOptions, dbName);
        txnMetadata.setSystemTransaction(txn);

        final Database aDb = mDatabaseFactory.create(txnMetadata, theIndex);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Database {} created in {} ms(does not include data load time)", dbName, (System.currentTimeMillis() - s));
        }
        txnMetadata.setSystemTransaction(null);
        return aDb;
    }

    /**
     * Iterables.transform is lazy, so each name is resolved while loadDatabase iterates, and an
     * unknown name throws at that point.
     */
    private Iterable<DatabaseArchetype> getArchetypes(final Iterable<String> theArchetypeNames) {
        return Iterables.transform(theArchetypeNames, this::getArchetype);
    }

    private DatabaseArchetype getArchetype(final String theName) {
        return Optional.ofNullable(DatabaseArchetypes.get(theName)).orElseThrow(() -> new DrasatorException("Database archetype not found: " + theName));
    }

    /**
     * Only the first call does anything, and the assertion is checked only when Java assertions
     * are enabled.
     */
    @Override
    public void close() {
        if (mClosed.compareAndSet(false, true)) {
            assert mIsFinished.get() : "Finishing a create database action while bulk loading hasn't finished";
        }
    }
}
