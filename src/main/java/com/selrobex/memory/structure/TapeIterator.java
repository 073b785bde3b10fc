package com.selrobex.memory.structure;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteReader;

/**
 * Iterates over the elements of a tape, each given as a reader of its bytes. The reader returned
 * by next is valid until the following call.
 */
public interface TapeIterator<T extends ByteReader> extends CloseableIterator<T> {

    /**
     * Restarts the iteration at the first element.
     */
    void reset();

    /**
     * Releases the iterator's resources; it cannot be used afterwards.
     */
    void dispose();
}
