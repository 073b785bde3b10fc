package com.selrobex.common.pool;

/**
 * A pool of reusable objects: an object is {@link #obtain() obtained}, used, and {@link #release(Object) released}
 * back to the pool.
 *
 * @param <T> the type of the objects
 * @param <E> the exception thrown by the pool's operations
 */
public interface Pool<T, E extends Exception> {

    /**
     * Returns an object of the pool, creating one if needed and allowed.
     */
    T obtain() throws E;

    /**
     * Gives the object back to the pool.
     */
    void release(T theObject) throws E;

    /**
     * Closes the pool and destroys its idle objects.
     */
    void shutdown() throws E;
}
