/*
 * Exposes one RDF index connection as a database connection that serves queries, writes, exports
 * and data-model generation. Queries go to a DefaultQueryFactory built over this connection.
 * Writes are accepted only inside a transaction started by begin or join. That transaction is an
 * inner IndexResourceTransaction that turns each add, remove or clear into a Change and applies it
 * through one writer, opened on the first change. Commit stores the index commit result in a
 * holder shared through the connection options. Closing the transaction clears mResTx and the
 * cancel check, so a new transaction can begin. Export picks a statement source class from the
 * requested contexts.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.impl.DelegatingIndexWriter;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.CardinalityEstimations;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.model.DataModelOwlParser;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.collect.ForwardingObject;
import shadow.com.google.common.google.common.collect.ImmutableSet;

import static shadow.com.google.common.google.common.base.Preconditions.checkArgument;
import static shadow.com.google.common.google.common.base.Preconditions.checkNotNull;
import static shadow.com.google.common.google.common.base.Preconditions.checkState;

final class ConnectableIndexRWConnectionImpl implements ConnectableIndexRWConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableIndexRWConnectionImpl.class);

    public static final String EXTRACT_SCHEMA_QUERY = """
        PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>
        PREFIX owl: <http://www.w3.org/2002/07/owl#>
        PREFIX schema: <https://schema.org/>

        CONSTRUCT {
            ?subject a ?classType .
            ?subject rdfs:subClassOf ?parent .
            ?subject a ?propertyType .
            ?subject rdfs:domain ?domain .
            ?subject rdfs:range ?range .
            ?subject rdfs:label ?label .
            ?subject rdfs:comment ?description .
        }
        WHERE {
          #pragma reasoning off
          {
            VALUES ?classType { rdfs:Class owl:Class }
            ?subject a ?classType
            OPTIONAL {
              ?subject rdfs:subClassOf ?parent
              FILTER (!isBlank(?parent))
            }
          }
          UNION {
            VALUES ?propertyType { owl:ObjectProperty owl:DatatypeProperty rdf:Property }
            ?subject a ?propertyType
            OPTIONAL {
              ?subject rdfs:domain|schema:domainIncludes ?domain
              FILTER (!isBlank(?domain))
            }
            OPTIONAL {
              ?subject rdfs:range|schema:rangeIncludes ?range
              FILTER (!isBlank(?range))
            }
          }
          OPTIONAL {
              ?subject rdfs:label ?label
          }
          OPTIONAL {
              ?subject rdfs:comment ?description
          }
          FILTER (!isBlank(?subject))
        }
        """;

    /**
     * Wrapped index connection that every read, write and transaction call goes through; close()
     * closes it, and as() hands it out for IndexConnection requests.
     */
    private final IndexConnection mIndexConn;

    /**
     * Set once by close() and never cleared; most public methods check it before doing anything.
     */
    private boolean mClosed = false;

    private final Namespaces mNamespaces;

    /**
     * Current resource transaction; non-null means a transaction is active. Only begin and join
     * set it, and only IndexResourceTransaction.close clears it.
     */
    private IndexResourceTransaction mResTx;

    private final Options mOptions;

    private final QueryFactory mQueryFactory;

    /**
     * Holder taken from the options under COMMIT_RESULT; IndexResourceTransaction.commit writes
     * the index commit result into it and commit() reads it back.
     */
    private final AtomicReference<CommitResult> mCommitResult;

    /**
     * Cancel check of the joined transaction. It is DUMMY outside a transaction, is set only in
     * join together with mResTx, and is reset to DUMMY when the transaction closes.
     */
    private CancelCheck mTxCancellation = CancelCheck.DUMMY;

    /**
     * Create a new connection
     *
     */
    ConnectableIndexRWConnectionImpl(Namespaces theNamespaces, IndexConnection theConn, Options theOptions, MemoryContext theMemoryContext, CancellationManager theCancellationManager) {
        mNamespaces = theNamespaces;
        mIndexConn = theConn;
        mOptions = theOptions;
        // The monitor is supplied lazily through a lambda, so each default monitor is built on
        // demand from the cancellation manager and the index name.
        mQueryFactory = new DefaultQueryFactory(this, theMemoryContext, () -> DefaultQueryFactory.getDefaultMonitor(theCancellationManager, theConn.getIndex().getName()));
        // Because this holder comes from the options rather than being created here, anyone
        // holding the same options sees the latest commit result.
        mCommitResult = mOptions.get(ConnectionContext.COMMIT_RESULT);
    }

    @Override
    public boolean canExport(Resource theNamedGraph, CancelCheck theCheck) throws DrasatorException {
        // Default graph and wildcard contexts are always reported as exportable without opening a
        // reader.
        if (Contexts.isDefaultGraphOrWildcard(theNamedGraph)) {
            return true;
        }

        try (IndexReader aReader = mIndexConn.getReader()) {
            long aContextID = aReader.getMappings().getID(theNamedGraph);

            // A mapping ID of -3L gives false straight away. Otherwise the graph counts only if
            // the context index contains an entry built from ContextCounts.create(0L, id). The
            // reader is closed by try-with-resources, and IndexException is wrapped in
            // DrasatorException.
            return aContextID != -3L && aReader.getContextIndex().contains(ContextCounts.create(0L, aContextID), theCheck);
        }
        catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs, CancelCheck theCheck) {
        // The inner export returns null when none of the explicitly listed graphs exist, which
        // becomes an empty Optional here.
        return Optional.ofNullable(export(theNamedGraphs, mIndexConn, getNamespaces(), theCheck));
    }

    /**
     * Chooses the source from the requested contexts. LOCAL or ALL gives all statements. NAMED
     * together with DEFAULT also gives all statements, and NAMED alone gives all named graphs. Any
     * other list is resolved to IDs. For example, {DEFAULT, g1} where g1 holds data becomes [-1,
     * id(g1)] and a NamedStatementSource, while a list whose graphs are all absent gives null.
     */
    private StatementSource export(final Collection<? extends Resource> theContexts, final IndexConnection theConnection, final Namespaces theNamespaces, final CancelCheck theCheck) {
             if (theContexts.contains(Contexts.LOCAL) || theContexts.contains(Contexts.ALL)) {
                return new AllStatementSource(theConnection, theNamespaces, theCheck);
            }
            else if (theContexts.contains(Contexts.NAMED)) {
                // allow export of default + named graphs
                if (theContexts.contains(Contexts.DEFAULT)) {
                    return new AllStatementSource(theConnection, theNamespaces, theCheck);
                }
                else {
                    return new AllNamedStatementSource(theConnection, theNamespaces, theCheck);
                }
            }
            else {
                // This reader is used only to resolve graph IDs and is closed in finally; the
                // returned source opens its own readers when iterated or counted.
                IndexReader aReader = theConnection.getReader();
                long[] aSortedGraphs;
                try {
                    aSortedGraphs = getSortedGraphs(theContexts, aReader, theCheck);
                }
                finally {
                    IndexUtils.closeQuietly(aReader);
                }

                if (aSortedGraphs.length > 0) {
                    return new NamedStatementSource(theConnection, QuadContexts.of(aSortedGraphs), theNamespaces, theCheck);
                }
                else {
                    return null;
                }
            }
    }

    /**
     * Turns resources into sorted index IDs. The default graph is always kept as -1L. Any other
     * graph is kept only if its mapped ID is not -3L and the index holds at least one quad in that
     * graph. Repeated resources are not merged, so the same ID can appear twice.
     */
    private static long[] getSortedGraphs(final Collection<? extends Resource> theContexts,  IndexReader theReader, CancelCheck theCheck) {
        int aContextCount = 0;
        long[] aContexts = new long[theContexts.size()];

        for(Resource aContext : theContexts) {
            if (Values.isDefaultGraph(aContext)) {
                aContexts[aContextCount++] = -1L;
            }
            else {
                long aGraphID = theReader.getMappings().getID(aContext);
                if (aGraphID != -3L && Indexes.contains(theCheck, theReader, Expressions.variable(1), Expressions.variable(2), Expressions.variable(3), QuadContexts.of(aGraphID))) {
                    aContexts[aContextCount++] = aGraphID;
                }
            }
        }

        // Trims the unused tail so leftover zero slots are not treated as IDs. For example, three
        // requested graphs with one absent leave a length-2 array.
        if (aContextCount != theContexts.size()) {
            aContexts = Arrays.copyOf(aContexts, aContextCount);
        }

        // IDs are returned in ascending order.
        Arrays.sort(aContexts);
        return aContexts;
    }

    @Override
    public <T> Query<T> createQuery(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
        // The query methods all delegate to the factory, which was built with this connection and
        // therefore queries through it.
        return mQueryFactory.createQuery(theID, theQuery, theBaseURI);
    }

    @Override
    public ReadQuery<SelectQueryResult> select(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
        return mQueryFactory.select(theID, theQuery, theBaseURI);
    }

    @Override
    public ReadQuery<SelectQueryResult> plan(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
        return mQueryFactory.plan(theID, theQuery, theBaseURI);
    }

    @Override
    public ReadQuery<GraphQueryResult> graph(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
        return mQueryFactory.graph(theID, theQuery, theBaseURI);
    }

    @Override
    public ReadQuery<PathQueryResult> paths(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
        return mQueryFactory.paths(theID, theQuery, theBaseURI);
    }

    @Override
    public ReadQuery<BooleanQueryResult> ask(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
        return mQueryFactory.ask(theID, theQuery, theBaseURI);
    }

    @Override
    public UpdateQuery update(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
        return mQueryFactory.update(theID, theQuery, theBaseURI);
    }

    @Override
    public Namespaces getNamespaces() {
        return mNamespaces;
    }

    @Override
    public boolean isTransactionActive() {
        // Active means only that mResTx is set; a transaction already marked done still counts
        // until it is closed.
        return mResTx != null;
    }

    @Override
    public boolean isTransactionWriteable() {
        // Every active transaction is reported writable; the writeable flag given to begin is not
        // consulted.
        return isTransactionActive();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<T> as(final Class<T> theType, final Options theOptions) {
        // Validates the type, then answers by type. When the requested type is IndexConnection or
        // a subtype of it, the wrapped index connection is returned through an unchecked cast.
        // Otherwise this connection is returned if it is an instance of the type, and empty
        // otherwise. theOptions is ignored.
        checkNotNull(theType);
        checkState(!mClosed, "Cannot use a closed connection");

        if (IndexConnection.class.isAssignableFrom(theType)) {
            return Optional.of((T) mIndexConn);
        }
        else if (theType.isInstance(this)) {
            return Optional.of(theType.cast(this));
        }

        return Optional.empty();
    }

    @Override
    public boolean isOpen() {
        return !mClosed;
    }

    @Override
    public void close() {
        // Repeated calls do nothing. An index close failure is logged rather than thrown, and the
        // connection is still marked closed. An open resource transaction is left as is.
        if (!mClosed) {
            try {
                mIndexConn.close();
            } catch (IndexException e) {
                LOGGER.error("There was an error while closing a connection to the index", e);
            }
            mClosed = true;
        }
    }

    @Override
    public Options getConnectionProperties() {
        checkState(!mClosed, "Cannot use a closed connection");
        return mOptions;
    }

    @Override
    public Set<QueryRewriting> getQueryRewritings() {
        checkState(!mClosed, "Cannot use a closed connection");
        // No query rewritings are offered, and optimize below only validates its argument without
        // adding steps to the pipeline.
        return ImmutableSet.of();
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        checkNotNull(theOptimizationPipeline);
        checkState(!mClosed, "Cannot use a closed connection");
    }

    /**
     * Gate for every write path. It returns the current transaction only while it exists and is
     * not done, and otherwise throws UnknownTransactionException.
     */
    private IndexResourceTransaction transaction() throws UnknownTransactionException {
        checkState(!mClosed, "Connection must be open");

        if (mResTx != null && !mResTx.isDone()) {
            return mResTx;
        }

        throw new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first");
    }

    @Override
    public ProcessMonitor getTransactionMonitor() {
        // Returns null unless the current cancel check is itself a ProcessMonitor.
        return mTxCancellation instanceof ProcessMonitor ? (ProcessMonitor) mTxCancellation : null;
    }

    @Override
    public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException {
        checkState(!mClosed, "Connection must be open");
        checkState(mResTx == null, "Already joined a transaction, cannot join another one");

        if (mIndexConn.isInTransaction()) {
            return;
        }

        try {
            mIndexConn.begin(theTx.getCancelCheck());
        }
        catch (IndexException e) {
            throw new DrasatorException("Failed to begin transaction", e);
        }

        mTxCancellation = theTx.getCancelCheck();

        mResTx = new IndexResourceTransaction(theTx.getId());

        theTx.join(mResTx);
    }

    @Override
    public void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theChange) throws DrasatorException {
        // Throws UnknownTransactionException when no open transaction exists.
        transaction().apply(theChange);
    }

    @Override
    public Set<IndexChange> getTrackedIndexChanges() {
        // No index changes are tracked, so the result is always an empty set.
        return ImmutableSet.of();
    }

    @Override
    public void add(final StatementSource theSource) throws DrasatorException {
        checkState(!mClosed, "Connection must be open");
        transaction().add(theSource);
    }

    @Override
    public void remove(final StatementSource theSource) throws DrasatorException {
        checkState(!mClosed, "Connection must be open");
        transaction().remove(theSource);
    }

    @Override
    public void clearAll() throws DrasatorException {
        checkState(!mClosed, "Connection must be open");
        transaction().clearAll();
    }

    @Override
    public void clearContext(final Resource theResource) throws DrasatorException {
        checkState(!mClosed, "Connection must be open");
        transaction().clearContext(theResource);
    }

    @Override
    public long size() throws DrasatorException {
        checkState(!mClosed, "Connection must be open");
        // Reads the size straight from the index, independent of any open transaction.
        return mIndexConn.getIndex().size();
    }

    @Override
    public void begin(UUID theId, boolean writeable) throws DrasatorException {
        checkState(!mClosed, "Connection must be open");
        checkState(mResTx == null, "Already joined a transaction, cannot join another one");

        if (mIndexConn.isInTransaction()) {
            return;
        }

        try {
            mIndexConn.begin(mTxCancellation);
        }
        catch (IndexException e) {
            throw new DrasatorException("Failed to begin transaction", e);
        }

        mResTx = new IndexResourceTransaction(theId);
    }

    @Override
    public void rollback() throws DrasatorException {
        checkState(!mClosed, "Connection must be open");
        // try-with-resources closes the transaction after rollback, even when rollback throws,
        // which clears mResTx and the cancel check so a new transaction can start.
        try (IndexResourceTransaction aTx = transaction()) {
            aTx.rollback();
        }
        catch (ResourceTransactionException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public CommitResult commit() throws DrasatorException {
        checkState(!mClosed, "Connection must be open");
        // Checked before committing, so a cancelled transaction throws here and nothing is
        // committed.
        mTxCancellation.check();
        try (IndexResourceTransaction aTx = transaction()) {
            aTx.commit();
        }
        catch (ResourceTransactionException e) {
            throw new DrasatorException(e);
        }

        // Returns the value IndexResourceTransaction.commit stored in the shared holder during
        // this call.
        return mCommitResult.get();
    }

    @Override
    public void prepare() throws DrasatorException {
        checkState(!mClosed, "Connection must be open");
        mTxCancellation.check();

        // Unlike commit and rollback, prepare leaves the transaction open so that a commit or
        // rollback can follow.
        try {
            transaction().prepare();
        }
        catch (ResourceTransactionException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public Optional<DataModelBuilder> generateDataModel(DataModelBuilder model, Options options) {
        // Reasoning counts as enabled unless the connection's reasoning schema equals
        // Schemas.NULL.
        boolean isReasoningEnabled = !Objects.equals(mOptions.get(ConnectionContext.REASONING_SCHEMA), Schemas.NULL);

        DataModelFormat format = options.get(DataModelGeneratorOptions.INPUT_FORMAT);

        // A model is generated only for OWL input with reasoning off; every other case returns
        // empty.
        if (format.equals(DataModelFormat.OWL) && !isReasoningEnabled) {
            Collection<IRI> inputGraphs = options.get(DataModelGeneratorOptions.INPUT_GRAPHS);
            int sizeLimit = options.get(DataModelGeneratorOptions.INPUT_SIZE_LIMIT).intValue();
            // The extra row tells overflow apart from an exact fit. With a limit of 1000, up to
            // 1001 statements are fetched; getting 1001 throws, while 1000 or fewer are parsed.
            Set<Statement> schema = graph(EXTRACT_SCHEMA_QUERY, "http://api.drasator.com/")
                  .dataset(Datasets.of(inputGraphs))
                  .limit(sizeLimit + 1) // +1 to detect violations
                  .execute().toGraph();
            if (schema.size() > sizeLimit) {
                throw new DrasatorException(String.format("Input data model size is greater than %,d. " +
                                                         "If you would like to generate the data model set the %s option to a greater value " +
                                                         "but note that this might cause the server to run out of memory.",
                                                         sizeLimit,
                                                         DataModelGeneratorOptions.INPUT_SIZE_LIMIT.getName()));
            }
            return Optional.of(new DataModelOwlParser(schema).generate(model, options));
        }
        else {
            return Optional.empty();
        }
    }

    @Override
    public Class<? extends ConnectableConnection> getContextKey() {
        // Context key under which this connection is registered.
        return ConnectableIndexConnection.class;
    }

    @SuppressWarnings("resource")
    final class IndexResourceTransaction extends BaseResourceTransaction {

        /**
         * Null until the first apply; set back to null after commit or when a change is cancelled.
         */
        private IndexWriter openWriter;

        /**
         * Written to the index as LAST_COMMITTED_TX when changes are committed.
         */
        private final UUID joinedTxUUID;

        IndexResourceTransaction(UUID theTxId) {
            super(META_TRANSACTION);
            joinedTxUUID = theTxId;
        }

        @Override
        protected PrepareResult prepare() throws ResourceTransactionException {
            try {
                // Syncs the open writer before preparing the index connection; the result is
                // success whenever no IndexException is thrown.
                if (openWriter != null) {
                    openWriter.sync();
                }
                mIndexConn.prepare();
                return PrepareResult.success();
            }
            catch (IndexException e) {
                throw new ResourceTransactionException("RDF index prepare failed", e);
            }
        }

        @Override
        protected void commit() throws ResourceTransactionException {
            try {
                // Order matters: the transaction ID is recorded, then the writer is closed and
                // cleared, then the connection commits. If no change was applied, no writer
                // exists, so the index is committed without recording LAST_COMMITTED_TX.
                if (openWriter != null) {
                    openWriter.set(IndexOptions.LAST_COMMITTED_TX, joinedTxUUID);
                    openWriter.close();
                    openWriter = null;
                }
                // The commit result goes into the holder shared with the outer connection, where
                // commit() picks it up.
                mCommitResult.set(mIndexConn.commit());
            }
            catch (IndexException e) {
                throw new ResourceTransactionException("Commit against RDF index failed", e);
            }
        }

        @Override
        protected void rollback() throws ResourceTransactionException {
            // Rolls back the open writer, if any, inside IndexUtils.doAndRollback on the index
            // connection; openWriter is not cleared here.
            IndexUtils.doAndRollback(mIndexConn, () -> {
                if (openWriter != null) {
                    openWriter.rollback();
                }
            });
        }

        @Override
        public void close() {
            // Clears the outer connection's transaction state so that isTransactionActive turns
            // false and begin or join may be called again.
            IndexUtils.doAndRollback(mIndexConn, () -> {
                mResTx = null;

                mTxCancellation = CancelCheck.DUMMY;

                super.close();
            });
        }

        @VisibleForTesting
        public void add(final StatementSource theSource) throws DrasatorException {
            // add and remove wrap the source in a Change of the matching type and apply it like
            // any transaction data.
            apply(Change.of(IndexChange.Add, theSource));
        }

        @VisibleForTesting
        public void remove(final StatementSource theSource) throws DrasatorException {
            apply(Change.of(IndexChange.Remove, theSource));
        }

        @VisibleForTesting
        public void clearAll() throws DrasatorException {
            // A null source suffices because the ClearAll branch in apply never reads the source.
            apply(Change.of(IndexChange.ClearAll, null));
        }

        @VisibleForTesting
        public void clearContext(final Resource theResource) throws DrasatorException {
            // Only the context is read by the ClearContext branch, so an empty in-memory source
            // carrying just that resource is passed.
            apply(Change.of(IndexChange.ClearContext, new MemoryStatementSource(ImmutableSet.of(), theResource)));
        }

        private void apply(Change<IndexChange, StatementSource> theChange) throws DrasatorException {
            // Wraps the change as RDF-format transaction data so that local changes and
            // coordinator-supplied ones take the same path.
            apply(TransactionData.create(TxFormats.RDF.Format, theChange));
        }

        public void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
            // Records the data through append before the index is touched, then applies the change
            // through the writer.
            append(theData);
            Change<IndexChange, StatementSource> theChange = theData.getData();
            StatementSource aSource = theChange.getChange();
            IndexChange aType = theChange.getChangeType();
            try {
                // The writer is opened lazily, so a transaction with no changes never opens one.
                if (openWriter == null) {
                    openWriter = mIndexConn.getWriter();
                }

                // Add and Remove pass the whole source to Indexes; ClearContext uses only the
                // source's context; ClearAll clears the writer. Any other type is ignored.
                switch (aType) {
                    case Add:
                        Indexes.add(openWriter, aSource);
                        break;
                    case Remove:
                        Indexes.remove(openWriter, aSource);
                        break;
                    case ClearContext:
                        Indexes.removeContext(openWriter, aSource.getContext());
                        break;
                    case ClearAll:
                        openWriter.clear();
                        break;
                    default:
                        break;
                }
            }
            catch (IndexException e) {
                // Index failures are wrapped in DrasatorException with the cause's text in the
                // message.
                throw new DrasatorException("An error occurred adding RDF to the index: " + e, e);
            }
            catch (CancellationException theE) {
                // make sure we close the writer even if the TX is cancelled
                AutoCloser.close(openWriter);
                // Clearing the field after closing keeps commit, prepare and rollback from using
                // the closed writer; the cancellation is then rethrown.
                openWriter = null;
                throw theE;
            }
        }
    }

    /**
     * An {@link IndexConnection} which delegates all of its operations to another {@link IndexConnection}
     * and uses the same open {@link IndexReader} until the transaction state changes via commit, rollback,
     * or close, which ensures that all changes are read as part of any given transaction that is executed
     * by this connection.
     *
     * <p>
     * All changes made through this connection to the underlying index are within the context of a transaction
     * on the underlying connection.
     * </p>
     */
    static private class ConsistentReadStateIndexConnection extends DelegatingIndexConnection {

        /**
         * Shared reader handed out through PassThroughIndexReader. It is replaced when a writer
         * closes or when it is found closed.
         */
        private IndexReader mReader;

        private ConsistentReadStateIndexConnection(final IndexConnection theIndexConnection) {
            super(theIndexConnection);
            // Opened eagerly, so the wrapper has a reader from construction on.
            mReader = mConnection.getReader();
        }

        /**
         * Reset the reader. This should be call any time the tx state changes via commit, rollback or close.
         */
        void resetReader() {
            // The old reader is closed even if the connection is closed; in that case it is not
            // replaced, and getActualReader reopens it on next use.
            IndexUtils.closeQuietly(mReader);
            if (isOpen()) {
                mReader = mConnection.getReader();
            }
        }

        /**
         * @return a {@link PassThroughIndexReader} which always delegates to the current reader
         */
        @Override
        public IndexReader getReader() {
            // Each call returns a new thin wrapper over this connection, so callers may close it
            // freely without closing the shared reader.
            return new ConnectableIndexRWConnectionImpl.PassThroughIndexReader(this);
        }

        /**
         * @return a {@link TxStateNotifyingIndexWriter} which will reset the connection
         *         when the writer is closed
         */
        @Override
        public IndexWriter getWriter() throws IndexException {
            // Wraps the underlying writer so that closing it refreshes the shared reader and later
            // reads see the written changes.
            return new ConnectableIndexRWConnectionImpl.TxStateNotifyingIndexWriter(this, super.getWriter());
        }

        /**
         * @return the reader to be used by all downstream connections, which is always an open reader
         */
        IndexReader getActualReader() {
            // Reopens lazily if the shared reader has been closed, so callers always receive an
            // open reader.
            if (!mReader.isOpen()) {
                mReader = mConnection.getReader();
            }
            return mReader;
        }
    }

    /**
     * An {@link IndexReader} that delegates all calls to the latest open delegate
     */
    static private class PassThroughIndexReader extends ForwardingObject implements IndexReader {
        /**
         * Connection whose current reader every call is forwarded to.
         */
        private final ConsistentReadStateIndexConnection mConnection;

        private PassThroughIndexReader(ConsistentReadStateIndexConnection theConn) {
            mConnection = theConn;
        }

        @Override
        protected IndexReader delegate() {
            // Resolved anew on each call, so after a reset every method reaches the newly opened
            // reader instead of a stale one.
            return mConnection.getActualReader();
        }

        @Override
        public SelectivityStatistics getStatistics() {
            return delegate().getStatistics();
        }

        @Override
        public boolean isEmpty() {
            return delegate().isEmpty();
        }

        @Override
        public boolean hasSingleContext() {
            return delegate().hasSingleContext();
        }

        @Override
        public long getSingleContext() {
            return delegate().getSingleContext();
        }

        @Override
        public long estimatedSize() {
            return delegate().estimatedSize();
        }

        @Override
        public PlanCache getPlanCache() {
            return delegate().getPlanCache();
        }

        @Override
        public boolean isOpen() {
            return delegate().isOpen();
        }

        @Override
        public void close() throws IndexException {
            // no-op
            // closing a PassThroughIndexReader
            // should not close the internal index reader
        }

        @Override
        public MappingDictionary getMappings() {
            return delegate().getMappings();
        }

        @Override
        public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
            return delegate().getTernaryIndex(theOrder);
        }

        @Override
        public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
            return delegate().getBinaryIndex(theOrder);
        }

        @Override
        public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
            return delegate().getUnaryIndex(theOrder);
        }

        @Override
        public ContextIndex getContextIndex() {
            return delegate().getContextIndex();
        }

        @Override
        public Set<IndexOrder> getOrders() {
            return delegate().getOrders();
        }

        @Override
        public Metadata getIndexMetadata() {
            return delegate().getIndexMetadata();
        }
    }

    /**
     * An {@link IndexWriter} that notifies the specified {@link ConsistentReadStateIndexConnection} when
     * it has been closed
     */
    static private class TxStateNotifyingIndexWriter extends DelegatingIndexWriter {

        private final ConsistentReadStateIndexConnection mConnection;

        private TxStateNotifyingIndexWriter(final ConsistentReadStateIndexConnection theParent, final IndexWriter theWriter) {
            super(theWriter);
            mConnection = theParent;
        }

        @Override
        public void close() throws IndexException {
            try {
                // The reader is reset in finally, so the connection refreshes its view even when
                // closing the writer throws.
                super.close();
            }
            finally {
                mConnection.resetReader();
            }
        }
    }

    /**
     * Exports only the quads in an explicit, non-empty set of graph IDs.
     */
    private static final class NamedStatementSource extends ExportStatementSource {

        private final QuadContexts mContexts;

        /**
         * Set only when exactly one graph is exported, and null otherwise.
         */
        private final Resource mSingleContext;

        public NamedStatementSource(final IndexConnection theConnection, final QuadContexts theContexts, final Namespaces theNamespaces, CancelCheck theCheck) {
            super(theConnection, theNamespaces, theCheck);
            checkArgument(!theContexts.isEmpty(), "No named graphs provided");
            // For a single ID, the ID is mapped back to its Resource through the index mappings;
            // included[0] is that sole ID.
            mSingleContext = !theContexts.isSingleton() ? null : ((Resource) theConnection.getIndex().getMappings().getValue(theContexts.included[0]));
            mContexts = theContexts;
        }

        @Override
        public Resource getContext() {
            return mSingleContext;
        }

        @Override
        public CloseableIterator<Quad> iterator() {
            // Null subject, predicate and object act as wildcards, so every quad in the chosen
            // graphs is returned.
            return Indexes.find(mCheck, mConnection.getReader(), (Resource) null, null, null, mContexts);
        }

        @Override
        public long estimatedCount() {
            IndexReader aReader = mConnection.getReader();
            Cardinality aEstimation;
            try {
                // Estimates from the context statistics of a short-lived reader, which is closed
                // in finally.
                aEstimation =  CardinalityEstimations.getContextCardinality(aReader, aReader.getStatistics().getTriplePatternStatistics().getContextStatistics(), mContexts, mCheck);
            }
            finally {
                IndexUtils.closeQuietly(aReader);
            }

            // An unknown estimate is reported as -1L; a known one is cast to long, dropping any
            // fraction.
            return aEstimation.isKnown() ? (long) aEstimation.value() : -1L;
        }
    }

    /**
     * Exports every named graph and leaves out the default graph.
     */
    private static final class AllNamedStatementSource extends ExportStatementSource {

        public AllNamedStatementSource(final IndexConnection theConnection, final Namespaces theNamespaces, CancelCheck theCheck) {
            super(theConnection, theNamespaces, theCheck);
        }

        @Override
        public CloseableIterator<Quad> iterator() {
            return Indexes.find(mCheck, mConnection.getReader(), null, null, null, Contexts.NAMED);
        }

        @Override
        public long estimatedCount() {
            IndexReader aReader = mConnection.getReader();
            Cardinality aEstimation;
            try {
                // The estimate uses QuadContexts.NAMED_LOCAL statistics, while the iterator
                // matches Contexts.NAMED.
                aEstimation =  CardinalityEstimations.getContextCardinality(aReader, aReader.getStatistics().getTriplePatternStatistics().getContextStatistics(), QuadContexts.NAMED_LOCAL, mCheck);
            }
            finally {
                IndexUtils.closeQuietly(aReader);
            }

            return aEstimation.isKnown() ? (long) aEstimation.value() : -1L;
        }
    }

    /**
     * Exports every local statement, default and named graphs alike.
     */
    private static final class AllStatementSource extends ExportStatementSource {

        public AllStatementSource(final IndexConnection theConnection, final Namespaces theNamespaces, CancelCheck theCheck) {
            super(theConnection, theNamespaces, theCheck);
        }

        @Override
        public CloseableIterator<Quad> iterator() {
            return Indexes.find(mCheck, mConnection.getReader(), null, null, null, Contexts.LOCAL);
        }

        @Override
        public long estimatedCount() {
            // The count is the index size itself, so no reader or statistics lookup is needed.
            return mConnection.getIndex().size();
        }

    }

    /**
     * Base of the export sources. Subclasses supply a quad iterator and a count, while this class
     * keeps the connection, namespaces and cancel check they share.
     */
    private abstract static class ExportStatementSource extends AbstractStatementSource implements QuadSource {

        protected final IndexConnection mConnection;

        protected final Namespaces mNamespaces;

        protected final CancelCheck mCheck;

        public ExportStatementSource(final IndexConnection theConnection, final Namespaces theNamespaces, CancelCheck theCheck) {
            mConnection = theConnection;
            mNamespaces = theNamespaces;
            mCheck = theCheck;
        }

        @Override
        public StatementIterator statements() {
            // Converts the quad iterator into statements through the index mappings and attaches
            // the namespaces; the conversion runs lazily as the iterator is consumed.
            return StatementIterators.create(CloseableIterator.transform(iterator(), Mappings.toStatements(mConnection.getIndex().getMappings(), false)), mNamespaces);
        }
    }
}
