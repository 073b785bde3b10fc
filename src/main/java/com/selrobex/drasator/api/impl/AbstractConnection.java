/*
 * Provides the state and control flow shared by connection implementations: the open flag, the
 * transaction flag, a change collector that buffers adds and removes, and a set of query results
 * that are still open. Subclasses supply the underscore-prefixed hooks that talk to the store.
 * begin marks the connection as transactional; apply feeds changes into the collector; each query
 * first pushes buffered changes, then wraps its result so that the result fails once the
 * connection is closed and drops out of tracking when it is itself closed. commit pushes the
 * remaining changes with the completion flag. close either rolls back or pushes the changes, then
 * runs _close and closes every result still tracked.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.Path;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.view.View;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.ReadQuery;
import com.selrobex.drasator.api.Remover;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.query.SelectQueryResult;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Common implementation of {@link Connection} to cover shared behavior/state between
 * client and server side implementations.</p>
 */
public abstract class AbstractConnection implements Connection {

	/**
	 * The logger
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);

	/**
	 * Query results opened through this connection that have not been closed yet
	 */
	private final Collection<QueryResult<?>> mOpenQueryResults = Collections.synchronizedSet(Sets.<QueryResult<?>>newHashSet());

	/**
	 * Source for creating statement streams
	 */
	private final StreamStatementSources.StatementSourceCreator mStreamSourceCreator;

	/**
	 * Whether or not the connection is opened
	 */
	private boolean mOpen = true;

	/**
	 * Whether or not the connection is associated with a transaction
	 */
	private boolean mInTx = false;

	/**
	 * The default schema used for reasoning
	 */
	private final String mSchema;

	/**
	 * Collector for local changes
	 */
	protected final ChangeCollector mCollector;

	/**
	 * The registered connection views
	 */
	protected final Views<Connection> mConnectionViews;

	/**
	 * The name of the database
	 */
	private final String mDb;


	/**
	 * Derives the transaction flag, reasoning schema and collector from the options; views and the
	 * stream source creator are stored as given.
	 */
	protected AbstractConnection(final String theDb,
								 final Views<Connection> theConnectionViews,
								 final Options theOptions,
								 final StreamStatementSources.StatementSourceCreator theStreamSourceCreatorSupplier) {
		mDb = theDb;
		mConnectionViews = theConnectionViews;
		mStreamSourceCreator = theStreamSourceCreatorSupplier;
		// Any value under TX marks the connection as already inside a transaction, so begin on
		// such a connection throws "A transaction is already open".
		mInTx = theOptions.get(ConnectionConfiguration.TX) != null;

		String aSchema = theOptions.get(ConnectionConfiguration.REASONING_SCHEMA);
		// An explicit schema wins; if none is named but reasoning is enabled, "default" is used.
		// For example, with no schema and reasoning on, mSchema is "default"; with neither set,
		// mSchema stays null and isReasoningEnabled returns false.
		if (aSchema  == null && theOptions.is(ConnectionConfiguration.REASONING_ENABLED)) {
			aSchema = "default";
		}

		mSchema = aSchema;

		// The buffer size is read from CLIENT_BUFFER_SIZE and given to whichever collector is
		// chosen below.
		int aBufferSize = theOptions.get(ConnectionConfiguration.CLIENT_BUFFER_SIZE).intValue();

		// OPTIMIZE_MIXED_UPDATES selects MixedChangeCollector; otherwise OrderedChangeCollector is
		// used. Both receive this connection and the same buffer size.
		mCollector = theOptions.is(ConnectionConfiguration.OPTIMIZE_MIXED_UPDATES)
		             ? new MixedChangeCollector(this, aBufferSize)
		             : new OrderedChangeCollector(this, aBufferSize);
	}

	@Override
	public String getSchema() {
		return mSchema;
	}

	@Override
	public boolean isReasoningEnabled() throws DrasatorException {
		// Reasoning is on exactly when the constructor resolved a schema.
		return mSchema != null;
	}

	public StreamStatementSources.StatementSourceCreator statementSourceCreator() {
		return mStreamSourceCreator;
	}

	/**
	 * @return the default parser configuration
	 */
	protected static Options getDefaultParserConfig(final Options theOptions) {
		return ParserConfigs.create(theOptions);
	}

	protected abstract boolean isStrictParsing();

	/**
	 * @throws IllegalStateException if the connection is closed
	 */
	protected final void assertOpen() {
		// mOpen starts true and is set false only in close, so once close has run, every call
		// guarded by this check throws.
		if (!mOpen) {
			throw new IllegalStateException("Cannot perform operations on an closed connection");
		}
	}

