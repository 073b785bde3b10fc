/*
 * Declares the spill, membership and state calls that a set of longs offers once its values can
 * outgrow memory.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling;

import com.selrobex.common.base.Disposable;

/**
 * The spilling part of a set of longs: it moves the values held in memory to a sorted spill file
 * and answers membership from memory and that file. Lookups need it started (opened).
 */
public interface LongSpillingSupportedHashSet extends Disposable {

    /**
     * Opens the spill file for lookups.
     */
    void start();

    /**
     * Closes the spill file; the set takes values again.
     */
    void stop();

    /**
     * True if the value is held in memory or in the spill file.
     */
    boolean contains(long theValue);

    /**
     * Moves the values held in memory to the spill file.
     */
    void spillToTheDisk();

    /**
     * Adds one value straight to the spill file.
     */
    void spillLong(long theValue);

    /**
     * Removes all values, in memory and on disk.
     */
    void reset();

    /**
     * Marks the set as taking values again.
     */
    void setActive();

    /**
     * Each of these three reports whether the set is in that one state.
     */
    boolean isActive();

    boolean isOpened();

    boolean isIterating();
}
