/*
 * Contract for an RDF source that pushes its statements into an RDFHandler through parse and
 * reports progress meanwhile: bytesRead against length gives the fraction done, e.g. 250 of 1000
 * is a quarter, and estimatedCount, -1 when unknown, sizes the work ahead. getContext names the
 * graph for statements without one, and hasContext tells whether the statements land in graphs at
 * all.
 */
package com.selrobex.common.rdf.rio;

import java.io.Closeable;
import java.io.IOException;

import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFHandler;

/**
 * A source of RDF (a file, an input stream, an iteration of statements) that is parsed into a handler.
 */
public interface RDFStream extends Closeable {

    /**
     * Parses the RDF and passes the statements to the handler.
     */
    void parse(RDFHandler theHandler) throws IOException;

    /**
     * Returns the context given to the statements without one, or {@code null}.
     */
    Resource getContext();

    /**
     * Returns whether the statements have a context: a default one, or the format carries contexts.
     */
    boolean hasContext();

    /**
     * Returns a name of the stream for messages, e.g. the file name.
     */
    String getName();

    /**
     * Returns the length of the stream (usually in bytes), used with {@link #bytesRead()} to tell the progress.
     */
    long length();

    /**
     * Returns how much of the stream was read so far, in the unit of {@link #length()}.
     */
    long bytesRead();

    /**
     * Returns an estimate of the number of statements, -1 if unknown.
     */
    long estimatedCount();

    @Override
    void close() throws IOException;
}
