package com.selrobex.drasator.api;

import com.selrobex.common.pool.Pool;
import com.selrobex.drasator.DrasatorException;

/**
 * A pool of connections, made with {@link ConnectionPoolConfig}. Closing a connection obtained from the pool returns
 * it to the pool.
 */
public interface ConnectionPool extends Pool<Connection, DrasatorException> {
}
