/*
 * Keeps a catalog of databases, a few system-wide settings, stored queries and stored functions as
 * RDF statements in one system index, and mirrors each of these in an in-memory map. init takes
 * the index from the provider, upgrades an older version marker when allowed, and then _read fills
 * mInfoCache and both stored collections from the index. Database entries change only in
 * mInfoCache and mDirty through _add and _delete, and reach the index when _save rewrites the
 * named graph of each dirty key; _close asserts nothing is left dirty and compares the stored
 * names with the cache. Stored query and function changes are committed to the index in their own
 * transaction, and the maps are adjusted around that commit. _restore replaces the whole index
 * with the contents of a backup restored into a temporary directory.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.server.FunctionExistsException;
import com.selrobex.drasator.server.FunctionNotFoundException;
import com.selrobex.drasator.server.QueryExistsException;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.selrobex.drasator.util.backup.Backup;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.util.ResourceBuilder;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * <p>A <code>SystemInfo</code> implementation based on the RDF model.</p>
 */
@Singleton
public final class RdfSystemInfo extends AbstractSystemInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfo.class);

    /**
     * The actual database which stores the indexed information
     */
    private Index mIndex;

    /**
     * The current version of the system database
     */
    public static final int VERSION = 3;

    /**
     * The Drasator config
     */
    private final DrasatorConfiguration mDrasatorConfig;

    /**
     * Keyed by the version number stored on the SystemInfo subject. upgradeIfNeeded looks here
     * only for versions below VERSION, where key 2 selects Version8To9. readDatabaseNames looks
     * here for any stored version, to pick the reader that matches that layout, so key 3 serves
     * only that path.
     */
    private static final Map<Integer, SystemIndexUpgrade> UPGRADES = ImmutableMap.of(
            Version8To9.PRE_9_VERSION, new Version8To9(),
            Version9.VERSION, new Version9()
    );

    /**
     * Cache of database names to their configurations
     */
    private final Map<String, IndexInfo> mInfoCache = Maps.newHashMap();

    /**
     * Any names which have been modified and not yet saved
     */
    private final Set<UUID> mDirty = Sets.newHashSet();

    /**
     * For restore / doing non-transactional backups, etc.
     */
    private final IndexIO mIndexIO;

    /**
     * Supplies the monitors that every write transaction here is begun with; init and _restore
     * also hand their monitor on as the liveness or progress argument of the work they start.
     */
    private final KernelProcessManager mProcessManager;

    /**
     * The index is fetched lazily in init, so mIndex stays null until then, and methods that use
     * mIndex need init to have run first.
     */
    private final Provider<Index> mIndexProvider;

    /**
     * Both stored collections are filled by _read from their own named graphs, after the database
     * catalog has been loaded.
     */
    private final StoredQueriesImpl mStoredQueries = new StoredQueriesImpl();

    private final StoredFunctionsImpl mStoredFunctions = new StoredFunctionsImpl();

    /**
     * Only stores the dependencies; no index is opened or read until init.
     */
    @Inject
    RdfSystemInfo(@Named("system.index") Provider<Index> theIndex, DrasatorConfiguration theConfiguration, IndexIO theIndexIO, KernelProcessManager pm) {
        mIndexProvider = theIndex;
        mDrasatorConfig = theConfiguration;
        mIndexIO = theIndexIO;
        mProcessManager = pm;
    }

    /**
     * Returns null before init has run.
     */
    Index getIndex() {
        return mIndex;
    }

    /**
     * Initialize the database
     */
    @Override
    public void init(BiFunction<Integer, Metadata, Metadata> theUpgradeFunction) throws DrasatorException {
        // Makes init a no-op once mIndex is set. mIndex is assigned before the upgrade and the
        // read, so a call that failed after that point leaves it set, and a second init call does
        // nothing.
        if (mIndex == null) {
            // The Startup monitor for "system" is passed to _read as the Liveness that lets the
            // catalog query be cancelled.
            try (ProcessMonitor m = mProcessManager.createMonitor(ProcessType.Startup, null, "system", null)) {
                mIndex = mIndexProvider.get();

                // The upgrade runs before _read so the cache is built from the upgraded layout.
                upgradeIfNeeded(theUpgradeFunction);

                _read(m);
            } catch (Exception e) {
                // UpgradeRequired is rethrown unchanged ahead of the general check, and anything
                // that is not a DrasatorException is wrapped.
                Throwables.throwIfInstanceOf(e, UpgradeRequired.class);
                // Any other exception, checked or unchecked, is wrapped with the "Could not load"
                // message.
                Throwables.throwIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException("Could not load system information", e);
            }
        }
    }

    /**
     * @param upgradeFunc a function to upgrade database options
     * @return true if the system was upgraded, otherwise false
     */
    private boolean upgradeIfNeeded(BiFunction<Integer, Metadata, Metadata> upgradeFunc) {
        // Decides on the first version statement found. With none, or one equal to VERSION, it
        // returns false and changes nothing. A higher version fails. A lower version with no
        // UPGRADES entry fails, and with AUTO_UPGRADE off it throws UpgradeRequired. Otherwise the
        // upgrade is applied and the marker rewritten. Example: stored 2 with auto-upgrade on runs
        // Version8To9 in the same transaction, replaces the 2 with 3 and returns true.
        try (IndexConnection conn = mIndex.openConnection()) {
            return IndexUtils.doInTx(conn, idxConn -> {
                Set<Statement> versions = getModelVersion(idxConn.getReader());

                if (versions.isEmpty()) {
                    return false;
                } else {
                    // The object is cast to Literal and read as an int. With several version
                    // statements, the set's iteration order decides which one counts.
                    int version = Literal.intValue((Literal) versions.iterator().next().object());

                    if (version > VERSION) {
                        throw new DrasatorException("System index version " + version + " is higher than support in this version of Drasator (" + VERSION + ")");
                    } else if (version == VERSION) {
                        return false;
                    } else {
                        SystemIndexUpgrade upgrade = UPGRADES.get(version);

                        if (upgrade == null) {
                            throw new DrasatorException("System catalog upgrade unavailable for system metadata version " + version);
                        } else if (!mDrasatorConfig.get(DrasatorConfiguration.AUTO_UPGRADE)) {
                            throw new UpgradeRequired();
                        } else {
                            upgrade.apply(idxConn, upgradeFunc);
                            // All old version statements are removed, not just the one read, so
                            // exactly one marker carrying VERSION remains.
                            setModelVersion(idxConn, versions);

                            return true;
                        }
                    }
                }
            });
        } catch (IndexException ie) {
            // Only IndexException is wrapped here. UpgradeRequired leaves the method without this
            // wrapping, and init's handler rethrows it unchanged.
            throw new DrasatorException("Failure during system index upgrade", ie);
        }
    }

    /**
     * Removes the given statements, then adds the single SystemInfo version literal, through a
     * writer that the try block closes before the caller's transaction ends.
     */
    private void setModelVersion(IndexConnection conn, Set<Statement> oldVersions) throws IndexException {
        try (IndexWriter writer = conn.getWriter()) {
            Indexes.remove(writer, oldVersions);
            Indexes.add(writer, Collections.singleton(Values.statement(SystemVocab.SYSTEM_INFO, SystemVocab.VERSION_PROP_URI, Values.literal(VERSION))));
        }
    }

    /**
     * Collects every version statement of the SystemInfo subject in the default context. After an
     * upgrade there is one; on an index that has never had one, the set is empty.
     */
    private Set<Statement> getModelVersion(IndexReader reader) {
        return CloseableIterator.toSet(Indexes.statements(reader, SystemVocab.SYSTEM_INFO, SystemVocab.VERSION_PROP_URI, null, Contexts.DEFAULT));
    }

    @Override
    public void setReadOnly(boolean readOnly) throws DrasatorException {
        // Stored as the string "true" or "false" and parsed back by isReadOnly.
        updateDrasatorDefaultContext(SystemVocab.readOnly, String.valueOf(readOnly));
    }

    @Override
    public void setLastVersionRun(final String theVersion) throws DrasatorException {
        updateDrasatorDefaultContext(SystemVocab.lastVersionRun, theVersion);
    }

    /**
     * Every existing value of theIRI on the Drasator subject is replaced by one new literal, so
     * these properties hold one value each. The removal set is read through the writer, so it sees
     * this transaction's own state.
     */
    private void updateDrasatorDefaultContext(IRI theIRI, String theValue) throws DrasatorException {
        // Each call opens its own connection and Transaction monitor for "system", so each setting
        // is committed on its own.
        try (IndexConnection aConn = mIndex.openConnection();
             ProcessMonitor m = mProcessManager.create(ProcessType.Transaction).db("system").build()) {
            aConn.begin(m);
            {
                try (IndexWriter aWriter = aConn.getWriter()) {
                    // Read through the writer's reader, so the set reflects this transaction's
                    // state when the removal is applied.
                    Set<Statement> aRemoveGraph =
                        CloseableIterator.toSet(Indexes.statements(aWriter.getReader(), SystemVocab.Drasator, theIRI, null, Contexts.DEFAULT));
                    {
                        Set<Statement> aAddGraph = Sets.newHashSet(Values.statement(SystemVocab.Drasator, theIRI, Values.literal(theValue)));
                        // Removal comes before addition. Writing the same value again, such as
                        // "true" over "true", first removes the old statement and then adds it
                        // back, so one statement remains; in the reverse order the removal would
                        // delete the new statement too.
                        Indexes.remove(aWriter, aRemoveGraph);
                        Indexes.add(aWriter, aAddGraph);
                    }
                }
            }
            // Commit runs only after the writer's try block has closed the writer.
            aConn.commit();
        } catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void updateLastAdminTx(UUID theUUID) {
        try {
            // The last admin transaction id is kept in the index metadata under LAST_COMMITTED_TX,
            // not as an RDF statement, so statement reads and writes never see it; _restore copies
            // this option from the backup.
            mIndex.updateMetadata(Metadata.of(IndexOptions.LAST_COMMITTED_TX, theUUID));
        } catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public UUID getLastAdminTx() {
        // Read back from the same index option that updateLastAdminTx sets and that _restore
        // copies.
        return mIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX);
    }

    @Override
    public boolean isReadOnly() throws DrasatorException {

        String readOnlyValue = getValueFromDrasatorDefaultContext(SystemVocab.readOnly);

        // Boolean.parseBoolean returns false for null, so a missing readOnly setting reads as not
        // read-only.
        return Boolean.parseBoolean(readOnlyValue);
    }

    @Override
    public void setSystemInfoKey(String key, String value) throws DrasatorException {
        validateSystemInfoKey(key);
        updateDrasatorDefaultContext(Values.iri(SystemVocab.NS + key), value);
    }

    @Override
    public void setSystemInfoKeys(final Collection<Pair<String, String>> keyValues) {
        // Each pair goes through setSystemInfoKey and so commits in its own transaction; when one
        // pair fails, the pairs before it stay written.
        keyValues.stream().forEach(p -> setSystemInfoKey(p.first(), p.second()));
    }

    @Override
    public String getSystemInfoKey(String key) throws DrasatorException {
        validateSystemInfoKey(key);
        // Returns null when the key has never been set.
        return getValueFromDrasatorDefaultContext(Values.iri(SystemVocab.NS + key));
    }

    @Override
    public String getLastVersionRun() throws DrasatorException {
        return getValueFromDrasatorDefaultContext(SystemVocab.lastVersionRun);
    }

    /**
     * Returns the lexical form of the first matching object, or null when there is none. The read
     * transaction is committed in the finally block, so it also ends when reading throws.
     */
    private String getValueFromDrasatorDefaultContext(IRI theIRI) throws DrasatorException {
        try (IndexConnection aConn = mIndex.openConnection()) {
            aConn.begin();

            try (IndexReader aReader = aConn.getReader();
                 CloseableIterator<Statement> aIterator = Indexes.statements(aReader, SystemVocab.Drasator, theIRI, null, Contexts.DEFAULT)) {
                // The update path keeps one value per property, so the first statement is normally
                // the only one.
                if (aIterator.hasNext()) {
                    return Value.lex(aIterator.next().object());
                } else {
                    return null;
                }
            } finally {
                aConn.commit();
            }
        } catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Compares the name literals found in local contexts with the keys of mInfoCache. A mismatch
     * is always logged, and the assert makes it fatal only when assertions are enabled.
     */
    public void verifyDatabaseContents() throws IndexException {
        try (IndexConnection idxConn = mIndex.openConnection()){
            // The name property IRI is the namespace plus the name of DatabaseOptions.NAME, the
            // same property MetadataIO writes for each database entry.
            Set<String> foundNames = IndexUtils.readInTx(idxConn, reader ->
                    CloseableIterator.toSet(CloseableIterator.map(
                            Indexes.statements(reader, null, Values.iri(SystemVocab.NS, DatabaseOptions.NAME.getName()), null, Contexts.LOCAL),
                            stmt -> Value.lex(stmt.object()))));

            if (!foundNames.equals(mInfoCache.keySet())) {
                LOGGER.error(String.format("Inconsistent system index detected. Expected: %s; Present %s",
                        mInfoCache.keySet(),
                        foundNames));
                assert false : "Inconsistent system index detected";
            }
        }
    }

    @Override
    protected void _close() throws DrasatorException {
        // we're saving things as they get modified so there shouldn't be anything dirty here
        assert mDirty.isEmpty() : "All system index changes should have been saved synchronously";
        // Verification compares the index with the cache, so an unsaved _add or _delete would show
        // up here as a mismatch; the verification and the index are both handed to
        // AutoCloser.close.
        AutoCloser.close(this::verifyDatabaseContents, mIndex);
    }

    /**
     * Returns every statement in one named graph as an immutable set; used to load stored queries
     * and stored functions.
     */
    private Set<Statement> getNamedGraph(IRI graph) throws IndexException {
        try (IndexConnection idxConn = mIndex.openConnection()) {
            idxConn.begin();

            try (IndexReader aReader = idxConn.getReader();
                 CloseableIterator<Statement> aCloseableIterator = Indexes.statements(aReader, null, null, null, graph)) {
                // Copied while the iterator and the read transaction are still open, so the
                // returned set outlives both.
                return ImmutableSet.copyOf(aCloseableIterator);
            } finally {
                idxConn.commit();
            }
        }
    }

    @Override
    public int _size() {
        // Counts cached entries, which match the index only after _read or _save.
        return mInfoCache.size();
    }

    @Override
    protected IndexInfo _getInfo(String theName) throws DrasatorException {
        // Returns null for a name that is not cached.
        return mInfoCache.get(theName);
    }

    @Override
    public void _add(IndexInfo theInfo) throws DrasatorException {
        // mDirty holds keys rather than names because _save rewrites one named graph per key;
        // nothing reaches the index until _save runs.
        mDirty.add(theInfo.getKey());
        mInfoCache.put(theInfo.getName(), theInfo);
    }

    @Override
    public boolean _delete(String theName) throws DrasatorException {
        // The key stays in mDirty after the entry leaves the cache, so the next _save clears that
        // key's graph and, with no cached entry left for it, writes nothing back.
        IndexInfo info = mInfoCache.remove(theName);
        if (info != null) {
            mDirty.add(info.getKey());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The CONSTRUCT returns every statement of each named graph whose own IRI is typed
     * system:Index inside that graph, which is the union of all database entry graphs written by
     * writeIndexInfo. The query runs over all local graphs with a cancellable monitor tied to the
     * given liveness.
     */
    private Set<Statement> getCatalog(final Liveness live) throws IndexException {
        String query = "prefix system: <http://system.drasator.com/> \n" +
                "CONSTRUCT { ?s ?p ?o } WHERE { " +
                "graph ?db { ?db a system:Index } " +
                "graph ?db { ?s ?p ?o } " +
                "}";

        try (IndexConnection conn = mIndex.openConnection()) {
            return IndexUtils.doInTx(conn, c -> {
                ExecutionMonitor monitor = ExecutionMonitor.cancellable("System catalog", live);
                // Wraps the connection for query evaluation with extended namespaces and empty
                // options; the supplier hands back the same cancellable monitor each time.
                ConnectableIndexConnection cic = ConnectableIndex.of(conn, Namespaces.EXTENDED, Options.empty(), () -> monitor);
                // The tag IRI is passed as the query's base IRI, the same prefix
                // writeStoredFunction uses for function subjects.
                return cic.graph(query, "tag:drasator:api:").dataset(Datasets.ALL_LOCAL).execute().toGraph();
            });
        }
    }

    @Override
    protected Collection<String> _list() throws DrasatorException {
        return ImmutableList.copyOf(mInfoCache.keySet());
    }

    @Override
    protected void _read(final Liveness live) throws DrasatorException {
        try {
            // The cache is emptied before loading, so a failure later leaves it empty or partly
            // filled.
            mInfoCache.clear();

            Set<Statement> aCatalog = getCatalog(live);

            // read all known databases
            Iterator<Statement> i = aCatalog.stream().filter(Statements.matches(null, RDF.TYPE, SystemVocab.Index)).iterator();
            // Each rdf:type system:Index statement yields one database. Its options are read from
            // the whole catalog for that subject, and its key comes from the subject IRI. A later
            // entry with the same name replaces an earlier one in the cache.
            while (i.hasNext()) {
                Resource aIndexResource = i.next().subject();

                // get all the graph statements
                Metadata aOpts = MetadataIO.readGraph(aCatalog, aIndexResource);
                IndexInfo aInfo = IndexInfo.create(getIndexKey(aIndexResource), aOpts);

                mInfoCache.put(aInfo.getName(), aInfo);
            }

            // read stored queries
            mStoredQueries.load(getNamedGraph(SystemVocab.StoredQuery));

            // read stored functions
            mStoredFunctions.load(getNamedGraph(SystemVocab.StoredFunction));
        } catch (Exception e) {
            // Checked exceptions, such as IndexException from the catalog query, are wrapped;
            // DrasatorException passes through as is.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * The IRI made here is both the subject and the named graph of a database entry, which lets
     * writeIndexInfo drop an entry by removing its context.
     */
    private static IRI getIndexKey(UUID key) {
        return Values.iri(SystemVocab.NS, key.toString());
    }

    /**
     * Blank nodes and IRIs whose local name is not a UUID are rejected with DrasatorException.
     */
    private static UUID getIndexKey(Resource resource) {
        // Blank nodes and IRIs whose local name is not a UUID are rejected with DrasatorException.
        if (resource instanceof IRI) {
            try {
                return UUID.fromString(((IRI) resource).localName());
            } catch (IllegalArgumentException e) {
                throw new DrasatorException("Unexpected format of a database resource" + resource, e);
            }
        } else {
            throw new DrasatorException("Database resource is not an IRI: " + resource);
        }
    }

    /**
     * Is static so Version8To9 can reuse it during an upgrade. With nothing changed and nothing
     * deleted it returns without touching the connection. Otherwise the connection must already be
     * in a transaction. Each affected key's graph is cleared, and then each change is written back
     * whole. Example: changing A and deleting B clears the graphs of A and B, then rewrites only
     * A.
     */
    static void writeIndexInfo(IndexConnection idxConn, Collection<IndexInfo> changes, Set<UUID> deletions) throws IndexException {
        if (!changes.isEmpty() || !deletions.isEmpty()) {
            Preconditions.checkArgument(idxConn.isInTransaction(), "Transaction against the system index not started");
            // update db catalog
            try (IndexWriter writer = idxConn.getWriter()) {
                // distinct matters because _save passes every dirty key as a deletion, so each
                // changed key also appears in deletions and would otherwise be cleared twice.
                for (UUID toDelete : Stream.concat(changes.stream().map(IndexInfo::getKey), deletions.stream())
                        .distinct()
                        .collect(Collectors.toList())) {
                    Indexes.removeContext(writer, getIndexKey(toDelete));
                }

                for (IndexInfo info : changes) {
                    IRI key = getIndexKey(info.getKey());

                    // add new values to idx
                    Set<Statement> toAdd = new HashSet<>();
                    // The type statement is what getCatalog and _read look for, so an entry
                    // without it is never loaded.
                    toAdd.add(Values.statement(key, RDF.TYPE, SystemVocab.Index));
                    toAdd.add(Values.statement(key, RDFS.LABEL, Values.literal(info.getName())));
                    MetadataIO.writeGraph(info.getOptions(), toAdd, key, (n) -> Values.iri(SystemVocab.NS + n));

                    // All statements go into the entry's own context, keyed by its UUID IRI.
                    Indexes.add(writer, MemoryStatementSource.of(toAdd, key));
                }
            }
        }
    }

    @Override
    protected void _save() throws DrasatorException {
        // Writes every cached entry whose key is dirty and clears the graph of every dirty key,
        // all in one transaction.
        try (IndexConnection idxConn = mIndex.openConnection()) {
            IndexUtils.doInTx(idxConn, conn -> {
                writeIndexInfo(conn,
                               mInfoCache.values().stream().filter(f -> mDirty.contains(f.getKey())).collect(Collectors.toList()),
                               mDirty);
                return null;
            });
        } catch (IndexException e) {
            throw new DrasatorException(e);
        } finally {
            // mDirty is cleared even when the write fails, so a failed save's changes are not
            // retried by the next _save.
            mDirty.clear();
        }
    }

    @Override
    public String backup(Backup.BackupSink theBackupSink, Options theOptions, Liveness theAlive) throws DrasatorException {
        try {
            // Delegates to IndexIO with the live index and returns the string form of whatever the
            // backup call yields.
            return mIndexIO.backup(mIndex, theBackupSink, theOptions, theAlive).toString();
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    protected String _restore(IndexBackup theBackup) throws DrasatorException {

        // Restoring system information is a bit tricky. We need to first restore it to a temporary location, then add all
        // of the statements back into the new system.

        final Path aTempDir = Files2.createTempDir();
        // Kept outside the try so the finally block can close and drop the temporary index
        // whatever happened.
        Index aTempIndex = null;
        IndexConnection aTempConn = null;

        try (ProcessMonitor m = mProcessManager.createMonitor(ProcessType.Restore, null, "system", null);
             IndexConnection idxConn = mIndex.openConnection()) {
            Stopwatch aStopwatch = Stopwatch.createStarted();
            ByteArrayOutputStream aOut = new ByteArrayOutputStream();
            // Everything printed goes both to the log and to aOut, whose contents become the
            // returned message.
            PrintStream aPrintOut = new PrintStream(MultiOutputStream.create(IoBuilder.forLogger(RdfSystemInfo.class).buildPrintStream(), aOut));
            // Clears the cache and the dirty set before the index is replaced, so a later _save
            // cannot write old entries over the restored data.
            mInfoCache.clear();
            mDirty.clear();


            // restore it to the temp location
            aTempIndex = mIndexIO.restore(theBackup, aTempDir.toFile(), aTempDir.getFileName().toString(), null, m);

            // The temporary index is read in its own transaction, nested inside the main index's
            // write transaction.
            aTempConn = aTempIndex.openConnection();

            idxConn.begin(m);

            // The main index is cleared and refilled in one transaction, so its old contents are
            // replaced only when that transaction commits.
            try (IndexWriter iw = idxConn.getWriter()) {
                // blow away the old system information
                iw.clear();

                aTempConn.begin(m);
                try (IndexReader aTempReader = aTempConn.getReader();
                     CloseableIterator<Statement> aStatements = Indexes.statements(aTempReader)) {
                    // All backup statements are copied into a list in memory before being added to
                    // the main index.
                    Indexes.add(iw, new MemoryStatementSource(Lists.newArrayList(aStatements)));
                } finally {
                    aTempConn.commit();
                }

                // update the last log id
                iw.set(IndexOptions.LAST_COMMITTED_TX, aTempIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX));
            }

            // A failed commit is rolled back and thrown, so no success message is built for it.
            try {
                // A failed commit is rolled back and thrown, so no success message is built for
                // it.
                idxConn.commit();
            } catch (IndexException ie) {
                rollbackOnError(idxConn, ie);
            }

            aStopwatch.stop();

            aPrintOut.format("Successfully restored system database from %s in %s.",
                             theBackup,
                             DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));

            // The buffer holds only the success line written just above, decoded as UTF-8.
            return aOut.toString(Charsets.UTF_8);
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            // The name is captured before the index is closed because the drop below needs it
            // after closing.
            String aName = aTempIndex == null ? null : aTempIndex.getName();
            IndexUtils.closeQuietly(aTempConn);
            IndexUtils.closeQuietly(aTempIndex);

            // Need to make sure the database has actually been deleted before we remove the main index files.
            if (aName != null) {
                mIndexIO.drop(aName);
            }

            try {
                // A failure to delete the temporary directory is only logged and does not fail the
                // restore.
                Files2.deleteRecursively(aTempDir);
            }
            catch (IOException theE) {
                LOGGER.warn("Failed to delete temporary directory: {}", aTempDir, theE);
            }
        }
    }

    @Override
    public StoredQueriesImpl getStoredQueries() {
        // Returns the shared instance; its methods commit to the index themselves.
        return mStoredQueries;
    }

    @Override
    public StoredFunctions getStoredFunctions() {
        // Returns the shared instance filled by _read.
        return mStoredFunctions;
    }

    /**
     * Copies the cache and begins an index transaction under the read lock, then returns a wrapper
     * that closes the connection on commit or abort. On commit the delta transaction holds the
     * write lock and applies results through the two callbacks: putAll adds or replaces entries,
     * and the map's forEach with mInfoCache::remove calls remove(key, value), so a name is dropped
     * only if the cache still maps it to that same info.
     */
    @Override
    public SystemInfoTransaction beginTransaction() throws DrasatorException {

        final Map<String, IndexInfo> snapshot = new HashMap<>();

        try {
            final IndexConnection aConn = mIndex.openConnection();

            // Taking the read lock around both the copy and begin keeps writers that hold the
            // write lock from changing the cache in between.
            mLock.readLock().lock();
            try {
                snapshot.putAll(mInfoCache); // copy of the current cache
                aConn.begin();
            } catch (DrasatorException e) {
                aConn.close();
                throw e;
            } finally {
                mLock.readLock().unlock();
            }

            return new ConnectionClosingSystemInfoTransaction(
                    new DeltaSystemInfoTransaction(
                            snapshot,
                            aConn,
                            mLock.writeLock(),
                            mInfoCache::putAll,
                            theStringIndexInfoMap -> theStringIndexInfoMap.forEach(mInfoCache::remove)),
                    aConn);

        } catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }


    /**
     * Always ends by throwing ie, so callers never reach the commit that follows the call; a
     * rollback failure is attached to ie as a suppressed exception.
     */
    private void rollbackOnError(IndexConnection theConn, IndexException ie) throws IndexException {
        try {
            theConn.rollback();
        } catch (IndexException rie) {
            ie.addSuppressed(rie);
        }
        throw ie;
    }

    /**
     * Stored Queries
     *
     */
    private class StoredQueriesImpl implements StoredQueries {
        /**
         * Keyed by query name and guarded by this object's monitor, since every public method here
         * is synchronized.
         */
        private final Map<String, StoredQuery> mStoredQueries = Maps.newHashMap();

        /**
         * Replaces the map with the queries found in the given graph: each subject typed
         * StoredQuery within the StoredQuery context is read from the whole graph, and a later
         * query with the same name replaces an earlier one.
         */
        private void load(Set<Statement> aCatalog) {
            mStoredQueries.clear();
            aCatalog.stream().filter(Statements.matches(null, RDF.TYPE, SystemVocab.StoredQuery, SystemVocab.StoredQuery))
                    .map(stmt -> readStoredQuery(stmt.subject(), aCatalog))
                    .forEach(q -> mStoredQueries.put(q.getName(), q));
        }

        /**
         * The index context is removed and committed first; only then are the cached queries
         * closed and dropped, so a failed commit leaves the map intact.
         */
        @Override
        public synchronized void clear() {
            try (IndexConnection idxConn = mIndex.openConnection();
                 ProcessMonitor m = mProcessManager.create(ProcessType.StoredQuery).db("system").build()) {
                idxConn.begin(m);
                try {
                    // The whole StoredQuery context is removed through the connection, taking
                    // every stored query with it.
                    Indexes.removeContext(idxConn, SystemVocab.StoredQuery);
                } catch (IndexException e) {
                    rollbackOnError(idxConn, e);
                }
                idxConn.commit();

                mStoredQueries.forEach((name, query) -> query.close());
                mStoredQueries.clear();

            } catch (Exception e) {
                Throwables.propagateIfPossible(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        }

        /**
         * A missing name throws rather than returning null.
         */
        @Override
        public synchronized StoredQuery get(String name) throws DrasatorException {
            StoredQuery query = mStoredQueries.get(name);
            if (query == null) {
                throw new QueryNotFoundException("Stored query not found: " + name);
            }
            return query;
        }

        /**
         * Writes first and adds to the map only after commit, so a failed write leaves no cache
         * entry.
         */
        @Override
        public synchronized void add(StoredQuery query) throws DrasatorException {
            if (mStoredQueries.containsKey(query.getName())) {
                throw QueryExistsException.create(query.getName());
            }
            try (IndexConnection idxConn = mIndex.openConnection();
                 ProcessMonitor m = mProcessManager.create(ProcessType.StoredQuery).db("system").build()) {
                idxConn.begin(m);
                try (IndexWriter aWriter = idxConn.getWriter()) {
                    Indexes.add(aWriter, writeStoredQuery(query));
                } catch (IndexException ie) {
                    rollbackOnError(idxConn, ie);
                }
                idxConn.commit();

                mStoredQueries.put(query.getName(), query);

            } catch (Exception e) {
                Throwables.throwIfInstanceOf(e, DrasatorException.class);
                Throwables.throwIfUnchecked(e);
                throw new DrasatorException(e);
            }
        }

        /**
         * Works as an upsert: when a query of that name exists, its statements are removed in the
         * same transaction that adds the new ones, and the old query is closed only after commit.
         */
        @Override
        public synchronized void update(final StoredQuery query) throws DrasatorException {
            StoredQuery previous = mStoredQueries.get(query.getName());
            try (IndexConnection conn = mIndex.openConnection();
                 ProcessMonitor m = mProcessManager.create(ProcessType.StoredQuery).db("system").build()) {
                conn.begin(m);
                try (IndexWriter writer = conn.getWriter()) {
                    if (previous != null) {
                        Indexes.remove(writer, writeStoredQuery(previous));
                    }
                    Indexes.add(writer, writeStoredQuery(query));
                } catch (IndexException ie) {
                    rollbackOnError(conn, ie);
                }
                conn.commit();

                if (previous != null) {
                    previous.close();
                }
                mStoredQueries.put(query.getName(), query);

            } catch (Exception e) {
                Throwables.throwIfInstanceOf(e, DrasatorException.class);
                Throwables.throwIfUnchecked(e);
                throw new DrasatorException(e);
            }
        }

        /**
         * Removal relies on writeStoredQuery producing the same statements that were stored for
         * this query when it was added.
         */
        @Override
        public synchronized void remove(String name) throws DrasatorException {
            StoredQuery removedQuery = mStoredQueries.get(name);
            if (removedQuery == null) {
                throw new QueryNotFoundException("Stored query not found: " + name);
            }
            try (IndexConnection idxConn = mIndex.openConnection();
                 ProcessMonitor m = mProcessManager.create(ProcessType.StoredQuery).db("system").build()) {
                idxConn.begin(m);
                try (IndexWriter aWriter = idxConn.getWriter()) {
                    Indexes.remove(aWriter, writeStoredQuery(removedQuery));
                } catch (IndexException ie) {
                    rollbackOnError(idxConn, ie);
                }
                idxConn.commit();

                mStoredQueries.remove(name);

                removedQuery.close();

            } catch (Exception e) {
                Throwables.throwIfInstanceOf(e, DrasatorException.class);
                Throwables.throwIfUnchecked(e);
                throw new DrasatorException(e);
            }
        }

        /**
         * The new name is checked first, so renaming a query to its own name throws
         * QueryExistsException. For "a" to "b", a's statements are removed and those of
         * withName("b") added in one transaction, and the map changes only after commit.
         */
        @Override
        public synchronized void rename(String oldName, String newName) throws DrasatorException {
            if (mStoredQueries.containsKey(newName)) {
                throw QueryExistsException.create(newName);
            }
            StoredQuery removedQuery = mStoredQueries.get(oldName);
            if (removedQuery == null) {
                throw new QueryNotFoundException("Stored query not found: " + oldName);
            }
            StoredQuery renamedQuery = removedQuery.withName(newName);
            try (IndexConnection idxConn = mIndex.openConnection();
                 ProcessMonitor m = mProcessManager.create(ProcessType.StoredQuery).db("system").build()) {
                idxConn.begin(m);
                try (IndexWriter writer = idxConn.getWriter()) {
                    Indexes.remove(writer, writeStoredQuery(removedQuery));
                    Indexes.add(writer, writeStoredQuery(renamedQuery));
                } catch (IndexException ie) {
                    rollbackOnError(idxConn, ie);
                }
                idxConn.commit();

                mStoredQueries.remove(oldName);

                removedQuery.close();

                mStoredQueries.put(renamedQuery.getName(), renamedQuery);

            } catch (Exception e) {
                Throwables.throwIfInstanceOf(e, DrasatorException.class);
                Throwables.throwIfUnchecked(e);
                throw new DrasatorException(e);
            }
        }

        @Override
        @Nonnull
        public synchronized Iterator<StoredQuery> iterator() {
            // Returns an iterator over a copy, so later changes to the map do not affect a caller
            // that is iterating.
            return ImmutableList.copyOf(mStoredQueries.values()).iterator();
        }

        /**
         * The pattern must match the whole database name, so "prod.*" selects "prod1" but not
         * "myprod". With no pattern every query is listed, and an invalid pattern throws
         * PatternSyntaxException.
         */
        @Override
        public synchronized Iterable<StoredQuery> list(Optional<String> db) {
            Stream<StoredQuery> queries = mStoredQueries.values().stream();
            if (db.isPresent()) {
                final Pattern regex = Pattern.compile(db.get());
                queries = queries.filter(q -> regex.matcher(q.getDatabase()).matches());
            }
            return queries.collect(Collectors.toList());
        }

        /**
         * Reads the query with the given subject from the given statements.
         */
        public ImmutableStoredQuery readStoredQuery(Resource subj, Iterable<Statement> theGraph) {
            return StoredQueryIO.fromRDF(subj, theGraph);
        }

        /**
         * All statements of a query are placed in the StoredQuery context, the same graph that
         * clear removes and _read loads.
         */
        public StatementSource writeStoredQuery(StoredQuery theValue) {
            return new MemoryStatementSource(StoredQueryIO.toRDF(theValue), SystemVocab.StoredQuery);
        }
    }

    /**
     * A collection of stored functions.
     */
    private class StoredFunctionsImpl implements StoredFunctions {
        /**
         * A concurrent map rather than synchronized methods: add reserves a name with putIfAbsent
         * before writing, and failures undo the map change afterwards.
         */
        private final ConcurrentMap<String, StoredFunction> mFunctions = Maps.newConcurrentMap();

        private void load(Set<Statement> aCatalog) {
            // Each subject typed StoredFunction within the StoredFunction context is cast to IRI
            // and read from the whole graph; a later function with the same name replaces an
            // earlier one.
            aCatalog.stream().filter(Statements.matches(null, RDF.TYPE, SystemVocab.StoredFunction, SystemVocab.StoredFunction))
                    .map(stmt -> readStoredFunction((IRI)stmt.subject(), aCatalog))
                    .forEach(f -> mFunctions.put(f.getName(), f));
        }

        /**
         * The map is cleared only after the context removal commits; a failed removal is rolled
         * back, with any rollback failure attached to the original exception, which is rethrown.
         */
        @Override
        public void clear() {
            try (IndexConnection idxConn = mIndex.openConnection();
                 ProcessMonitor m = mProcessManager.create(ProcessType.StoredFunction).db("system").build()) {
                idxConn.begin(m);
                try {
                    // Removing the whole StoredFunction context deletes every stored function at
                    // once.
                    Indexes.removeContext(idxConn, SystemVocab.StoredFunction);
                } catch (Exception e) {
                    try {
                        idxConn.rollback();
                    } catch (IndexException ie) {
                        e.addSuppressed(ie);
                    }
                    throw e;
                }
                idxConn.commit();

                mFunctions.clear();

            } catch (Exception e) {
                Throwables.throwIfInstanceOf(e, DrasatorException.class);
                Throwables.throwIfUnchecked(e);
                throw new DrasatorException(e);
            }
        }

        /**
         * A missing name throws FunctionNotFoundException rather than returning null.
         */
        @Override
        public StoredFunction get(String name) throws DrasatorException {
            StoredFunction aFunction = mFunctions.get(name);
            if (aFunction == null) {
                throw new FunctionNotFoundException("Stored function not found: " + name);
            }
            return aFunction;
        }

        @Override
        public void load(String functions) throws DrasatorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(StoredFunction func) throws DrasatorException {
            // putIfAbsent reserves the name atomically, so two concurrent adds of one name cannot
            // both pass this check.
            StoredFunction existingFunc = mFunctions.putIfAbsent(func.getName(), func);
            if (existingFunc != null) {
                throw new FunctionExistsException("Stored function already exists: " + func.getName());
            }
            try (IndexConnection idxConn = mIndex.openConnection();
                 ProcessMonitor m = mProcessManager.create(ProcessType.StoredFunction).db("system").build()) {
                idxConn.begin(m);
                try (IndexWriter aWriter = idxConn.getWriter()) {
                    Indexes.add(aWriter, writeStoredFunction(func));
                } catch (IndexException ie) {
                    rollbackOnError(idxConn, ie);
                    throw ie;
                }
                idxConn.commit();

            } catch (Exception e) {
                // remove(key, value) undoes only this call's reservation, leaving the map alone if
                // another thread has since mapped the name to a different function.
                mFunctions.remove(func.getName(), func);
                Throwables.throwIfInstanceOf(e, DrasatorException.class);
                Throwables.throwIfUnchecked(e);
                throw new DrasatorException(e);
            }
        }

        @Override
        public void remove(String name) throws DrasatorException {
            // Removed from the map first so concurrent readers stop seeing the function; the catch
            // puts it back with putIfAbsent unless the name has been taken again meanwhile.
            StoredFunction removedQuery = mFunctions.remove(name);
            if (removedQuery == null) {
                throw new FunctionNotFoundException("Stored query not found: " + name);
            }
            try (IndexConnection idxConn = mIndex.openConnection();
                 ProcessMonitor m = mProcessManager.create(ProcessType.StoredFunction).db("system").build()) {
                idxConn.begin(m);
                try (IndexWriter aWriter = idxConn.getWriter()) {
                    Indexes.remove(aWriter, writeStoredFunction(removedQuery));
                } catch (IndexException ie) {
                    rollbackOnError(idxConn, ie);
                }
                idxConn.commit();

            } catch (Exception e) {
                mFunctions.putIfAbsent(name, removedQuery);
                Throwables.throwIfInstanceOf(e, DrasatorException.class);
                Throwables.throwIfUnchecked(e);
                throw new DrasatorException(e);
            }
        }

        @Override
        @Nonnull
        public Iterator<StoredFunction> iterator() {
            // Iterates the concurrent map's live view, which does not throw when the map changes
            // during iteration.
            return mFunctions.values().iterator();
        }

        /**
         * Takes the first functionExpr literal of the subject as the definition; with none, null
         * is passed to ImmutableStoredFunction.create.
         */
        public ImmutableStoredFunction readStoredFunction(IRI subj, Set<Statement> theGraph) {
            return ImmutableStoredFunction.create(
                    theGraph.stream().filter(StatementPattern.s(subj))
                            .filter(aStmt -> aStmt.predicate().equals(SystemVocab.functionExpr))
                            .map(aStmt -> Value.lex(aStmt.object()))
                            .findFirst()
                            .orElse(null));
        }

        /**
         * Removal relies on this producing the same statements as when the function was added,
         * which holds while the name and definition are unchanged.
         */
        public StatementSource writeStoredFunction(StoredFunction theValue) {
            // The subject IRI is the prefix plus the name, so function "f" becomes
            // tag:drasator:api:f.
            final Resource aSubj = Values.iri("tag:drasator:api:" + theValue.getName());
            // The type statement is what load filters on, and the definition is stored as the
            // functionExpr literal.
            final Set<Statement> aGraph = new ResourceBuilder(aSubj)
                    .addType(SystemVocab.StoredFunction)
                    .addProperty(SystemVocab.functionExpr, theValue.getDefinition())
                    .graph();

            return new MemoryStatementSource(aGraph, SystemVocab.StoredFunction);
        }
    }

    /**
     * All system IRIs sit under one namespace, which setSystemInfoKey and getSystemInfoKey also
     * use to build IRIs from plain keys.
     */
    static class SystemVocab {
        public static final String NS = "http://system.drasator.com/";

        public static final IRI Drasator = Values.iri(SystemVocab.NS + "Drasator");
        public static final IRI Index = Values.iri(SystemVocab.NS + "Index");
        /**
         * Names the single context that held every database entry before the version 3 layout;
         * Version8To9 reads it and then removes its statements.
         */
        public static final IRI CATALOG = Values.iri(SystemVocab.NS + "catalog");
        public static final IRI SYSTEM_INFO = Values.iri(SystemVocab.NS + "SystemInfo");
        /**
         * Paired with the SYSTEM_INFO subject, this holds the single integer version marker in the
         * default context.
         */
        public static final IRI VERSION_PROP_URI = Values.iri(SystemVocab.NS + "version");

        public static final IRI evaluation = Values.iri(SystemVocab.NS + "evaluation");
        public static final IRI evaluationCount = Values.iri(SystemVocab.NS + "evaluationCount");
        public static final IRI licenseId = Values.iri(SystemVocab.NS + "licenseId");

        public static final IRI lastVersionRun = Values.iri(SystemVocab.NS + "lastVersionRun");
        public static final IRI readOnly = Values.iri(SystemVocab.NS + "readOnly");

        // stored query
        public static final IRI StoredQuery = StoredQueryIO.Vocabulary.StoredQuery;

        // stored functions
        public static final IRI StoredFunction = Values.iri(SystemVocab.NS + "StoredFunction");
        /**
         * Property that holds a stored function's definition text.
         */
        public static final IRI functionExpr = Values.iri(SystemVocab.NS + "functionExpr");
    }

    /**
     * Forwards every call to the wrapped transaction; commit and abort also close the connection
     * that beginTransaction opened, through AutoCloser.close. isOpen reports the connection's
     * state, not the transaction's.
     */
    private static final class ConnectionClosingSystemInfoTransaction implements SystemInfoTransaction {

        private final SystemInfoTransaction mTxn;
        private final IndexConnection mConnection;

        public ConnectionClosingSystemInfoTransaction(SystemInfoTransaction theTxn, IndexConnection theConnection) {
            mTxn = theTxn;
            mConnection = theConnection;
        }

        @Override
        public IndexInfo getInfo(String theDb) throws DrasatorException {
            return mTxn.getInfo(theDb);
        }

        @Override
        public void add(IndexInfo theInfo) throws DrasatorException {
            mTxn.add(theInfo);
        }

        @Override
        public void add(IndexInfo theInfo, boolean allowOverwrite) throws DrasatorException {
            mTxn.add(theInfo, allowOverwrite);
        }

        @Override
        public boolean delete(String theInfoName) throws DrasatorException {
            return mTxn.delete(theInfoName);
        }

        @Override
        public <V> void set(String theName, MetaProperty<V> theProperty, V theValue) throws DrasatorException {
            mTxn.set(theName, theProperty, theValue);
        }

        @Override
        public void flush() throws DrasatorException, WriteConflictException {
            mTxn.flush();
        }

        @Override
        public void commit() throws DrasatorException {
            AutoCloser.close(mTxn::commit, mConnection);
        }

        @Override
        public void abort() throws DrasatorException {
            AutoCloser.close(mTxn::abort, mConnection);
        }

        @Override
        public Txn getTransaction() {
            return mTxn.getTransaction();
        }

        @Override
        public boolean isOpen() {
            return mConnection.isOpen();
        }
    }

    /**
     * Each implementation handles one stored layout: read lists database names in that layout, and
     * apply converts the index to the current layout inside the caller's transaction.
     */
    private interface SystemIndexUpgrade {
        Collection<String> read(IndexReader reader) throws IndexException;

        void apply(IndexConnection conn, BiFunction<Integer, Metadata, Metadata> upgradeFunction) throws IndexException;
    }

    /**
     * Tries each stored version marker and uses the reader of the first one with an UPGRADES
     * entry: version 2 reads labels from the old catalog context, version 3 reads name literals
     * from the named contexts. With no marker or no known version it logs and returns an empty
     * list.
     */
    Collection<String> readDatabaseNames(IndexReader reader) {
        try {
            Set<Statement> versions = getModelVersion(reader);
            for (Statement s : versions) {
                int version = Literal.intValue((Literal) s.object());

                SystemIndexUpgrade upgrade = UPGRADES.get(version);

                if (upgrade != null) {
                    return upgrade.read(reader);
                }
            }

            LOGGER.info("System index metadata version not found or upgrade unavailable, unable to read database names");
            return Collections.emptyList();
        } catch (IndexException ie) {
            throw new DrasatorException("Failure to read the list of database names from a system index", ie);
        }
    }

    /**
     * Upgrade from the pre-9 system index format.
     *
     * <ul>
     * <li>The entries of the old catalog become individual entries in the new system index</li>
     * </ul>
     */
    private static final class Version8To9 implements SystemIndexUpgrade {

        /**
         * The stored version number of the pre-9 layout and its key in UPGRADES; it is also passed
         * to the metadata upgrade function.
         */
        static final int PRE_9_VERSION = 2;

        /**
         * Read all of the catalog entries from the old catalog, upgrade their metadata with the given function
         * (passing {@link #PRE_9_VERSION}) and write them out as individual entries.
         */
        @Override
        public void apply(IndexConnection conn, BiFunction<Integer, Metadata, Metadata> upgradeFunction) throws IndexException {
            // first read everything from the catalog
            Set<Statement> catalog = CloseableIterator.toSet(Indexes.statements(conn.getReader(), null, null, null, SystemVocab.CATALOG));

            // Each subject typed Index in the old catalog becomes one IndexInfo, built with the
            // one-argument create from metadata that the upgrade function has converted.
            Set<IndexInfo> databases = catalog.stream().filter(Statements.matches(null, RDF.TYPE, SystemVocab.Index))
                    .map(Statement::subject)
                    .map(resource -> IndexInfo.create(upgradeFunction.apply(Version8To9.PRE_9_VERSION, MetadataIO.readGraph(catalog, resource))))
                    .collect(Collectors.toSet());

            // write out the upgraded db configurations
            writeIndexInfo(conn, databases, Collections.emptySet());

            // clean out old data from the system index
            // everything left here will be the results of non-db settings
            try (IndexWriter writer = conn.getWriter()) {
                // Only the statements read from the old catalog are removed; other data in the
                // system index stays.
                Indexes.remove(writer, catalog);
            }
        }

        @Override
        public Collection<String> read(IndexReader reader) throws IndexException {
            // read all the name literals off the catalog
            return CloseableIterator.toList(
                    CloseableIterator.map(Indexes.statements(reader, null, RDFS.LABEL, null, SystemVocab.CATALOG),
                                          s -> Value.lex(s.object())));
        }
    }

    private static final class Version9 implements SystemIndexUpgrade {
        /**
         * The stored version number this layout uses and its key in UPGRADES; readDatabaseNames
         * uses it to select the reader below.
         */
        static final int VERSION = 3;

        @Override
        public void apply(IndexConnection conn, BiFunction<Integer, Metadata, Metadata> upgradeFunction) throws IndexException {
            throw new DrasatorException("Migration from Drasator 9 has not been implemented");
        }

        @Override
        public Collection<String> read(IndexReader reader) throws IndexException {
            // Reads the name property of each entry from the named contexts, the layout that
            // writeIndexInfo produces.
            return CloseableIterator.toList(CloseableIterator.map(
                    Indexes.statements(reader, null, Values.iri(SystemVocab.NS, DatabaseOptions.NAME.getName()), null, Contexts.NAMED),
                    s -> Value.lex(s.object())));
        }
    }
}
