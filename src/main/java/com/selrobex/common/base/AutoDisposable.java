package com.selrobex.common.base;

/**
 * A {@link Disposable} shared through reference counting: each user {@link #acquire() acquires} it and
 * {@link #release() releases} it when done, and it is disposed when the last reference is released. Closing it
 * releases a reference.
 */
public interface AutoDisposable extends Disposable, AutoCloseable {

    /**
     * Adds a reference to this object.
     *
     * @return this object
     * @throws IllegalStateException if this object was already disposed
     */
    <T extends AutoDisposable> T acquire();

    /**
     * Adds a reference to this object if it was not disposed yet.
     *
     * @return this object, or {@code null} if it was already disposed
     */
    <T extends AutoDisposable> T tryAcquire();

    /**
     * Removes a reference; the object is disposed when no reference remains.
     */
    void release();

    /**
     * Returns the number of references to this object.
     */
    int getRefCount();
}
