/*
 * Wraps a DatabaseConnection and forwards queries, updates, transaction control, export and status
 * calls to it, so a subclass can override only the methods whose behavior it changes. The wrapped
 * connection is fixed at construction and rejected if null. Most methods read the stored field
 * directly. graphAliases, toString, apply and the three active-marking methods go through
 * delegate() instead, so a subclass that overrides delegate() redirects only those. Transaction
 * calls such as begin, prepare, commit and rollback pass through as they are, and this class adds
 * no checks on their order.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.query.LazyGraphAliases;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.drasator.model.DataModelBuilder;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ForwardingObject;

/**
 * A Guava {@link ForwardingObject} implementation of a {@link DatabaseConnection} which forwards calls
 * to a delegate.
 *
 *
 */
public class DelegatingDatabaseConnection extends ForwardingObject implements DatabaseConnection {

	/**
	 * The wrapped connection; final and non-null after construction, so every forwarded call
	 * reaches the same instance.
	 */
	private final DatabaseConnection mConnection;

	/**
	 * Protected, so instances come only through subclasses or this package. A null connection
	 * fails at once with a NullPointerException carrying the message below, rather than on the
	 * first forwarded call.
	 */
	protected DelegatingDatabaseConnection(DatabaseConnection theConnection) {

		Preconditions.checkNotNull(theConnection, "Cannot wrap a null connection");

		mConnection = theConnection;
	}
	@Override
	public ProcessMonitor getTransactionMonitor() {
		return mConnection.getTransactionMonitor();
	}

	/**
	 * Returns access to the backing {@link DatabaseConnection}.
	 * 
	 * @return the connection
	 */
	@Override
	@VisibleForTesting
	public DatabaseConnection delegate() {
		// Public here, unlike Guava's protected delegate(), so tests can reach the wrapped
		// connection directly; calls made on it skip any behavior a subclass layers on this
		// wrapper.
		return mConnection;
	}

	@Override
	public LazyGraphAliases graphAliases() {
		// Goes through delegate() rather than the field, so an override of delegate() changes
		// which connection supplies the aliases.
		return delegate().graphAliases();
	}

	@Override
	public String toString() {

		// The wrapper prints exactly as the wrapped connection does, so log output does not show
		// that a wrapper is present.
		return delegate().toString();
	}

	/**
	 * Enlists the wrapped connection, not this wrapper, in the transaction; the four transaction
	 * exceptions pass straight through.
	 */
	@Override
	public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		mConnection.join(theTransaction);
	}

	@Override
	public UUID getTxId() {
		return mConnection.getTxId();
	}

	@Override
	public <T> Optional<T> as(Class<T> theType, Options theOptions) {
		return mConnection.as(theType, theOptions);
	}

	@Override
	public Options getConnectionProperties() {
		return mConnection.getConnectionProperties();
	}

	@Override
	public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		mConnection.optimize(theOptimizationPipeline);
	}

	@Override
	public Set<QueryRewriting> getQueryRewritings() {
		return mConnection.getQueryRewritings();
	}

	@Override
	public boolean isOpen() {
		return mConnection.isOpen();
	}

	@Override
	public String getName() {
		return mConnection.getName();
	}

	@Override
	public Namespaces getNamespaces() {
		return mConnection.getNamespaces();
	}

	/**
	 * Closes the wrapped connection; the wrapper has nothing of its own to release, so isOpen
	 * afterwards reports whatever the delegate reports.
	 */
	@Override
	public void close() throws DatabaseException, DatabaseConsistencyException {
		mConnection.close();
	}

	/**
	 * The query is created by the wrapped connection and returned as is; this wrapper adds nothing
	 * to it.
	 */
	@Override
	public <T> Query<T> createQuery(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
		return mConnection.createQuery(theID, theQuery, theBaseURI);
	}

	@Override
	public ReadQuery<BooleanQueryResult> ask(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
		return mConnection.ask(theID, theQuery, theBaseURI);
	}

	@Override
	public ReadQuery<SelectQueryResult> select(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
		return mConnection.select(theID, theQuery, theBaseURI);
	}

	@Override
	public ReadQuery<SelectQueryResult> plan(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
		return mConnection.plan(theID, theQuery, theBaseURI);
	}

	@Override
	public ReadQuery<GraphQueryResult> graph(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
		return mConnection.graph(theID, theQuery, theBaseURI);
	}

	@Override
	public ReadQuery<PathQueryResult> paths(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
		return mConnection.paths(theID, theQuery, theBaseURI);
	}

	@Override
	public UpdateQuery update(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
		return mConnection.update(theID, theQuery, theBaseURI);
	}

	/**
	 * Both size() and exactSize() are forwarded on each call; the wrapper caches neither value.
	 */
	@Override
	public long size() throws DatabaseException, DrasatorSecurityException {
		return mConnection.size();
	}

	@Override
	public long exactSize() throws DatabaseException, DrasatorSecurityException {
		return mConnection.exactSize();
	}

	@Override
	public void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		mConnection.add(theSource);
	}

	@Override
	public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		mConnection.remove(theSource);
	}

	@Override
	public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		mConnection.clearAll();
	}

	@Override
	public void clearContext(Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		mConnection.clearContext(theRes);
	}

	@Override
	public boolean isTransactionActive() {
		return mConnection.isTransactionActive();
	}

	@Override
	public boolean isTransactionWriteable() {
		return mConnection.isTransactionWriteable();
	}

	/**
	 * Starts the transaction on the wrapped connection with the given id and write flag. No
	 * transaction state is kept here, so isTransactionActive, isTransactionWriteable and getTxId
	 * all report the delegate's view.
	 */
	@Override
	public void begin(UUID theId, boolean write) throws DrasatorException {
		mConnection.begin(theId, write);
	}

	@Override
	public void prepare() throws DrasatorException {
		mConnection.prepare();
	}

	@Override
	public CommitResult commit() throws DrasatorException {
		return mConnection.commit();
	}

    /**
     * Returns the wrapped connection's own lock object, so locking it through the wrapper or
     * directly excludes the same threads.
     */
    @Override
    public ReentrantLock commitLock() {
	    return mConnection.commitLock();
    }

    @Override
	public Metadata getMetadata() {
		return mConnection.getMetadata();
	}

	@Override
	public void rollback() throws DrasatorException {
		mConnection.rollback();
	}

	@Override
	public Optional<StatementSource> export(Collection<Resource> theNamedGraphs, CancelCheck theCheck) throws DrasatorException {
		return mConnection.export(theNamedGraphs, theCheck);
	}

	@Override
	public boolean canExport(Resource theNamedGraph, CancelCheck theCheck) throws DrasatorException {
		return mConnection.canExport(theNamedGraph, theCheck);
	}

	/**
	 * Uses delegate(), like the active-marking methods below, so an override of delegate() also
	 * redirects applied transaction data.
	 */
	@Override
	public void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
		delegate().apply(theData);
	}

	@Override
	public Map<String, Object> currentStatus() {
		return mConnection.currentStatus();
	}

	@Override
	public Optional<DataModelBuilder> generateDataModel(DataModelBuilder model, Options options) {
		return mConnection.generateDataModel(model, options);
	}

	/**
	 * The three active-marking calls are forwarded through delegate() with no checks, so their
	 * effect is whatever the wrapped connection does.
	 */
	@Override
	public void replicatedMarkActive() {
		delegate().replicatedMarkActive();
	}

	@Override
	public void markActive() {
		delegate().markActive();
	}

	@Override
	public void resetActive() {
		delegate().resetActive();
	}
}
