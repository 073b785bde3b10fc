/*
 * Defines the contract for reading statements either one by one through statements() or as
 * parseable RDF streams. It adds a default context, a size hint and flags, all of which
 * DelegatingStatementSource passes on.
 */
package com.selrobex.common.rdf;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import com.drasator.stark.Resource;
import com.selrobex.common.rdf.rio.RDFStream;

/**
 * A source of statements, read either as an iteration of statements or as RDF streams to parse.
 */
public interface StatementSource extends Closeable {

    /**
     * Returns a new iteration over the statements of this source.
     */
    StatementIterator statements();

    /**
     * Returns the streams of this source, to be parsed (possibly in parallel) into a handler.
     */
    List<RDFStream> streams();

    /**
     * Returns the context given to the statements that have none, or {@code null}.
     */
    Resource getContext();

    /**
     * Returns an estimate of the number of statements, -1 if unknown.
     */
    default long estimatedCount() {
        // The default -1 makes every source without its own estimate report an unknown size, so
        // callers must not treat it as a count.
        return -1L;
    }

    /**
     * Returns whether the statements are held in memory.
     */
    default boolean inMemory() {
        return false;
    }

    /**
     * Returns whether some statements come from a virtual graph.
     */
    default boolean containsVirtual() {
        return false;
    }

    @Override
    void close() throws IOException;
}
