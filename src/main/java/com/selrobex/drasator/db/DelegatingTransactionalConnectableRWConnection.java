/*
 * Adds write operations to the transactional forwarding wrapper. add, remove, clearAll,
 * clearContext, apply and isTransactionWriteable go to a TransactionalConnectableRWConnection. The
 * stored connection lives in the base wrapper, and each level's delegate() casts it to that
 * level's type. Writes are forwarded without permission or transaction checks of this class's own.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.tx.api.TransactionData;
import com.drasator.stark.Resource;

/**
 * <p>An {@link ForwardingObject} of a {@link TransactionalConnectableRWConnection} that forwards all calls to
 * some {@link TransactionalConnectableRWConnection}.
 * </p>
 *
 */
public class DelegatingTransactionalConnectableRWConnection extends DelegatingTransactionalConnectableConnection implements TransactionalConnectableRWConnection {

	/**
	 * Construct a wrapper around the <code>theConn</code>.
	 * 
	 * @param theConn a non-<code>null</code> connection
	 */
	public DelegatingTransactionalConnectableRWConnection(TransactionalConnectableRWConnection theConn) {

		// Requiring the read-write type here keeps the cast in delegate() valid.
		super(theConn);
	}

	@Override
	protected TransactionalConnectableRWConnection delegate() {
		// Casts the parent's result. The stored object is set only through this constructor chain,
		// so here it always implements the read-write interface.
		return (TransactionalConnectableRWConnection) super.delegate();
	}


	@Override
	public void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		delegate().add(theSource);
	}

	@Override
	public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		delegate().remove(theSource);
	}

	@Override
	public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		delegate().clearAll();
	}

	@Override
	public void clearContext(Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
		delegate().clearContext(theRes);
	}

	/**
	 * Repeats the parent's apply but reaches the delegate through the read-write delegate(); the
	 * wrapped object called is the same either way.
	 */
	@Override
	public void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) throws DrasatorException {
		delegate().apply(theData);
	}

	@Override
	public boolean isTransactionWriteable() {
		return delegate().isTransactionWriteable();
	}
}
