/*
 * Extends the plain forwarding wrapper with the transaction operations of
 * TransactionalConnectableConnection. It forwards begin, prepare, commit, rollback, apply, the
 * active-marking calls and the transaction status calls. The stored connection is kept by the
 * superclass, and delegate() casts it back to the transactional type. That cast holds because the
 * constructor accepts only that type. The read-write subclass narrows delegate() again in the same
 * way.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.tx.api.TransactionData;

import java.util.UUID;

/**
 * <p>An {@link ForwardingObject} of a {@link TransactionalConnectableConnection} that forwards all calls to
 * some {@link TransactionalConnectableConnection}.
 * </p>
 *
 */
public class DelegatingTransactionalConnectableConnection extends DelegatingConnectableConnection implements TransactionalConnectableConnection {

	/**
	 * Construct a wrapper around the <code>theConn</code>.
	 * 
	 * @param theConn a non-<code>null</code> connection
	 */
	public DelegatingTransactionalConnectableConnection(TransactionalConnectableConnection theConn) {

		// Passing the narrower type up is what keeps the cast in delegate() valid.
		super(theConn);
	}

	@Override
	protected TransactionalConnectableConnection delegate() {
		// Narrows the superclass's delegate() by a cast. Each transactional method below calls
		// through it, so a further override in a subclass redirects all of them.
		return (TransactionalConnectableConnection) super.delegate();
	}

  @Override
  public boolean isTransactionActive() {
    return delegate().isTransactionActive();
  }

  @Override
  public ProcessMonitor getTransactionMonitor() {
    return delegate().getTransactionMonitor();
  }

  @Override
  public void begin(UUID theId, boolean writeable) throws DrasatorException {
    delegate().begin(theId, writeable);
  }

	/**
	 * The no-argument begin is forwarded as its own call rather than mapped onto begin(UUID,
	 * boolean), leaving the id and mode to the wrapped connection.
	 */
	@Override
	public void begin() throws DrasatorException {
		delegate().begin();
	}

	@Override
	public void prepare() throws DrasatorException {
		delegate().prepare();
	}

	@Override
	public CommitResult commit() throws DrasatorException {
		return delegate().commit();
	}

	@Override
	public void rollback() throws DrasatorException {
		delegate().rollback();
	}

	@Override
	public void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
		delegate().apply(theData);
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
