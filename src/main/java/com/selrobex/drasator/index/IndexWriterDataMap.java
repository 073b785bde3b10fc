package com.selrobex.drasator.index;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;

/**
 * An abstraction for operating on a specific view of the underlying map with either a copy-on-write approach or something else.
 *
 */
public interface IndexWriterDataMap extends AutoCloseable {

    /**
     * Never reports cancellation unless an implementation overrides it.
     */
    default boolean isCancelled() {
        return false;
    }

    IndexListenerList<Quad> getListeners();

    IndexUpdater<Quad> createUpdater(boolean theSorted, Integer theEstSize);

    void add(StatementSource theSource) throws IOException, IndexException;

    void remove(StatementSource theSource) throws IOException, IndexException;

    /**
     * Apply changes to the provided data {@code theData} and return an immutable {@link IndexDataCommit}
     */
    IndexDataCommit applyChanges(IndexData theData, Metadata theMetadata) throws IndexException;

    void reset() throws IndexException;

    void clear() throws IndexException;

    boolean waitForUpdates();

    /**
     * Narrows AutoCloseable's Exception to IndexException, so try-with-resources callers only
     * handle IndexException.
     */
    @Override
    void close() throws IndexException;

    IndexData getIndexData();
}
