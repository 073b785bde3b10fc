/*
 * Adapts a commons-pool GenericObjectPool to the Pool interface. The constructor builds the pool
 * from a factory and a configuration, then creates the requested number of idle objects at once.
 * After that, obtain, release and shutdown pass straight to borrowObject, returnObject and close.
 */
package com.selrobex.common.pool;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A {@link Pool} over a commons-pool {@link GenericObjectPool}.
 */
public final class ApachePoolImpl<T> implements Pool<T, Exception> {

    private final GenericObjectPool mPool;

    /**
     * @param theFactory the factory of the objects
     * @param theMin     the number of objects created now
     * @param theConfig  the configuration of the pool
     */
    public ApachePoolImpl(final PoolableObjectFactory theFactory, final int theMin, final GenericObjectPool.Config theConfig) {
        // Filling happens only after the pool exists, so each addObject makes an object through
        // the factory and stores it idle. A failure aborts construction with
        // IllegalStateException.
        mPool = new GenericObjectPool(theFactory, theConfig);
        try {
            for (int i = 0; i < theMin; i++) {
                mPool.addObject();
            }
        }
        catch (Exception e) {
            throw new IllegalStateException("Cannot fill the pool", e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T obtain() throws Exception {
        return (T) mPool.borrowObject();
    }

    @Override
    public void release(final T theObject) throws Exception {
        mPool.returnObject(theObject);
    }

    @Override
    public void shutdown() throws Exception {
        mPool.close();
    }
}
