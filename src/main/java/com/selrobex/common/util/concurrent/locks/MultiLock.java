package com.selrobex.common.util.concurrent.locks;

/**
 * A set of locks identified by integers.
 */
public interface MultiLock {

    /**
     * Takes the lock of the given id, waiting as long as needed.
     */
    void lock(int theID);

    /**
     * Takes the lock of the given id if it is free.
     *
     * @return whether the lock was taken
     */
    boolean tryLock(int theID);

    /**
     * Releases the lock of the given id.
     */
    void unlock(int theID);
}
