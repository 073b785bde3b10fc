package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;

/**
 * Writes the entries of an index into SST files for bulk loading; the files are imported into the
 * index by {@link #importFiles()}, in chunks on the way when they grow large.
 */
public interface SstIndexWriter<T> extends Disposable {

    /**
     * Adds an entry; entries must come in the order of the index.
     */
    void add(T theValue);

    /**
     * Hands the buffered entries to the native SST file writer.
     */
    void flush();

    /**
     * Completes the current SST file.
     */
    void finish();

    /**
     * Completes the SST file and imports it into the index; once only.
     */
    void importFiles();
}
