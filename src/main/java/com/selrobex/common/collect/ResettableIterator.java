package com.selrobex.common.collect;

import com.selrobex.common.base.CloseableIterator;

/**
 * A closeable iterator that can be moved back to its first element.
 */
public interface ResettableIterator<T> extends CloseableIterator<T> {

    /**
     * Moves the iteration back to its start.
     */
    void reset();
}
