package com.selrobex.drasator.index.mvcc;

import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.mvcc.api.Txn;

/**
 * A connection to an MVCC index whose reads and writes happen in an MVCC transaction.
 */
public interface TransactionalIndexConnection extends IndexConnection {

	/**
	 * @return the transaction of the connection, or {@code null} between transactions
	 */
	@Override
	Txn getTransaction();
}
