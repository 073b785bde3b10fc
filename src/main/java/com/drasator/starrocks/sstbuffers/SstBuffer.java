package com.drasator.starrocks.sstbuffers;

import com.selrobex.common.base.Disposable;

/**
 * Entries collected in memory and handed to a native SST file writer in one call.
 */
public interface SstBuffer extends Disposable {

    /**
     * @return the bytes still free
     */
    int available();

    /**
     * @return the size of the buffer in bytes
     */
    int capacity();

    /**
     * Hands the collected entries to the native writer and empties the buffer.
     */
    void flush();

    /**
     * Drops the collected entries.
     */
    void reset();
}
