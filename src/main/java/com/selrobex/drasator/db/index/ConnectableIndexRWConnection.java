package com.selrobex.drasator.db.index;

import com.selrobex.drasator.db.TransactionalConnectableRWConnection;

/**
 * A connection to the index of a database that can also change its data.
 */
public interface ConnectableIndexRWConnection extends ConnectableIndexConnection, TransactionalConnectableRWConnection {
}
