package com.selrobex.memory.structure;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.input.TapeElementInput;

/**
 * Iterates over the elements of a tape, each given as an input over its bytes. The input returned
 * by next is valid until the following call.
 */
public interface TapeIterator<T extends TapeElementInput> extends CloseableIterator<T>, Disposable {

    /**
     * Restarts the iteration at the first element.
     */
    void reset();

    /**
     * Releases the iterator's resources; it cannot be used afterwards.
     */
    @Override
    void dispose();
}
