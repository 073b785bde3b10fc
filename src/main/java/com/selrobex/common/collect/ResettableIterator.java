package com.selrobex.common.collect;

import java.util.Iterator;

/**
 * An iterator that can be moved back to its first element.
 */
public interface ResettableIterator<T> extends Iterator<T> {

    /**
     * Moves the iteration back to its start.
     */
    void reset();
}
