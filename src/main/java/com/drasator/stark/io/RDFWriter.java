/*
 * Extends the handler contract with a format and comment(), so a writer takes the same start,
 * namespace, statement, end sequence a parser emits, plus comments.
 */
package com.drasator.stark.io;

import javax.annotation.Nonnull;

/**
 * An {@link RDFHandler} that writes what it receives in an {@link RDFFormat}.
 */
public interface RDFWriter extends RDFHandler {

    @Nonnull
    RDFFormat format();

    /**
     * Writes a comment, where the format has comments.
     */
    void comment(@Nonnull String theComment) throws RDFHandlerException;
}
