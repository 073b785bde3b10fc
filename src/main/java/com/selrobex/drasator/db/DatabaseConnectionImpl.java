/*
 * Wraps a set of connectable connections and their writable index connection as one database
 * connection. It runs transactions through a per-thread transaction manager and turns add, remove
 * and clear calls into transaction data applied to every wrapped connection. It also creates
 * queries through a query factory and exports graphs after mapping them through aliases and the
 * read filter. State shared across calls is the current transaction, the joined flag, the open
 * state and ownership of the optional serializable write lock. A transaction must come from begin
 * or join before any write; commit or rollback then clears it and releases the lock. Between calls
 * the transaction is suspended from the thread, and each operation resumes it first.
 */
package com.selrobex.drasator.db;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AtomicState;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.ContextCopyStatementSource;
import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.impl.StreamStatementSources.StatementSourceCreator;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.db.tx.TxFormats.RDF;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOptions.WriteConflictStrategy;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.LazyGraphAliases;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.Sink;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TxIdGenerator;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.impl.PerThreadTransactionManager;
import com.selrobex.tx.api.logging.TxLog;
import com.drasator.common.metrics.Metrics;
import com.drasator.model.DataModelBuilder;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.primitives.Bytes;

import static com.selrobex.drasator.security.ActionType.READ;
import static com.selrobex.drasator.security.ActionType.WRITE;
import static java.lang.String.format;
import static java.util.UUID.randomUUID;
import static java.util.concurrent.TimeUnit.SECONDS;
import static shadow.com.google.common.google.common.base.Preconditions.checkNotNull;
import static shadow.com.google.common.google.common.base.Preconditions.checkState;

/**
 * <p>{@link DatabaseConnection} implementation class.</p>
 */
