/*
 * Wraps another ConnectableConnection and forwards each of its methods to it unchanged, keeping no
 * state or behavior of its own. Subclasses add behavior by overriding single methods. The
 * transactional subclasses narrow delegate() by casting the stored connection. That cast holds
 * because their constructors accept only the narrower type. Calls reach the wrapped connection in
 * the order the caller makes them.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.util.Sink;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.drasator.model.DataModelBuilder;
import com.drasator.stark.Resource;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ForwardingObject;

/**
 * <p>A Guava {@link ForwardingObject} implementation of a {@link ConnectableConnection} which forwards calls
 * to some delegate. This class can be extended to add additional behavior or used directly.</p>
 *
 *
 */
public class DelegatingConnectableConnection extends ForwardingObject implements ConnectableConnection {

	/**
	 * The delegate
	 */
	private final ConnectableConnection mConnection;

	/**
	 * Stores the connection as given; every forwarded call and delegate() use this same instance
	 * from then on.
	 */
	public DelegatingConnectableConnection(ConnectableConnection theConn) {

		mConnection = theConn;
	}

	@Override
	public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		mConnection.join(theTransaction);
	}

	@Override
	public Options getConnectionProperties() {
		return mConnection.getConnectionProperties();
	}

	@Override
	public <T> Optional<T> as(Class<T> theType, Options theOptions) {
		return mConnection.as(theType, theOptions);
	}

	@Override
	public boolean isOpen() {
		return mConnection.isOpen();
	}

	@Override
	public Set<QueryRewriting> getQueryRewritings() {
		return mConnection.getQueryRewritings();
	}

	@Override
	public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		mConnection.optimize(theOptimizationPipeline);
	}

	/**
	 * Closing the wrapper closes the wrapped connection, since the wrapper holds nothing else to
	 * release.
	 */
	@Override
	public void close() throws Exception {
		mConnection.close();
	}

	@Override
	public Optional<StatementSource> export(Collection<Resource> theNamedGraphs, CancelCheck theCheck) throws DrasatorException {
		return mConnection.export(theNamedGraphs, theCheck);
	}

	@Override
	public void export(Collection<Resource> theNamedGraphs, CancelCheck theCheck, Sink theSink) throws DrasatorException {
		mConnection.export(theNamedGraphs, theCheck, theSink);
	}

	@Override
	public boolean canExport(Resource theNamedGraph, CancelCheck theCheck) throws DrasatorException {
		return mConnection.canExport(theNamedGraph, theCheck);
	}

	@Override
	public Optional<DataModelBuilder> generateDataModel(DataModelBuilder model, Options options) {
		return mConnection.generateDataModel(model, options);
	}

	/**
	 * Returns the stored field. Subclasses override this with a cast to their narrower type, but
	 * the methods of this class read the field directly and are not redirected by such an
	 * override.
	 */
	@Override
	protected ConnectableConnection delegate() {

		return mConnection;
	}
}
