/*
 * Pairs a ByteWriter with Flushable so that a page's bytes are staged and then committed in one
 * flush, under a byte limit that is set on the writer.
 */
package com.selrobex.common.io;

import java.io.Flushable;
import java.io.IOException;

/**
 * Writes the bytes of a {@link Page}; a write that does not fit is not done and marks the writer
 * {@link #isOverflowed() overflowed}. Nothing reaches the page until {@link #flush()}.
 */
public interface PageByteWriter extends ByteWriter, Flushable {

    /**
     * Limits the number of bytes the page may hold.
     */
    void limit(int theLimit);

    @Override
    void flush() throws IOException;
}
