/*
 * Gives every RDFHandler callback an empty body, so a subclass overrides only the events it needs
 * and silently drops the rest, such as namespaces or the start and end signals.
 */
package com.drasator.stark.io;

import com.drasator.stark.Statement;

import javax.annotation.Nonnull;

/**
 * An {@link RDFHandler} that does nothing; subclasses override what they need.
 */
public abstract class AbstractRDFHandler implements RDFHandler {

    @Override
    public void start() throws RDFHandlerException {
    }

    @Override
    public void end() throws RDFHandlerException {
    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) throws RDFHandlerException {
    }

    @Override
    public void handle(@Nonnull final Statement theStatement) throws RDFHandlerException {
    }
}
