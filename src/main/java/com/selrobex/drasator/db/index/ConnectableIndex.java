/*
 * Adapts a storage index into a connectable database component with a lifecycle: initialize must
 * run before openConnection or optimize, and close sets the closed flag so those calls then fail
 * their state checks. openConnection builds read/write connections from the parser options of the
 * database metadata, copies the commit-result and reasoning-schema settings from the caller's
 * connection context, and wraps index failures in DrasatorException. Named-graph change listeners
 * registered here are remembered so close can unsubscribe them from the index. The static of and
 * txnFor helpers wrap an already-open index connection for callers without a ConnectableIndex,
 * either as a query-capable connection or as a transactional read/write connection.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectableOrder;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.index.AggregateIndexes;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.NGChangeListener;
import com.selrobex.drasator.index.impl.UncloseableIndexConnection;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.service.Services;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.util.Sink;
import com.selrobex.tx.api.Transaction;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>An interface which is analogous to an RDF Store.  This object is responsible for creating new IndexConnection objects from a config specifying the way
 * in which those connections are to be created.</p>
 */
public final class ConnectableIndex implements Connectable,
                                               Optimizable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableIndex.class);

    /**
     * Backs every connection opened here; close and optimize also act on its plan cache and
     * named-graph listener registry.
     */
    private final Index mIndex;

    /**
     * Options for the db index.
     */
    private final ConnectableMetadata mDbOptions;

    /**
     * Handed unchanged to each read/write connection that openConnection creates.
     */
    private final CancellationManager mCancellationManager;

    /**
     * Set by initialize and cleared by close; openConnection and optimize require it to be true.
     */
    private boolean mInitialized = false;

    /**
     * Set by close and never reset in this class, so a closed instance cannot be initialized
     * again.
     */
    private boolean mClosed = false;

    /**
     * Holds listeners added through addNGChangeListener so close can unsubscribe them; optimize
     * clears the index-side registry but leaves this list as it is.
     */
    private final List<NGChangeListener> mNGChangeListeners = Lists.newArrayList();

    /**
     * Create a new index
     *
     * @param theMetadata the options for the index
     * @param theIndex    the index
     * @param theCancellationManager the cancellation manager for the index
     */
    public ConnectableIndex(final ConnectableMetadata theMetadata, final IndexIO theIndexIO, final Index theIndex, final CancellationManager theCancellationManager) {
        // No argument is checked here; the factory is where a null index is rejected.
        mDbOptions = theMetadata;
        mIndex = theIndex;
        mCancellationManager = theCancellationManager;
    }

    @Override
    public void initialize(final Liveness theAlive) {
        // Only the closed flag is checked, so calling initialize more than once is allowed.
        Preconditions.checkState(!mClosed, "Cannot use a closed index.");

        // The aggregate-index setting is read only to log a notice when it is anything other than
        // Off; it does not change how the index is set up.
        AggregateIndexes aggOpts = mDbOptions.get(IndexOptions.INDEXES_AGGREGATE);
        if (aggOpts != AggregateIndexes.Off) {
            LOGGER.info("Database {}: the index.aggregate={} option is deprecated and will be removed in a later version", mIndex.getName(), aggOpts);
        }

        mInitialized = true;
    }

    /**
     * A listener added twice is recorded twice and so unsubscribed twice on close.
     */
    public void addNGChangeListener(final NGChangeListener listener, long... graphs) {
        mNGChangeListeners.add(listener);
        mIndex.getNGChangeListeners().subscribe(listener, graphs);
    }

    @Override
    public void close() {
        mClosed = true;
        mInitialized = false;

        // Drops every cached plan the index holds, not just plans made through this instance.
        mIndex.getPlanCache().clear();

        // The local list is not emptied, so a second close sends the same unsubscribe calls again.
        mNGChangeListeners.forEach(mIndex.getNGChangeListeners()::unsubscribe);
    }

    @Override
    public void optimize(final Metadata options, final Liveness theAlive) throws Exception {
        // The initialized check runs first, so on a closed instance the error reads "Must be
        // initialized".
        Preconditions.checkState(mInitialized, "Must be initialized");
        Preconditions.checkState(!mClosed, "Cannot use a closed index.");

        mIndex.optimize(options, theAlive);
        // After optimizing, every subscription in the index's listener registry is cleared,
        // including ones not added through this instance.
        mIndex.getNGChangeListeners().clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "RDFIndex(" + mDbOptions.get().get(DatabaseOptions.NAME) + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectableIndexRWConnection openConnection(final ConnectionContext theConnectionContext) throws DrasatorException {
        // Because close also clears mInitialized, a closed index fails this first check rather
        // than the closed check below.
        Preconditions.checkState(mInitialized, "Must be initialized");
        Preconditions.checkState(!mClosed, "Cannot open a connection to a closed index.");
        Preconditions.checkNotNull(theConnectionContext, "Connection properties must not be null");

        try {
            // A fresh index connection per call; it is owned by the returned connection.
            IndexConnection aConn = mIndex.openConnection();

            // TODO right now we keep the connection properties only for the parser so this should work, but
            // we might want to have a different set of options later
            Metadata aMetadata = mDbOptions.get();
            Options aOpts = DatabaseOptions.getParserOptions(aMetadata);

            // Copies whatever values the context holds for these two keys onto the parser options
            // that the new connection receives.
            aOpts.set(ConnectionContext.COMMIT_RESULT, theConnectionContext.get(ConnectionContext.COMMIT_RESULT));

            aOpts.set(ConnectionContext.REASONING_SCHEMA, theConnectionContext.get(ConnectionContext.REASONING_SCHEMA));

            // The memory context is looked up under the "memory.cxt" key and cast; when the key is
            // absent the connection gets null.
            return new ConnectableIndexRWConnectionImpl(ImmutableNamespaces.of(aMetadata.get(DatabaseOptions.NAMESPACES)),
                                                        aConn, aOpts, (MemoryContext) theConnectionContext.get("memory.cxt").orElse(null), mCancellationManager);
        }
        catch (IndexException e) {
            // Only IndexException is wrapped; other failures propagate unchanged.
            throw new DrasatorException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectableOrder dependsOn() {
        // This connectable does not need any other connectable set up before it.
        return ConnectableOrder.NO_DEPS;
    }

    /**
     * Defaults to the extended namespaces, then to empty options and a no-op execution monitor
     * through the overloads below.
     */
    public static ConnectableIndexConnection of(IndexConnection theConnection) {
        return of(theConnection, Namespaces.EXTENDED);
    }

    public static ConnectableIndexConnection of(IndexConnection theConnection, final Namespaces theNamespaces) {
        return of(theConnection, theNamespaces, Options.empty());
    }

    public static ConnectableIndexConnection of(IndexConnection theConnection, final Namespaces theNamespaces, final Options theOptions) {
        return of(theConnection, theNamespaces, theOptions, ExecutionMonitor::noop);
    }

    public static ConnectableIndexConnection of(IndexConnection theConnection,
                                                final Namespaces theNamespaces,
                                                final Options theOptions,
                                                final Supplier<ExecutionMonitor> theExecutionMonitorSupplier) {

        // The returned connection passes transaction calls straight to the given index connection
        // and query creation to a query factory; the local closed flag guards most accessors, but
        // not the transaction or query methods.
        return new ConnectableIndexConnection() {
            private boolean closed = false;

            // Built once per wrapper with this connection as its target, no services, the graph
            // filter taken from the options, no graph mapping, and the supplied execution monitor.
            private final QueryFactory mQueryFactory = new DefaultQueryFactory(this,
                                                                               Services.of(),
                                                                               theOptions.get(Plans.GRAPH_FILTER),
                                                                               GraphMapper.none(),
                                                                               theOptions,
                                                                               null,
                                                                               theExecutionMonitorSupplier);

            @Override
            public long size() throws DrasatorException {
                Preconditions.checkState(!closed);
                // Reports the size of the whole index behind the connection.
                return theConnection.getIndex().size();
            }

            public ProcessMonitor getTransactionMonitor() {
                // No transaction monitor is kept, so callers get null.
                return null;
            }

            public boolean isTransactionActive() {
                return theConnection.isInTransaction();
            }

            public void begin(UUID theId, boolean theWritable) throws DrasatorException {
                // The id and writable flag are not used; every call simply begins a transaction on
                // the index connection.
                IndexUtils.beginOrThrow(theConnection, DrasatorException::new);
            }

            public void prepare() throws DrasatorException {
                IndexUtils.prepareOrThrow(theConnection, DrasatorException::new);
            }

            public CommitResult commit() throws DrasatorException {
                // Index failures during commit are turned into DrasatorException by the helper.
                return IndexUtils.commitOrThrow(theConnection, DrasatorException::new);
            }

            public void rollback() throws DrasatorException {
                IndexUtils.rollbackAndRethrow(theConnection);
            }

            public <T> Optional<T> as(final Class<T> theType, Options theOptions) {
                Preconditions.checkState(!closed);
                // The IndexConnection case is tested before IndexReader and before the self check;
                // the connection is handed out wrapped in UncloseableIndexConnection rather than
                // directly.
                if (IndexConnection.class.isAssignableFrom(theType)) {
                    return Optional.of((T) new UncloseableIndexConnection(theConnection));
                }
                else if (IndexReader.class.isAssignableFrom(theType)) {
                    return Optional.of((T) theConnection.getReader());
                }
                else if (theType.isInstance(this)) {
                    // Falls back to this wrapper when it is an instance of the requested type, for
                    // example a request for ConnectableIndexConnection itself.
                    return Optional.of((T) this);
                }
                else {
                    return Optional.empty();
                }
            }

            @Override
            public boolean isOpen() {
                // Reflects the state of the underlying connection, not the local closed flag.
                return theConnection.isOpen();
            }

            @Override
            public void close() {
                // Closes the index connection first and then marks the wrapper closed, so the
                // guarded accessors fail afterwards.
                IndexUtils.closeQuietly(theConnection);
                closed = true;
            }

            @Override
            public Set<QueryRewriting> getQueryRewritings() {
                Preconditions.checkState(!closed);

                // This wrapper never supplies query rewritings.
                return ImmutableSet.of();
            }

            @Override
            public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
                Preconditions.checkState(!closed);

                // Only the arguments and state are checked; the pipeline is left unchanged.
                Preconditions.checkNotNull(theOptimizationPipeline);
            }

            @Override
            public Options getConnectionProperties() {
                Preconditions.checkState(!closed);

                return theOptions;
            }

            @Override
            public void join(Transaction theTransaction) {
                Preconditions.checkState(!closed);

                // The transaction is validated but not otherwise used.
                Preconditions.checkNotNull(theTransaction);
            }

            public Namespaces getNamespaces() {
                return theNamespaces;
            }

            @Override
            public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs, final CancelCheck theCheck) throws DrasatorException {
                // Export is not available through this wrapper; both export forms throw.
                throw new UnsupportedOperationException();
            }

            @Override
            public void export(final Collection<Resource> theNamedGraphs, final CancelCheck theCheck, final Sink theSink) throws DrasatorException {
                throw new UnsupportedOperationException();
            }

            public <T> Query<T> createQuery(final String theID, final String theQuery, String theBaseURI) throws MalformedQuery {
                // Each query method delegates to the shared query factory built above.
                return mQueryFactory.createQuery(theID, theQuery, theBaseURI);
            }

            public ReadQuery<SelectQueryResult> select(final String theID, final String theQuery, String theBaseURI) throws MalformedQuery {
                return mQueryFactory.select(theID, theQuery, theBaseURI);
            }

            public ReadQuery<SelectQueryResult> plan(final String theID, final String theQuery, String theBaseURI) throws MalformedQuery {
                return mQueryFactory.plan(theID, theQuery, theBaseURI);
            }

            public ReadQuery<GraphQueryResult> graph(final String theID, final String theQuery, String theBaseURI) throws MalformedQuery {
                return mQueryFactory.graph(theID, theQuery, theBaseURI);
            }

            public ReadQuery<PathQueryResult> paths(final String theID, final String theQuery, String theBaseURI) throws MalformedQuery {
                return mQueryFactory.paths(theID, theQuery, theBaseURI);
            }

            public ReadQuery<BooleanQueryResult> ask(final String theID, final String theQuery, String theBaseURI) throws MalformedQuery {
                return mQueryFactory.ask(theID, theQuery, theBaseURI);
            }

            public UpdateQuery update(final String theID, final String theQuery, String theBaseURI) throws MalformedQuery {
                return mQueryFactory.update(theID, theQuery, theBaseURI);
            }
        };
    }

    public static TransactionalConnectableRWConnection txnFor(IndexConnection theConnection) {
        // Each call creates a new CancellationManager, so cancellations from other managers do not
        // reach this connection.
        return txnFor(theConnection, Namespaces.EXTENDED, new CancellationManager());
    }

    public static TransactionalConnectableRWConnection txnFor(IndexConnection theConnection, CancellationManager theCancellationManager) {
        return txnFor(theConnection, Namespaces.EXTENDED, theCancellationManager);
    }

    private static TransactionalConnectableRWConnection txnFor(IndexConnection theConnection,
                                                               final Namespaces theNamespaces,
                                                               final CancellationManager theCancellationManager) {
        // Uses empty options and a null memory context, unlike connections made by openConnection.
        return new ConnectableIndexRWConnectionImpl(theNamespaces, theConnection, Options.empty(), null, theCancellationManager);
    }

}
