/*
 * Defines the callbacks a parser drives and a writer implements: one start, then namespaces and
 * statements in document order, then one end; any callback may throw RDFHandlerException.
 */
package com.drasator.stark.io;

import com.drasator.stark.Statement;

import javax.annotation.Nonnull;

/**
 * Receives the content of an RDF document: {@link #start()}, then namespaces and statements, then
 * {@link #end()}.
 */
public interface RDFHandler {

    void start() throws RDFHandlerException;

    void end() throws RDFHandlerException;

    void namespace(@Nonnull String thePrefix, @Nonnull String theIRI) throws RDFHandlerException;

    void handle(@Nonnull Statement theStatement) throws RDFHandlerException;
}