final class DatabaseConnectionImpl implements DatabaseConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConnectionImpl.class);

	/**
	 * Passed as the context argument when materializing add, remove and clear-all changes, so the
	 * statement source creator gets null; only clearContext passes a real graph.
	 */
	private static final Resource NO_CONTEXT = null;

	/**
	 * Mutable connection to the indexes of the underlying database
	 */
	private final ConnectableIndexRWConnection mIndexConn;

	/**
	 * The current transaction to wrap the data changes
	 */
	private Transaction mTx;

	/**
	 * The name of this connection, just for convenience
	 */
	private final String mName;

	/**
	 * Internal connection state
	 */
	private final AtomicState<ConnectionState> mIsOpen = AtomicState.newState(ConnectionState.Open);

	/**
	 * Query factory for the current connection
	 */
	private final DefaultQueryFactory mQueryFactory;

	/**
	 * Per-thread transaction manager
	 */
	private final PerThreadTransactionManager mTxMgr;

	/**
	 * The resolved namespaces
	 */
	private final Namespaces mNamespaces;

	/**
	 * The connections that this database wraps
	 */
	private final ConnectableConnection mConnections;

	/**
	 * Whether the connection has joined a transaction
	 */
	private boolean mJoined = false;

	/**
	 * Statement source creator used when materializing changes
	 */
	private final StatementSourceCreator mStatementSourceCreator;

	/**
	 * Lock to ensure only 1 transaction is commit at a time
	 */
	private final ReentrantLock mCommitLock;

	/**
	 * Lock to ensure only one writeable transaction at a
	 * time if the Serializable isolation level is underlying
	 */
	@Nullable
	private final Semaphore mTxLock;

	/**
	 * An atomic wrapper around the boolean that keeps track of whether we have
	 * already acquired the tx lock.
	 */
	private final AtomicBoolean mAcquiredTxLock = new AtomicBoolean(false);

	/**
	 * Connection options, read for the graph filter, the commit result holder, the
	 * statement-properties flag, the connection timeout, the monitoring switch and parser
	 * settings; also merged into getConnectionProperties.
	 */
	private final Options mOptions;

	/**
	 * Metric registry for reporting internal stats
	 */
	private final MetricRegistry mMetrics;

	/**
	 * Storage for the result of the last commit
	 */
	private final AtomicReference<CommitResult> mCommitResult;

	/**
	 * Source for computing the current metadata
	 */
	private final Supplier<Metadata> mMetadata;

	/**
	 * The graph filters used for this connection.
	 */
	private final GraphFilterChecker mGraphFilterChecker;

	/**
	 * A flag to indicate whether we are storing statement properties
	 */
	private final boolean mStmtProps;

	/**
	 * Built by the supplied function from this connection; feeds the query factory's graph mapper
	 * and every export mapping, and is reset after a successful rollback.
	 */
	private final LazyGraphAliases mGraphAliases;

	/**
	 * Creates monitors for kernel processes such as transactions
	 */
	private final KernelProcessManager mKernelProcessManager;

	/**
	 * Field order matters: the alias function receives this object before mQueryFactory and
	 * mKernelProcessManager are assigned, so it must not rely on them. Construction fails with
	 * IllegalArgumentException when the wrapped connection has no mutable index connection.
	 */
	DatabaseConnectionImpl(final String theName,
						   final Namespaces theNamespaces,
						   final ConnectableConnection theConn,
						   final PerThreadTransactionManager theMgr,
						   final ReentrantLock theCommitLock,
						   @CheckForNull final Semaphore theTxLock,
						   final Options theOptions,
						   final ServiceRegistry theServiceRegistry,
						   final MetricRegistry theMetricsRegistry,
						   final MemoryContext theMemoryContext,
						   final Supplier<Metadata> theMetadata,
						   final KernelProcessManager theKernelProcessManager,
			               final Function<DatabaseConnection, LazyGraphAliases> theGetGraphAliases) {
		mName = theName;
		mOptions = theOptions;
		mTxMgr = theMgr;
		mNamespaces = theNamespaces;
		mConnections = theConn;
		// The filter is read once and shared by the write checker and the query factory, so reads
		// and writes see the same filter.
		final GraphFilter aGraphFilter = theOptions.get(Plans.GRAPH_FILTER);
		mGraphFilterChecker = new GraphFilterChecker(aGraphFilter);

		mIndexConn = theConn.as(ConnectableIndexRWConnection.class)
		                    .orElseThrow(() -> new IllegalArgumentException("There must be a mutable connection to the index"));

		// Reusable binary-format creator; materializeIfNeeded uses it to buffer one-shot sources
		// so they can be read more than once.
		mStatementSourceCreator = StreamStatementSources.reusable(RDFFormats.BINARY, ParserConfigs.create(theOptions));

		// The holder comes from the options; commit returns whatever it holds once the transaction
		// has committed.
		mCommitResult = mOptions.get(ConnectionContext.COMMIT_RESULT);

		mCommitLock = theCommitLock;
		mTxLock = theTxLock;

		mMetrics = theMetricsRegistry;
		mMetadata = theMetadata;
		mStmtProps = mOptions.is(ConnectionContext.EDGE_PROPERTIES);
		mGraphAliases = theGetGraphAliases.apply(this);
		// The monitor supplier is lambda-wrapped, so a cancellation monitor is built per use
		// rather than once here.
		mQueryFactory = new DefaultQueryFactory(this,
												theServiceRegistry,
		                                        aGraphFilter,
		                                        GraphMapper.forAliases(mGraphAliases),
		                                        theOptions,
		                                        theMemoryContext,
		                                        () -> DefaultQueryFactory.getDefaultMonitor(theKernelProcessManager.getCancellationManager(),
		                                                                                    theName));
		mKernelProcessManager = theKernelProcessManager;
	}

	@VisibleForTesting
	PerThreadTransactionManager getTransactionManager() {
		return mTxMgr;
	}

	@VisibleForTesting
	Transaction getTransaction() {
		return mTx;
	}

	@Override
	public Map<String, Object> currentStatus() {
		// For a connection named sales the prefix is databases.sales; matching is a plain prefix
		// test, so metrics named databases.sales2 also pass the filter.
		String aPrefix = format("%s.%s", "databases", mName);

		// Rates and durations in the map are both expressed in seconds.
		return Metrics.toMap(mMetrics,
		                     (theName, theMetric) -> theName.startsWith(aPrefix),
		                     SECONDS, SECONDS);
	}

	@Override
	public String toString() {
		return format("DatabaseConnection(%s)", mName);
	}

	@Override
	public UUID getTxId() {
		// Null when no transaction has been begun or joined, or after commit or rollback cleared
		// it.
		return mTx == null ? null : mTx.getId();
	}

	@Override
	public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		checkNotNull(theOptimizationPipeline, "Cannot have a null pipeline");
		// assertOpen throws IllegalStateException through checkState, not DatabaseException.
		assertOpen();

		mConnections.optimize(theOptimizationPipeline);
	}

	@Override
	public Set<QueryRewriting> getQueryRewritings() {
		assertOpen();

		return mConnections.getQueryRewritings();
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public boolean isOpen() {
		// Close starts a transition before finishing, so a connection being closed already reports
		// not open and rejects new work.
		return mIsOpen.get() == ConnectionState.Open && !mIsOpen.isInTransition();
	}

	@Override
	public Namespaces getNamespaces() {
		return mNamespaces;
	}

	@Override
	public boolean isTransactionActive() {
		// A prepared or finished transaction is not active, so begin does not treat it as
		// blocking.
		return mTx != null && mTx.getState() == TxState.Active;
	}

	@Override
	public boolean isTransactionWriteable() {
		return mTx != null && mTx.isWritable();
	}

	@Override
	public ProcessMonitor getTransactionMonitor() {
		// Returns a monitor only when the transaction's cancel check is a ProcessMonitor;
		// otherwise, or with no transaction, null.
		if (mTx == null) {
			return null;
		}
		com.selrobex.common.cancellation.CancelCheck aCheck = mTx.getCancelCheck();
		return (aCheck instanceof ProcessMonitor) ? (ProcessMonitor)aCheck : null;
	}

	@Override
	public LazyGraphAliases graphAliases(){
		return mGraphAliases;
	}

	/**
	 * Does nothing when no semaphore was given. A single timed-out wait throws; only interruptions
	 * retry, and only while the connection stays open.
	 */
	private void acquireTxLock() throws DatabaseException {
		if (mTxLock != null) {
			boolean isInterrupted = false;
			// Loop until the lock is acquired, the wait times out or the connection is closed
			try {
				// try to acquire for a quarter of the connection timeout duration but with a minimum of 5 ms to avoid busy loop
				long aTimeoutDuration = Math.max(5, mOptions.get(DrasatorConfiguration.DATABASE_CONNECTION_TIMEOUT).getMillis() / 4);

				// Each wait lasts a quarter of the connection timeout with a 5 ms floor: a 10 s
				// timeout gives 2500 ms, a 12 ms timeout gives 3 ms raised to 5 ms.
				while (true) {
					try {
						boolean isAcquired = mTxLock.tryAcquire(aTimeoutDuration, TimeUnit.MILLISECONDS);

						if (!isAcquired) {
							LOGGER.warn("Timed out while waiting to acquire the tx lock for SERIALIZABLE isolation.");
							throw new DatabaseException("Timed out while waiting to acquire the tx lock for SERIALIZABLE isolation.");
						}

						// Records ownership so releaseTxLock gives back exactly the permit this
						// connection took.
						mAcquiredTxLock.set(true);

						LOGGER.debug("Acquired tx lock on {}", mName);
						return;
					} catch (InterruptedException e) {
						// The interrupt status is remembered and restored in the finally block,
						// because tryAcquire clears it when it throws.
						isInterrupted = true;

						if (!isOpen()) {
							throw new DatabaseException("Connection was closed while waiting to acquire the tx lock");
						}
					}
				}
			} finally {
				if (isInterrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private void releaseTxLock() {
		// compareAndSet makes release idempotent: commit, rollback, close and a failed begin may
		// all call it, and only the first call releases the permit.
		if (mAcquiredTxLock.compareAndSet(true, false)) {
			assert mTxLock != null;

			mTxLock.release();

			LOGGER.debug("Released tx lock on {}", mName);
		}
	}

	/**
	 * Transaction used to check if a running transaction should be rolled back
	 */
	private static class DatabaseResourceTransaction implements ResourceTransaction {
		/**
		 * Participant joined to a monitored transaction: prepare fails once the monitor is
		 * cancelled, rollback and cancel cancel the monitor, close closes it, and commit does
		 * nothing.
		 */
		private final long mTxId = TxIdGenerator.nextId();
		private final ProcessMonitor mProcessMonitor;
		public DatabaseResourceTransaction(ProcessMonitor m) {
			mProcessMonitor = m;
		}

		@Override
		public byte[] getResourceId() {
			return META_TRANSACTION;
		}

		@Override
		public long getId() {
			return mTxId;
		}

		@Override
		public PrepareResult prepare(TxLog theLog, com.selrobex.common.cancellation.CancelCheck theCheck) throws ResourceTransactionException, IOException {
			// The cancellation message becomes the failure reason, so a cancelled transaction
			// cannot prepare successfully.
			if (mProcessMonitor.isCancelled()) {
				return PrepareResult.failure(mProcessMonitor.getCancellationMessage());
			}
			return PrepareResult.success();
		}

		@Override
		public void commit(TxLog theLog) throws ResourceTransactionException, IOException {

		}

		@Override
		public void rollback(TxLog theLog) throws ResourceTransactionException, IOException {
			mProcessMonitor.cancel("Transaction will rollback");
		}

		@Override
		public void close() {
			mProcessMonitor.close();
		}

		public void cancel() {
			mProcessMonitor.cancel("Transaction will rollback");
		}
	}

	/**
	 * Order: check open, reject a nested active transaction, take the write lock, create the
	 * optional monitor, create and begin the transaction, join the wrapped connections, then join
	 * the monitor participant. The finally block suspends the transaction from the calling thread
	 * on every path.
	 */
	@Override
	public synchronized void begin(final UUID theId, final boolean writeable) throws DatabaseException {
		assertOpen();

		if (isTransactionActive()) {
			throw new DatabaseException("Cannot open nested transactions");
		}

		Subject subject = ThreadContext.getSubject();

		// Falls back to N/A when no Shiro subject is bound to the thread or it has no principal.
		String aUser = subject != null && subject.getPrincipal() != null ? subject.getPrincipal().toString() : "N/A";

		// Only writable transactions wait for the serializable lock; a timeout throws before any
		// transaction is created.
		if (writeable) {
			acquireTxLock();
		}

		ProcessMonitor monitor = null;
		try {
			if (mOptions.get(ConnectionContext.TX_MONITORING_ENABLED)) {
				monitor = mKernelProcessManager.createMonitor(ProcessType.Transaction, theId.toString(), mName, aUser);
			}

			// Without monitoring the transaction gets CancelCheck.DUMMY as its cancel check.
			mTx = mTxMgr.create(theId, writeable, (monitor != null) ? monitor : CancelCheck.DUMMY);

			mTx.begin();
			mConnections.join(mTx);

			if (monitor != null) {
				mTx.join(new DatabaseResourceTransaction(monitor));
				// Ownership of the monitor passes to the joined participant; nulling the local
				// stops the finally block from closing it.
				monitor = null;
			}

			LOGGER.debug("{} began transaction {}", getName(), getTxId());
		} catch (Exception e) {
			try {
				if (mTx != null) {
					// _rollback also clears mTx, the joined flag and the lock, and any error from
					// it is attached to the original exception as suppressed.
					_rollback();
				}
			}
			catch (Throwable th) {
				e.addSuppressed(th);
			}
			releaseTxLock();

			// Unchecked exceptions, including DatabaseException from the lock wait, are rethrown
			// unchanged; checked ones are wrapped.
			Throwables.throwIfUnchecked(e);
			throw new DatabaseException("There was an error starting the transaction", e);

		} finally {
			mTxMgr.suspend();
			if (monitor != null) {
				monitor.close();
			}
		}
	}

    /**
     * Adopts a transaction created elsewhere. Writes on a joined transaction skip resume and
     * suspend, and no write lock is taken here, so with a semaphore configured assertWriteableTX
     * rejects writes unless the lock is already held.
     */
    @Override
    public void join(Transaction theTransaction) throws com.selrobex.tx.api.FatalException, com.selrobex.tx.api.HeuristicRollbackException, com.selrobex.tx.api.IllegalTransactionStateException, com.selrobex.tx.api.ResourceTransactionException {
        LOGGER.debug("{} is joining transaction {}", getName(), getTxId());
        assertOpen();

        checkNotNull(theTransaction, "Cannot join a null transaction ");

        // Only an active joined transaction counts as nested; a joined one in any other state is
        // replaced.
        if (isJoined()) {
            throw new ResourceTransactionException("Cannot open nested connections");
        }
        
        mTx = theTransaction;
        mJoined = true;
        mConnections.join(mTx);
    }

	/**
	 * Requires a writable transaction and checks cancellation before resuming. The transaction
	 * stays current afterwards, so commit or rollback must follow.
	 */
	@Override
	public synchronized void prepare()
			throws DatabaseException, DatabaseConsistencyException {
		LOGGER.debug("Preparing transaction {} on {}", getTxId(), getName());

		assertOpen();
		assertWriteableTX();
		mTx.getCancelCheck().check();

		try {
			mTxMgr.resume(mTx);
			mTx.prepare();
		}
		catch (IllegalTransactionStateException e) {
			LOGGER.error("There was an error preparing the transaction", e);
			throw new DatabaseException(e);
		}
		catch (HeuristicRollbackException e) {
			LOGGER.error("There was an error preparing the transaction, all changes were rolled back successfully", e);
			throw new DatabaseException(e);
		}
		catch (FatalException e) {
			LOGGER.error("There was a fatal error preparing the transaction", e);
			// Fatal errors are reported as consistency failures because the database is then
			// unusable.
			throw new DatabaseConsistencyException("There was a fatal exception while committing the transaction and the database " + mName + " is no longer available", e);
		}
		finally {
			try {
				mTxMgr.suspend();
			}
			catch (IllegalStateException  e) {
				// No transaction to suspend
			}
		}
	}

	/**
	 * Whatever the outcome, the finally block clears the transaction and the joined flag and
	 * releases the lock, so after a failed commit there is no transaction left to roll back.
	 */
	@Override
	public synchronized CommitResult commit()
			throws DatabaseException, DatabaseConsistencyException {
		LOGGER.debug("Committing transaction {} to {}", getTxId(), getName());
		assertOpen();
		assertTransaction();

		// A cancelled transaction fails here, before it is resumed on this thread.
		mTx.getCancelCheck().check();

		try {
			mTxMgr.resume(mTx);
			mTx.commit();

			LOGGER.debug("Successfully committed transaction {} to {}", getTxId(), getName());
			return mCommitResult.get();
		}
		catch (IllegalTransactionStateException e) {
			LOGGER.error("There was an error committing the transaction", e);
			throw new DatabaseException(e);
		}
		catch (HeuristicRollbackException e) {
			LOGGER.error("There was an error committing the transaction, all changes were rolled back successfully", e);
			throw new DatabaseException(e);
		}
		catch (HeuristicMixedException e) {
			LOGGER.error("There was an error committing the transaction and rollback failed too", e);
			// A mixed outcome means some resources committed and others did not, so it is reported
			// as needing recovery.
			throw new DatabaseConsistencyException("There was a mixed exception while committing the transaction, some data was not persisted and the database " + mName + " requires recovery.", e);
		}
		catch (FatalException e) {
			LOGGER.error("There was a fatal error committing the transaction", e);
			throw new DatabaseConsistencyException("There was a fatal exception while committing the transaction and the database " + mName + " is no longer available", e);
		}
		catch (Throwable e) {
			LOGGER.error("There was an unknown error committing the transaction", e);
			throw new DatabaseException(e);
		} finally {
			mTx = null;
			mJoined = false;
			releaseTxLock();
		}
	}

	@Override
	public ReentrantLock commitLock() {
		return mCommitLock;
	}

	@Override
	public Metadata getMetadata() {
		return mMetadata.get();
	}

	/**
	 * Passes when a transaction exists or one was joined; otherwise the cause is an
	 * UnknownTransactionException.
	 */
	private void assertTransaction() throws DatabaseException {
		if (mTx == null && !isJoined()) {
			throw new DatabaseException(new UnknownTransactionException("There is no current transaction"));
		}
	}

	/**
	 * With a semaphore configured the lock must have been taken by begin with writeable set;
	 * otherwise only the transaction's own writable flag matters.
	 */
	private void assertWriteableTX() throws DatabaseException {
		assertTransaction();

		if ((mTxLock != null && !mAcquiredTxLock.get()) || !mTx.isWritable()) {
			throw new DatabaseException("Has not declared write intent");
		}
	}

	/**
	 * Not synchronized itself; _rollback takes the monitor only for the part that touches the
	 * manager.
	 */
	@Override
	public void rollback() throws DatabaseException, DatabaseConsistencyException {
		LOGGER.debug("Rolling back transaction {} on {}", getTxId(), getName());
		assertOpen();
		assertTransaction();
		_rollback();
	}

	private void _rollback() {
		// Cancelling monitor participants happens before taking the monitor, so it reaches a
		// monitored operation even while another synchronized method of this connection runs.
		mTx.getChildTransactions().stream().filter(c -> c instanceof DatabaseResourceTransaction).forEach(c -> ((DatabaseResourceTransaction)c).cancel());
		synchronized(this) {
			try {
				mTxMgr.resume(mTx);
				mTx.rollback();
				// Reached only when rollback did not throw, so aliases are left as they were after
				// a failed rollback.
				mGraphAliases.reset();
			}
			catch (IllegalTransactionStateException e) {
				LOGGER.error("There was an error rolling back the transaction", e);
				throw new DatabaseException(e);
			}
			catch (FatalException e) {
				LOGGER.error("There was a fatal error rolling back the transaction", e);
				throw new DatabaseConsistencyException("There was a fatal exception while rolling back the transaction and the database is no longer available", e);
			}
			finally {
				// State is cleared and the transaction detached from the thread even when rollback
				// throws.
				mTx = null;
				mJoined = false;
				releaseTxLock();
				mTxMgr.suspend();
			}
		}
	}

	private void assertOpen() {
		checkState(isOpen(), "Cannot use a closed connection");
	}

	/**
	 * Idempotent: when the state is not Open the transition is refused and close returns at once.
	 * An active or prepared transaction is rolled back first.
	 */
	@Override
	public synchronized void close() throws DatabaseException, DatabaseConsistencyException {
		if (mIsOpen.tryBeginTransition(ConnectionState.Open) == null) {
			return;
		}

		try {
			LOGGER.debug("Closing a connection to {}", getName());
			if (mTx != null &&
			    (mTx.getState() == TxState.Active || mTx.getState() == TxState.Prepared)) {
				LOGGER.debug("While closing a connection to {}, an active transaction was found. Rolling back", getName());
				_rollback();
			}
		}
		catch (Throwable e) {
			mIsOpen.endTransition(ConnectionState.Closed);
			releaseTxLock();
			try {
				mConnections.close();
			}
			catch (Exception e1) {
				LOGGER.error("There was an error closing the connection", e1);
				// Database exceptions from closing pass unchanged; any other exception is wrapped.
				Throwables.throwIfInstanceOf(e1, DatabaseException.class);
				Throwables.throwIfInstanceOf(e1, DatabaseConsistencyException.class);
				throw new DatabaseException(e1);
			}
			// The rollback error is rethrown only if closing the wrapped connections succeeded;
			// otherwise the close error replaces it.
			throw e;
		}
		mIsOpen.endTransition(ConnectionState.Closed);
		releaseTxLock();
		try {
		    mConnections.close();
        }
        catch (Exception e1) {
            LOGGER.error("There was an error closing the connection", e1);
            Throwables.throwIfInstanceOf(e1, DatabaseException.class);
            Throwables.throwIfInstanceOf(e1, DatabaseConsistencyException.class);
            throw new DatabaseException(e1);
        }

	}

	/**
	 * Only this factory entry point checks isOpen here; ask, select and the other query methods
	 * delegate directly.
	 */
	@Override
	public synchronized <T> Query<T> createQuery(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
		assertOpen();
		return mQueryFactory.createQuery(theID, theQuery, theBaseURI);
	}

	@Override
	public synchronized ReadQuery<BooleanQueryResult> ask(String theID, String theQuery, String theBaseURI)
			throws MalformedQuery {
		return mQueryFactory.ask(theID, theQuery, theBaseURI);
	}

	@Override
	public synchronized ReadQuery<SelectQueryResult> select(String theID, String theQuery, String theBaseURI)
			throws MalformedQuery {
		return mQueryFactory.select(theID, theQuery, theBaseURI);
	}

	@Override
	public synchronized ReadQuery<SelectQueryResult> plan(String theID, String theQuery, String theBaseURI)
			throws MalformedQuery {
		return mQueryFactory.plan(theID, theQuery, theBaseURI);
	}

	@Override
	public synchronized ReadQuery<GraphQueryResult> graph(String theID, String theQuery, String theBaseURI)
			throws MalformedQuery {
		return mQueryFactory.graph(theID, theQuery, theBaseURI);
	}

	@Override
	public synchronized ReadQuery<PathQueryResult> paths(String theID, String theQuery, String theBaseURI)
			throws MalformedQuery {
		return mQueryFactory.paths(theID, theQuery, theBaseURI);
	}

	@Override
	public synchronized UpdateQuery update(String theID, String theQuery, String theBaseURI)
			throws MalformedQuery {
		return mQueryFactory.update(theID, theQuery, theBaseURI);
	}

	/**
	 * Outside a transaction, a read-only index transaction with a random id is begun and rolled
	 * back around the read; inside one, the current transaction's view is counted.
	 */
	@Override
	public synchronized long size() throws DatabaseException {
		assertOpen();

		try {
			boolean inTx = isTransactionActive();

			if (!inTx) {
				mIndexConn.begin(randomUUID(), false);
			}

			try {
				return mIndexConn.size();
			} finally {
				if (!inTx) {
					mIndexConn.rollback();
				}
			}
		} catch (DrasatorException e) {
			throw new DatabaseException(e);
		}
	}

	@Override
	public synchronized long exactSize() throws DatabaseException {
		// Unless the metadata says the last commit wins, size() is returned. Otherwise the count
		// comes from a query, which also skips the open check size() performs.
		if (mMetadata.get().get(IndexOptions.WRITE_CONFLICT_STRATEGY) != WriteConflictStrategy.LAST_COMMIT_WINS) {
			return size();
		}
		assertOpen();

		try {
			// The count is restricted to local contexts through the dataset; the base URI does not
			// affect this query.
			try (SelectQueryResult r = mQueryFactory.select("select (count(*) as ?c) { ?s ?p ?o }", "http://base.example/")
				.dataset(Datasets.of(Contexts.LOCAL))
				.execute()) {
				// A count query yields one row, and c holds its count as a literal converted to
				// long.
				return Literal.longValue(r.next().get("c"));
			}
		}
		catch (DrasatorException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * The index connection is returned when the requested type is ConnectableIndexRWConnection or
	 * a subtype. Other types are matched against this object, then looked up in the wrapped
	 * connections.
	 */
	@Override
	public <T> Optional<T> as(final Class<T> theType, final Options theOptions) {
		assertOpen();

		if (ConnectableIndexRWConnection.class.isAssignableFrom(theType)) {
			return Optional.of((T)mIndexConn);
		}
		else if (theType.isInstance(this)) {
			return Optional.of((T)this);
		}

		return mConnections.as(theType, theOptions);
	}

	@Override
	public Options getConnectionProperties() {
		return Options.combine(mOptions, mConnections.getConnectionProperties());
	}

	/**
	 * A fixed byte prefix followed by the UTF-8 name, so two connections' ids differ only by name.
	 */
	public byte[] getId() {
		return Bytes.concat(new byte[] {4,5,8,20,22,33}, mName.getBytes(Charsets.UTF_8));
	}

	/**
	 * Always throws; the declared return type lets callers write throw throwDatabaseException(e).
	 * An InvalidRDF root cause is surfaced directly instead of its wrappers.
	 */
	private DatabaseException throwDatabaseException(DrasatorException e)
			throws DatabaseException {
		Throwable aRoot = Throwables.getRootCause(e);
		Throwable aCause = aRoot instanceof InvalidRDF ? aRoot : e;
		throw new DatabaseException(aCause);
	}

	/**
	 * No transaction or write checks here; add, remove and the clear methods run them before
	 * calling this.
	 */
	@Override
	public synchronized void apply(TransactionData<Change<IndexChange, StatementSource>, RDF> theData) {
		try {
			mConnections.apply(theData);
		} catch (DrasatorException e) {
			LOGGER.error("There was an error adding data", e);
			throw throwDatabaseException(e);
		} catch (Exception e) {
			LOGGER.error("There was an error adding data", e);
			throw new DatabaseException(e);
		}
	}

	/**
	 * A rejected source is closed before rethrowing; close failures are attached as suppressed.
	 */
	private void assertWritable(final StatementSource theSource) {
		try {
			mGraphFilterChecker.assertWritable(theSource);
		}
		catch (final Exception e) {
			AutoCloser.close(e::addSuppressed, theSource);

			throw e;
		}
	}

	@Override
	public synchronized void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException {
		// estimatedCount is logged before the open and transaction checks run.
		LOGGER.debug("Adding data to {}, inserting {} triples", getName(), theSource.estimatedCount());

		assertOpen();
		assertWriteableTX();

		try {
			if (!isJoined()) {
				mTxMgr.resume(mTx);
			}
			assertWritable(theSource);

			apply(createTransactionData(mStmtProps ? new EmbeddedStatementSource(theSource) : theSource, IndexChange.Add, NO_CONTEXT));
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error adding data", e);
			throw throwDatabaseException(e);
		}
		catch (Exception e) {
			LOGGER.error("There was an error adding data", e);
			throw new DatabaseException(e);
		}
		finally {
			if (!isJoined()) {
				mTxMgr.suspend();
			}

		}
	}


	@Override
	public synchronized void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertWriteableTX();
		try {
			if (!isJoined()) {
				mTxMgr.resume(mTx);
			}

			assertWritable(theSource);

			// The first change removes the statements themselves; the same source is then read
			// again to find their property statements.
			final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> txData = createTransactionData(theSource, IndexChange.Remove, NO_CONTEXT);
			apply(txData);
			// This second read works because materializeIfNeeded buffers any non-reusable source
			// for removals when statement properties are on.
			if (mStmtProps) {
				StatementSource statementsWithProps = new StatementPropertiesSource(txData.getData().getChange(), mIndexConn.as(IndexConnection.class)
				                                                                                                           .get(), mTx.getCancelCheck());
				apply(createTransactionData(statementsWithProps, IndexChange.Remove, NO_CONTEXT));
			}
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error removing data", e);
			throw throwDatabaseException(e);
		}
		catch (Exception e) {
			LOGGER.error("There was an error removing data", e);
			throw new DatabaseException(e);
		}
		finally {
			if (!isJoined()) {
				mTxMgr.suspend();
			}
		}
	}

	@Override
	public synchronized void clearAll() throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertWriteableTX();

		try {
			if (!isJoined()) {
				mTxMgr.resume(mTx);
			}

            // Clearing everything needs write access to all contexts, not only the local ones
            // exported next.
            mGraphFilterChecker.assertWritable(Contexts.ALL);

            // Raw-type cast that views the local context set as a collection of resources.
            final Collection<Resource> aGraphs = (Collection<Resource>) (Collection) ContextSets.LOCAL;

            // get() throws when the export is empty. try-with-resources closes the export, which
            // materialization may already have closed.
            try (StatementSource aGraphSource = mIndexConn.export(aGraphs, mTx.getCancelCheck()).get()) {
				apply(createTransactionData(aGraphSource, IndexChange.ClearAll, NO_CONTEXT));
			}
		} catch (DrasatorException | IOException e) {
			throw new DatabaseException(e);
		} finally {
			if (!isJoined()) {
				mTxMgr.suspend();
			}
		}

	}

	@Override
	public synchronized Set<IndexChange> getTrackedIndexChanges() {
		return mConnections.getTrackedIndexChanges();
	}

	/**
	 * The returned data carries one change of the given kind over the possibly materialized
	 * source.
	 */
	private TransactionData<Change<IndexChange, StatementSource>, RDF> createTransactionData(StatementSource theSource, IndexChange theChange, Resource theContext) throws IOException {
		StatementSource aSource = materializeIfNeeded(theSource, theChange, theContext);
		return TransactionData.create(RDF.Format, Change.of(theChange, aSource));
	}

	/**
	 * Buffers a source only when it is not reusable and the change is either tracked by the
	 * wrapped connections or a removal with statement properties on. For example, a one-shot quad
	 * source in a tracked Add is copied; in an untracked Add it passes through unchanged.
	 */
	private StatementSource materializeIfNeeded(StatementSource theSource, IndexChange theChange, Resource theContext) throws IOException {
		if (!isDelegateReusable(theSource) && (isRequiredByConnectables(theChange) || (mStmtProps && isRemoval(theChange)))) {
			try {
				StatementSource aMaterializedSource = mStatementSourceCreator.create(theSource.statements(), theContext);
				// Context copying and the virtual flag are reapplied to the copy, since the
				// creator only sees raw statements.
				if (theSource instanceof ContextCopyStatementSource) {
					ContextCopyStatementSource aCopySource = (ContextCopyStatementSource) theSource;
					aMaterializedSource = StatementSources.copyContext(aMaterializedSource, aCopySource.getSourceContext(), aCopySource.getTargetContext());
				}
				return theSource.containsVirtual() ? StatementSources.virtual(aMaterializedSource) : aMaterializedSource;
			} finally {
				// The original is always closed, because only the copy is used after this point.
				StatementSources.closeQuietly(theSource);
			}
		} else {
			return theSource;
		}
	}

	private boolean isRemoval(final IndexChange theChange) {
		return theChange == IndexChange.Remove || theChange == IndexChange.ClearContext;
	}

	private boolean isReusable(final StatementSource theSource) {
		// A StatementPropertiesSource is never reusable, a QuadSource reports its own flag, and
		// any other source counts as reusable.
		return !(theSource instanceof StatementPropertiesSource) && (!(theSource instanceof QuadSource) || ((QuadSource) theSource).isReusable());
	}

	private boolean isDelegateReusable(final StatementSource theSource) {
		// Only one level of delegation is inspected: the wrapper and its direct source must both
		// be reusable.
		return isReusable(theSource) && (!(theSource instanceof DelegatingStatementSource) || isReusable((((DelegatingStatementSource) theSource).getSource())));
	}

	private boolean isRequiredByConnectables(IndexChange theChange) {
		return mConnections.getTrackedIndexChanges().contains(theChange);
	}

	/**
	 * Exports the single graph and applies a ClearContext change with that graph as context; when
	 * the export is empty nothing is applied.
	 */
	@Override
	public synchronized void clearContext(Resource theResource) throws DatabaseException, DatabaseConsistencyException {
		assertOpen();
		assertWriteableTX();

		try {
			if (!isJoined()) {
				mTxMgr.resume(mTx);
			}

            mGraphFilterChecker.assertWritable(theResource);

			try (StatementSource aGraphSource = mIndexConn.export(ImmutableSet.of(theResource), mTx.getCancelCheck()).orElse(null)) {
				if (aGraphSource != null) {
					apply(createTransactionData(aGraphSource, IndexChange.ClearContext, theResource));
				}
			}
		} catch (DrasatorException | IOException e) {
			throw new DatabaseException(e);
		} finally {
			if (!isJoined()) {
				mTxMgr.suspend();
			}
		}
	}

	@Override
	public synchronized Optional<StatementSource> export(final Collection<Resource> theNamedGraphs,
                                                         final CancelCheck theCheck) throws DrasatorException {
		// Each requested graph maps through aliases and the read filter to zero or more graphs;
		// collecting into a set removes duplicates when aliases overlap.
		GraphMapper mapper = GraphMapper.filterAware(GraphMapper.forAliases(mGraphAliases), mGraphFilterChecker.getFilter(), READ);
		Set<Resource> graphs = theNamedGraphs.stream().flatMap(g -> mapper.map(g).stream()).collect(Collectors.toSet());
		return mConnections.export(graphs, theCheck);
	}

	@Override
	public synchronized void export(final Collection<Resource> theNamedGraphs,
                                    final CancelCheck theCheck,
                                    final Sink theSink) throws DrasatorException {
		// The sink variant maps graphs with the READ filter, like the optional variant.
		GraphMapper mapper = GraphMapper.filterAware(GraphMapper.forAliases(mGraphAliases), mGraphFilterChecker.getFilter(), READ);
		Set<Resource> graphs = theNamedGraphs.stream().flatMap(g -> mapper.map(g).stream()).collect(Collectors.toSet());
		// Unlike the optional variant, results are streamed into the sink rather than returned.
		mConnections.export(graphs, theCheck, theSink);
	}

	@Override
	public synchronized boolean canExport(final Resource theNamedGraph, final CancelCheck theCheck) throws DrasatorException {
		GraphMapper mapper = GraphMapper.filterAware(GraphMapper.forAliases(mGraphAliases), mGraphFilterChecker.getFilter(), READ);
		Set<Resource> graphs = mapper.map(theNamedGraph);
		// True only if every mapped graph can be exported; when the mapping yields no graphs,
		// allMatch returns true.
		return graphs.stream().allMatch(g -> mConnections.canExport(g, theCheck)); 
	}

	@Override
	public synchronized Optional<DataModelBuilder> generateDataModel(DataModelBuilder model,
                                                                     Options options) {
		return mConnections.generateDataModel(model, options);
	}

	/**
	 * Helpful check to ensure that we have joined a transaction
	 */
	private synchronized boolean isJoined() {
		return mJoined && mTx.getState() == TxState.Active;
	}

	private enum ConnectionState {
		Open, Closed
	}

	@Override
	public void replicatedMarkActive() {
		// Always throws; this connection type does not support marking itself active.
		throw new UnsupportedOperationException("not supported");
	}
}
