/*
 * Adapts a ConnectionConfiguration to the commons-pool object lifecycle: each pooled object is a
 * new connection from config.connect wrapped in the impl PooledConnection, activated when lent out
 * and deactivated when returned.
 */
package com.selrobex.drasator.api;

import com.selrobex.drasator.api.impl.PooledConnection;

import org.apache.commons.pool.PoolableObjectFactory;

final class ConnectionPoolableObjectFactory implements PoolableObjectFactory {

    private final ConnectionConfiguration config;

    public ConnectionPoolableObjectFactory(ConnectionConfiguration theConfig) {
        config = theConfig;
    }

    @Override
    public Object makeObject() throws Exception {
        Connection aConnection = config.connect();
        return new PooledConnection(aConnection);
    }

    @Override
    public void destroyObject(Object o) throws Exception {
        ((Connection) o).close();
    }

    @Override
    public boolean validateObject(Object o) {
        // Any Throwable from isOpen is reported as invalid instead of being propagated.
        try {
            return ((Connection) o).isOpen();
        }
        catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void activateObject(Object o) throws Exception {
        if (o instanceof PooledConnection) {
            ((PooledConnection) o).activate();
        }
    }

    /**
     * A connection that is not the wrapper type is rolled back on return, so no open transaction
     * carries over to the next borrower.
     */
    @Override
    public void passivateObject(Object o) throws Exception {
        if (o instanceof PooledConnection) {
            ((PooledConnection) o).deactivate();
        }
        else {
            ((Connection) o).rollback();
        }
    }
}
