/*
 * Configures and builds a pool of Drasator connections made from one ConnectionConfiguration. The
 * sizing and capacity setters delegate to PoolConfig and only narrow the return type for chaining,
 * and create builds an ApachePoolImpl over a ConnectionPoolableObjectFactory. Connections handed
 * out by obtain are wrapped so that closing them returns the underlying connection to the pool
 * instead of closing it.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.pool.ApachePoolImpl;
import com.selrobex.common.pool.PoolConfig;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.DelegatingConnection;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

public final class ConnectionPoolConfig extends PoolConfig<Connection, DrasatorException> {

    /**
     * Every pool made by create shares this factory, and with it theConfig itself as passed in, so
     * later changes to that configuration affect connections made afterwards.
     */
    private final ConnectionPoolableObjectFactory mFactory;

    private ConnectionPoolConfig(ConnectionConfiguration theConfig) {
        super();
        mFactory = new ConnectionPoolableObjectFactory(theConfig);
    }

    public static ConnectionPoolConfig using(ConnectionConfiguration theConfig) {
        return new ConnectionPoolConfig(theConfig);
    }

    @Override
    public ConnectionPoolConfig maxIdle(int theMaxIdle) {
        return (ConnectionPoolConfig) super.maxIdle(theMaxIdle);
    }

    @Override
    public ConnectionPoolConfig maxPool(int theMax) {
        return (ConnectionPoolConfig) super.maxPool(theMax);
    }

    @Override
    public ConnectionPoolConfig minPool(int theMin) {
        return (ConnectionPoolConfig) super.minPool(theMin);
    }

    @Override
    public ConnectionPoolConfig growAtCapacity() {
        return (ConnectionPoolConfig) super.growAtCapacity();
    }

    @Override
    public ConnectionPoolConfig failAtCapacity() {
        return (ConnectionPoolConfig) super.failAtCapacity();
    }

    @Override
    public ConnectionPoolConfig blockAtCapacity(long theTime, TimeUnit theUnit) {
        return (ConnectionPoolConfig) super.blockAtCapacity(theTime, theUnit);
    }

    @Override
    public ConnectionPoolConfig noExpiration() {
        return (ConnectionPoolConfig) super.noExpiration();
    }

    @Override
    public ConnectionPoolConfig expiration(long theTime, TimeUnit theUnit) {
        return (ConnectionPoolConfig) super.expiration(theTime, theUnit);
    }

    @Override
    public ConnectionPool create() {
        // mMinPool and mConfig carry whatever the PoolConfig setters held when create is called.
        return new ApacheConnectionPool(mFactory, mMinPool, mConfig);
    }

    private static final class ApacheConnectionPool implements ConnectionPool {

        private final ApachePoolImpl<Connection> mPool;

        public ApacheConnectionPool(ConnectionPoolableObjectFactory theFactory, int theMin, GenericObjectPool.Config theConfig) {
            mPool = new ApachePoolImpl<>(theFactory, theMin, theConfig);
        }

        /**
         * The wrapped connection is the object held in the pool; close hands it back through
         * mPool.release instead of closing it.
         */
        private final class PooledConnection extends DelegatingConnection {

            public PooledConnection(Connection theConnection) {
                super(theConnection);
            }

            @Override
            public void close() throws DrasatorException {
                try {
                    mPool.release(getConnection());
                }
                catch (Exception e) {
                    throw new DrasatorException(e);
                }
            }
        }

        /**
         * The pool stores the factory's own PooledConnection type, a different class from this
         * inner one, so obtained connections are normally wrapped here; an instance of this inner
         * class is returned as is.
         */
        private PooledConnection wrapIfNecessary(Connection theConn) {
            return theConn instanceof PooledConnection ? (PooledConnection) theConn : new PooledConnection(theConn);
        }

        @Override
        public Connection obtain() throws DrasatorException {
            try {
                return wrapIfNecessary(mPool.obtain());
            }
            catch (Exception e) {
                throw new DrasatorException(e);
            }
        }

        @Override
        public void shutdown() throws DrasatorException {
            try {
                mPool.shutdown();
            }
            catch (Exception e) {
                throw new DrasatorException(e);
            }
        }

        /**
         * A wrapper is released through its close, which returns the inner connection; any other
         * connection goes to the pool directly, and pool exceptions become DrasatorException.
         */
        @Override
        public void release(Connection theObj) throws DrasatorException {
            if (theObj instanceof PooledConnection) {
                ((PooledConnection) theObj).close();
                return;
            }
            try {
                mPool.release(theObj);
            }
            catch (Exception e) {
                throw new DrasatorException(e);
            }
        }
    }
}
