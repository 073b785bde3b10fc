/*
 * Declares a forward cursor over equality-index entries: call next() until it returns false, read
 * getId() and getCanonical(), and call reset() to rewind.
 */
package com.drasator.starrocks.readers;

import com.selrobex.common.base.Disposable;

/**
 * Reads the entries of an equality index, each an id and its canonical id.
 */
public interface EqualityIndexReader extends Disposable {

    /**
     * Moves to the next entry.
     *
     * @return false when there is none
     */
    boolean next();

    /**
     * Goes back before the first entry.
     */
    void reset();

    long getId();

    long getCanonical();
}
