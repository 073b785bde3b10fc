package com.selrobex.drasator.db.index;

import com.drasator.stark.Namespaces;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.query.QueryFactory;

/**
 * A connection to the index of a database: transactions over the index, and queries against it.
 */
public interface ConnectableIndexConnection extends TransactionalConnectableConnection, QueryFactory {

	/**
	 * @return the namespaces of the database
	 */
	Namespaces getNamespaces();

	/**
	 * @return an estimate of the number of triples in the index
	 */
	long size() throws DrasatorException;
}
