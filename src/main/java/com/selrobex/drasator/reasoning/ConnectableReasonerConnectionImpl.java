/*
 * Wraps a per-schema ReasonerConnection as a database connection that takes part in transactions.
 * The underlying reasoner connection is built on first use from the factory function and closed
 * together with this object. join begins it and enlists a ReasonerResourceTransaction in the outer
 * transaction. apply and performReasoning then run reasoning through that transaction, whose
 * prepare, commit and rollback are forwarded to the reasoner connection. Most public methods
 * refuse to run once the connection is closed.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.blackout.BlackoutConnection;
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
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

public final class ConnectableReasonerConnectionImpl implements ConnectableReasonerConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableReasonerConnectionImpl.class);

	/**
	 * Null until getReasonerConnection first calls the factory.
	 */
	private ReasonerConnection mReasonerConn;

	private final String mSchema;

	private boolean mClosed = false;

	/**
	 * Maps the schema name to a reasoner connection. From ConnectableReasoner, a null schema
	 * yields the no-op connection.
	 */
	private final Function<String, ReasonerConnection> mReasonerFactory;

	private final String mName;

	/**
	 * Null when built with the four-argument constructor.
	 */
	private final ConnectableReasoner mReasoner;

	private final IndexConnection mIdxConn;

	private final Options mConnectionProperties;

	/**
	 * Created by join; performReasoning rejects calls while it is still null.
	 */
	private ReasonerResourceTransaction mResTx;

	/**
	 * Creates a connection with no owning reasoner and empty connection properties.
	 */
	public ConnectableReasonerConnectionImpl(final String theName, final String theSchema, final Function<String, ReasonerConnection> theReasonerFactory, final IndexConnection theIdxConn) {
		this(theName, theSchema, theReasonerFactory, null, theIdxConn, Options.empty());
	}

	public ConnectableReasonerConnectionImpl(final String theName, final String theSchema,
	                                         final Function<String, ReasonerConnection> theReasonerFactory,
	                                         final ConnectableReasoner theReasoner,
	                                         final IndexConnection theIndexConn,
	                                         final Options theConnProps) {
		mName = theName;
		mSchema = theSchema;
		mReasonerFactory = theReasonerFactory;
		mReasoner = theReasoner;
		mIdxConn = theIndexConn;
		// Records the schema under REASONING_SCHEMA so that getConnectionProperties reports which
		// schema this connection reasons with.
		mConnectionProperties = theConnProps.copy().set(ConnectionContext.REASONING_SCHEMA, theSchema);
	}

	@Override
	public ConnectableReasoner getReasoner() {
		return mReasoner;
	}

	@Override
	public ReasonerConnection getReasonerConnection() {
		// Built once, lazily, so a connection that never reasons never opens a reasoner
		// connection.
		if (mReasonerConn == null) {
			mReasonerConn = mReasonerFactory.apply(mSchema);
		}
		return mReasonerConn;
	}

	@Override
	public String toString() {
		return String.format("ReasonerConnection(%s)", mName);
	}

	@Override
	public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		try {
			// The reasoner connection begins before anything is enlisted. If begin fails, the
			// outer transaction never sees this resource and the error surfaces as
			// ResourceTransactionException.
			getReasonerConnection().begin();
			// The index transaction is passed as a supplier, so prepare reads it at prepare time
			// rather than now.
			mResTx = new ReasonerResourceTransaction(mReasonerConn, mReasoner, mIdxConn::getTransaction);
			theTx.join(mResTx);

		}
		catch (ReasoningException e) {
			throw new ResourceTransactionException("Failed to begin transaction", e);
		}
	}

	@Override
	public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		// Reasoning is delegated to the resource transaction that join created.
		mResTx.performReasoning();
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType, final Options theOptions) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		// The checks run in a fixed order: index connection, then reasoner connection, then this
		// object. For example, asking for ConnectableReasonerConnection returns this, while asking
		// for String returns empty.
		if (IndexConnection.class.isAssignableFrom(theType)) {
			return Optional.of((T) mIdxConn);
		}

		return ReasonerConnection.class.isAssignableFrom(theType) ? Optional.of((T) getReasonerConnection())
		                                                          : theType.isInstance(this)
		                                                            ? Optional.of((T) this)
		                                                            : Optional.empty();
	}

	@Override
	public boolean isOpen() {
		return !mClosed;
	}

	@Override
	public void close() {
		// Calling close again has no effect. The reasoner connection is closed only if it was ever
		// built, and the resource transaction is left to the outer transaction.
		if (!mClosed) {
			mClosed = true;
			if (mReasonerConn != null) {
				mReasonerConn.close();
			}
		}
	}

	// Rewriter methods

	@Override
	public Set<QueryRewriting> getQueryRewritings() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return getReasonerConnection().getQueryRewritings();
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		getReasonerConnection().applyRewriters(theOptimizationPipeline);
	}

	@Override
	public Options getConnectionProperties() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return mConnectionProperties;
	}

	@Override
	public ReasonerExplainer getExplainer() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return getReasonerConnection().getExplainer();
	}

	@Override
	public boolean isConsistent(final Collection<IRI> theActiveGraphs) throws ReasoningException {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return getReasonerConnection().isConsistent(theActiveGraphs);
	}

	@Override
	public Iterable<Statement> getSchema() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return getReasonerConnection().getSchema();
	}

	/**
	 * Perform any reasoning necessary for the changes.  May trigger schema changes, changes to the KB, etc.
	 *
	 * @throws DrasatorException
	 */
	@Override
	public void performReasoning() throws DrasatorException {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		// Reasoning needs an enlisted transaction, so join must come first.
		if (mResTx == null) {
			throw new DrasatorException(new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first"));
		}
		mResTx.performReasoning();
	}

	@Override
	public Class<? extends ConnectableConnection> getContextKey() {
		return ConnectableReasonerConnection.class;
	}

	/**
	 * Resource enlisted in the outer transaction that forwards its lifecycle to the reasoner
	 * connection and tells the owning reasoner about writes.
	 */
	static final class ReasonerResourceTransaction extends BaseResourceTransaction {

		private final ReasonerConnection mConnection;
		private final ConnectableReasoner mReasoner;
		private final Supplier<Txn> mRDFTxSupplier;

		/**
		 * Set in prepare from the index transaction and read in commit. It stays false if the
		 * transaction never reaches prepare.
		 */
		private boolean mIsWriteTx = false;

		ReasonerResourceTransaction(final ReasonerConnection theConnection, final ConnectableReasoner theReasoner, final Supplier<Txn> theRDFTxSupplier) {
			super(META_TRANSACTION);
			mConnection = theConnection;
			mReasoner = theReasoner;
			mRDFTxSupplier = theRDFTxSupplier;
		}

		/**
		 * Perform any reasoning necessary for the changes.  May trigger schema changes, changes to the KB, etc.
		 *
		 * @throws DrasatorException
		 */
		public void performReasoning() throws DrasatorException {
			// Refuses to run once the transaction has finished.
			Preconditions.checkState(!isDone());
			try {
				mConnection.performReasoning();
			}
			catch (ReasoningException e) {
				throw new DrasatorException(e);
			}
		}

		@Override
		protected void commit() throws ResourceTransactionException {
			try {
				// If versioning is disabled, then mark the reasoner dirty locally. If the reasoner was only used for reads, do not invalidate it.
				if (mIsWriteTx && !mReasoner.isVersioningEnabled()) {
					mReasoner.markDirty();
				}
				// Dirty marking happens before the reasoner connection commits, so the reasoner is
				// flagged even if that commit then fails.
				mConnection.commit();
			}
			catch (ReasoningException e) {
				throw new ResourceTransactionException("Failed to perform or commit changes to reasoner", e);
			}
		}

		@Override
		protected PrepareResult prepare() throws ResourceTransactionException {
			try {
				// Writability is recorded before preparing so that commit knows whether this
				// transaction changed data.
				mIsWriteTx = mRDFTxSupplier.get().isWritable();
				mConnection.prepare();
				return PrepareResult.success();
			}
			catch (ReasoningException e) {
				throw new ResourceTransactionException("Could not prepare reasoner for commit", e);
			}
		}

		@Override
		protected void rollback() throws ResourceTransactionException {
			try {
				mConnection.rollback();
			}
			catch (ReasoningException e) {
				throw new ResourceTransactionException("Rollback of changes to reasoner failed", e);
			}
		}

		@Override
		public void close() {
			// The base close runs first. If the transaction had not finished, the reasoner
			// connection is rolled back, and a rollback failure is only logged, without its
			// exception.
			super.close();

			if (!isDone()) {
				try {
					mConnection.rollback();
				}
				catch (ReasoningException e) {
					LOGGER.error("There was an error automatically rolling back a transaction when the pending parent transaction was closed");
				}
			}
		}
	}

	@Override
	public Optional<DataModelBuilder> generateDataModel(DataModelBuilder model, Options options) {
		// True only when the reasoner connection is a BlackoutConnection. Calling this builds the
		// reasoner connection if it does not exist yet.
		boolean isReasoningEnabled = getReasonerConnection() instanceof BlackoutConnection;
		DataModelFormat format = options.get(DataModelGeneratorOptions.INPUT_FORMAT);
		// A data model is generated only for OWL input over a BlackoutConnection; every other case
		// returns empty.
		if (format.equals(DataModelFormat.OWL) && isReasoningEnabled) {
			return Optional.of(new SchemaBasedDataModelGenerator((BlackoutConnection) getReasonerConnection()).generate(model, options));
		} else {
			return Optional.empty();
		}
	}
}
