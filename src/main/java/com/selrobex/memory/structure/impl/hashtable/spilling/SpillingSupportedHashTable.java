/*
 * Declares the spill, reset and state calls that all spilling hash collections share.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling;

import com.selrobex.common.base.Disposable;

/**
 * The spilling part of a hash collection: it spills the keys held in memory, sorted by partition,
 * and keeps the collection's state: active (taking keys), opened (for lookups), iterating,
 * disposed.
 */
public interface SpillingSupportedHashTable extends Disposable {

    /**
     * Moves the keys held in memory to the spill files.
     */
    void spillToTheDisk();

    /**
     * Removes all keys, in memory and on disk.
     */
    void reset();

    /**
     * Each setter moves the collection into one state, and the is-methods below report those
     * states.
     */
    void setOpened();

    void setDisposed();

    void setActive();

    void setIterating();

    boolean isActive();

    boolean isDisposed();

    boolean isOpened();

    boolean isIterating();
}