	@Override
	public String name() {
		return mDb;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final <T extends Connection> T as(final Class<T> theView) throws DrasatorException {
		assertOpen();

		// If this connection already implements the requested type, it is cast and returned
		// without consulting the registered views.
		if (theView.isInstance(this)) {
			return theView.cast(this);
		}
		else {
			try {
				return mConnectionViews.as(this, theView);
			}
			catch (View.ViewException e) {
				// A failed view lookup is reported as a DrasatorException that names the requested
				// view.
				throw new DrasatorException(String.format("Could not find an appropriate view implementation of this connection for '%s'.", theView.getName()));
			}
		}
	}

	@Override
	public final void close() throws DrasatorException {
		// A plain close rolls back any open transaction rather than keeping its changes.
		close(true);
	}

	/**
	 * With theRollback false, the buffered changes are pushed and the local transaction state is
	 * dropped without committing.
	 */
	public final void close(final boolean theRollback) throws DrasatorException {
		if (mInTx) {
			if (theRollback) {
				rollback();
			}
			else {
				this.pushOutstanding();

				this.cleanupTx(true);
			}
		}

		// A second close skips _close; the finally block makes sure mOpen becomes false and the
		// tracked results are closed even when _close throws.
		if (mOpen) {
			try {
				_close();
			} finally {
				mOpen = false;

				// Closes each query result opened through this connection that the caller has not
				// closed, suppressing their errors.
				mOpenQueryResults.forEach(QueryResults::closeQuietly);
			}
		}
	}

	@Override
	public UUID begin() throws DrasatorException {
		LOGGER.debug("Begin transaction");

		assertOpen();
		assertNotInTransaction();

		// mInTx is set only after _begin returns, so if _begin fails the connection stays outside
		// a transaction.
		final UUID aTxId = _begin();

		mInTx = true;

		return aTxId;
	}

	@Override
	public final void rollback() throws DrasatorException {
		assertOpen();

		// Rolling back with no active transaction does nothing, rather than throwing as commit
		// does.
		if (!mInTx) {
			return;
		}

		try {
			_rollback();
		}
		catch (UnknownTransactionException e) {
			// this happens if the tx isn't actually active on the server when the rollback() is done
		}
		finally {
			// Transaction state and pending changes are cleared whether or not the rollback
			// reached the store.
			cleanupTx(true);
		}
	}

	@Override
	public final CommitResult commit() throws DrasatorException {
		assertOpen();
		assertInTransaction();

		try {
			// The collector pushes whatever is still buffered with the completion flag set, and
			// its return value becomes the commit result.
			return pushOutstandingAndCommit();
		}
		catch (Exception e) {
			// A DrasatorException is rethrown as is; any other exception is wrapped in one.
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			// Runs on success and on failure, so a failed commit also ends the transaction locally
			// and discards pending changes.
			cleanupTx(true);
		}
	}

	protected void cleanupTx(final boolean theClose) {
		// Clears the flag before discarding changes; theClose is passed to the collector
		// unchanged.
		mInTx = false;
		cleanupPendingChanges(theClose);
	}

	protected abstract UUID _begin() throws DrasatorException;

	protected abstract CommitResult _commit() throws DrasatorException;

	protected abstract void _rollback() throws DrasatorException;

	protected abstract void _close() throws DrasatorException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen() throws IllegalStateException {
		return mOpen;
	}

	protected final boolean isInTransaction() {
		return mInTx;
	}

	protected final void assertInTransaction() throws DrasatorException {
		if (!isInTransaction()) {
			throw new DrasatorException("Unable to complete operation, a transaction has not been initiated.");
		}
	}

	protected final void assertNotInTransaction() throws DrasatorException {
		if (isInTransaction()) {
			throw new DrasatorException("A transaction is already open");
		}
	}

	public void pushOutstanding() throws DrasatorException {
		if (mInTx) {
			// Outside a transaction this does nothing; inside one it sends the buffered changes
			// without completing the transaction.
			mCollector.pushOutstanding(false);
		}
	}

	protected final CommitResult pushOutstandingAndCommit() throws DrasatorException {
		// Unlike commit, a missing transaction here raises IllegalStateException rather than
		// DrasatorException.
		Preconditions.checkState(mInTx, "Not in a transaction");

		return mCollector.pushOutstanding(true);
	}

	protected void cleanupPendingChanges(final boolean theClosePending) {
		mCollector.cleanupPendingChanges(theClosePending);
	}

	/**
	 * Package-private entry for a single changed statement; the same transaction check and failure
	 * handling apply to the collection and Change variants below.
	 */
	final void apply(final ConnectionChangeType theChangeType, final Statement theChange) throws DrasatorException {
		if (!isInTransaction()) {
			throw new DrasatorException("Unable to complete operation, a transaction has not been initiated.");
		}

		try {
			// If the collector fails, the transaction is dropped and pending changes are discarded
			// before the error is rethrown. DrasatorException passes through unchanged; anything
			// else is wrapped.
			mCollector.apply(theChangeType, theChange);
		}
		catch (Exception e) {
			cleanupTx(true);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Same rules as the single-statement form: with no transaction it throws, and a collector
	 * failure ends the transaction before rethrowing.
	 */
	final void apply(final ConnectionChangeType theChangeType, final Collection<Statement> theChange) throws DrasatorException {
		if (!isInTransaction()) {
			throw new DrasatorException("Unable to complete operation, a transaction has not been initiated.");
		}


		try {
			mCollector.apply(theChangeType, theChange);
		}
		catch (Exception e) {
			cleanupTx(true);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	final void apply(final Change<ConnectionChangeType, Object> theChange) throws DrasatorException {
		if (!isInTransaction()) {
			throw new DrasatorException("Unable to complete operation, a transaction has not been initiated.");
		}

		try {
			mCollector.apply(theChange);
		}
		catch (Exception e) {
			// Ends the transaction and discards pending changes before rethrowing, as the other
			// apply variants do.
			cleanupTx(true);
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	protected abstract CommitResult applyChanges(ChangeList<ConnectionChangeType, Object> theChanges, boolean theComplete) throws DrasatorException;

	private <T, R extends QueryResult<T>> R trackQueryResult(final R result) {
		// Returns the same result it was given, so it can be wrapped inline at the call sites
		// below.
		mOpenQueryResults.add(result);
		return result;
	}

	private void untrackQueryResult(final QueryResult<?> result) {
		mOpenQueryResults.remove(result);
	}

	protected final SelectQueryResult executeSelect(final SelectQuery theSelectQuery) {
		assertOpen();
		// Buffered changes are sent before the query runs. The raw result is then tracked and
		// wrapped, so it fails once the connection closes and leaves tracking when it is closed
		// itself.
		this.pushOutstanding();
		return new ConnectionTupleQueryResult(trackQueryResult(_select(theSelectQuery)), this);
	}

	protected final SelectQueryResult executeSelectPlan(final SelectPlanQuery theSelectPlanQuery) {
		assertOpen();
		this.pushOutstanding();
		return new ConnectionTupleQueryResult(trackQueryResult(_selectPlan(theSelectPlanQuery)), this);
	}

	protected final GraphQueryResult executeGraph(final GraphQuery theQuery) {
		assertOpen();
		this.pushOutstanding();
		return new ConnectionGraphQueryResult(trackQueryResult(_graph(theQuery)), this);
	}

	final PathQueryResult executePaths(final PathQuery theQuery) {
		assertOpen();
		this.pushOutstanding();
		return new ConnectionPathsQueryResult(trackQueryResult(_paths(theQuery)), this);
	}

	protected final BooleanQueryResult executeAsk(final BooleanQuery theQuery) {
		assertOpen();
		this.pushOutstanding();
		return new ConnectionBooleanQueryResult(trackQueryResult(_ask(theQuery)), this);
	}

	protected final InputStream executeReadQuery(final ReadQuery<?> theQuery, final FileFormat theFormat) {
		assertOpen();
		this.pushOutstanding();
		// The returned stream is not tracked, so close() does not close it; the caller must close
		// it.
		return _read(theQuery, theFormat);
	}

	protected final void executeUpdate(final UpdateQuery theQuery) {
		assertOpen();
		this.pushOutstanding();
		// Also pushes buffered changes first; the update itself returns nothing.
		_update(theQuery);
	}

	protected abstract SelectQueryResult _select(final SelectQuery theSelectQuery);

	protected abstract SelectQueryResult _selectPlan(SelectPlanQuery theSelectPlanQuery);

	protected abstract GraphQueryResult _graph(final GraphQuery theQuery);

	protected abstract BooleanQueryResult _ask(final BooleanQuery theQuery);

	protected abstract PathQueryResult _paths(final PathQuery theQuery);

	protected abstract InputStream _read(final ReadQuery<?> theQuery, FileFormat theFormat);

	protected abstract void _update(final UpdateQuery theQuery);

	protected abstract String explain(Query<?> theQuery, Options options);

	protected String explain(final Query<?> theQuery) {
		// Uses empty options when none are given.
		return explain(theQuery, Options.empty());
	}

	@Override
	public final SelectQuery select(final String theQuery) throws DrasatorException {
		// Every query kind passes the same fixed second argument, "tag:drasator:api:".
		return select(theQuery, "tag:drasator:api:");
	}

	@Override
	public final SelectPlanQuery selectPlan(final String theQuery) throws DrasatorException {
		return selectPlan(theQuery, "tag:drasator:api:");
	}

	@Override
	public final GraphQuery graph(final String theQuery) throws DrasatorException {
		return graph(theQuery, "tag:drasator:api:");
	}

	@Override
	public final PathQuery paths(final String theQuery) throws DrasatorException {
		return paths(theQuery, "tag:drasator:api:");
	}

	@Override
	public final BooleanQuery ask(final String theQuery) throws DrasatorException {
		return ask(theQuery, "tag:drasator:api:");
	}

	@Override
	public final UpdateQuery update(final String theQuery) throws DrasatorException {
		return update(theQuery, "tag:drasator:api:");
	}

	@Override
	public final Adder add() throws DrasatorException {
		// The open check happens only when the adder is created; the returned object is bound to
		// this connection.
		assertOpen();
		return new AdderImpl(this);
	}

	@Override
	public final Remover remove() throws DrasatorException {
		assertOpen();
		return new RemoverImpl(this);
	}

	@Override
	public final Getter get() throws DrasatorException {
		assertOpen();
		return new GetterImpl(this);
	}

	private static class ConnectionTupleQueryResult extends ConnectionQueryResult<BindingSet> implements SelectQueryResult {

		protected ConnectionTupleQueryResult(final SelectQueryResult theResult, final AbstractConnection theConnection) {
			super(theResult, theConnection);
		}

		@Nonnull
		@Override
		public List<String> variables() {
			// Uses the wrapper's assertOpen, which checks the owning connection rather than the
			// result.
			assertOpen();
			return ((SelectQueryResult) mResult).variables();
		}
	}

	private static class ConnectionGraphQueryResult extends ConnectionQueryResult<Statement> implements GraphQueryResult {

		protected ConnectionGraphQueryResult(final GraphQueryResult theResult, final AbstractConnection theConnection) {
			super(theResult, theConnection);
		}

		@Nonnull
		@Override
		public Namespaces namespaces() {
			assertOpen();
			return ((GraphQueryResult) mResult).namespaces();
		}
	}

	private static class ConnectionBooleanQueryResult extends ConnectionQueryResult<Boolean> implements BooleanQueryResult {

		protected ConnectionBooleanQueryResult(final BooleanQueryResult theResult, final AbstractConnection theConnection) {
			super(theResult, theConnection);
		}
	}

	private static class ConnectionPathsQueryResult extends ConnectionQueryResult<Path> implements PathQueryResult {

		ConnectionPathsQueryResult(PathQueryResult theResult, AbstractConnection theConnection) {
			super(theResult, theConnection);
		}

		@Nonnull
		@Override
		public List<String> getPathStartVariableNames() {
			// Unlike the other accessors, the path variable-name getters do not check whether the
			// connection is open.
			return ((PathQueryResult) mResult).getPathStartVariableNames();
		}

		@Override
		public List<String> getPathEndVariableNames() {
			return ((PathQueryResult) mResult).getPathEndVariableNames();
		}

		@Override
		public List<String> getEdgeVariableNames() {
			return ((PathQueryResult) mResult).getEdgeVariableNames();
		}
	}

	/**
	 * For query results that are associated with a connection object
	 */
	private static class ConnectionQueryResult<T> extends OnCloseQueryResult<T> {

		protected final AbstractConnection mConn;

		protected ConnectionQueryResult(final QueryResult<T> theResult, final AbstractConnection theConnection) {
			// The callback captures the raw result, which is the object added to
			// mOpenQueryResults, so removal finds the same entry.
			super(theResult, ()->theConnection.untrackQueryResult(theResult));
			mConn = theConnection;
		}

		protected void assertOpen() {
			// Checks the owning connection's open flag, so iteration fails once the connection is
			// closed even if this result was not.
			if (!mConn.isOpen()) {
				throw new IllegalStateException("Cannot perform operations on an closed connection");
			}
		}

		@Override
		public final boolean hasNext() {
			assertOpen();

			return super.hasNext();
		}

		@Override
		public final T next() {
			assertOpen();

			return super.next();
		}

		@Override
		public final void remove() {
			assertOpen();

			super.remove();
		}
	}

	/**
	 * A query result which calls the {@code runnable} when {@link #close()} is called.
	 */
	private static class OnCloseQueryResult<T> implements QueryResult<T> {

		/**
		 * The query result
		 */
		protected final QueryResult<T> mResult;

		/**
		 * Runnable to execute on close
		 */
		private final Runnable mOnClose;

		public OnCloseQueryResult(final QueryResult<T> theResult, final Runnable theOnClose) {
			mResult = theResult;
			mOnClose = theOnClose;
		}

		@Override
		public final void close() {
			// The finally block runs the callback even when the underlying close throws, so the
			// result always leaves the tracking set.
			try {
				mResult.close();
			} finally {
				mOnClose.run();
			}
		}

		@Override
		public boolean hasNext() {
			return mResult.hasNext();
		}

		@Override
		public T next() {
			return mResult.next();
		}

		@Override
		public void remove() {
			mResult.remove();
		}
	}
}
