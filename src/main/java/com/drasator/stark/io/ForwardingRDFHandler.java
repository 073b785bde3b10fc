/*
 * Delegates each RDFHandler event unchanged to a wrapped handler. Subclasses reach that handler
 * through the protected field to intercept or alter selected events before passing them on.
 */
package com.drasator.stark.io;

import com.drasator.stark.Statement;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * An {@link RDFHandler} that passes everything to another handler.
 */
public class ForwardingRDFHandler implements RDFHandler {

    protected final RDFHandler mHandler;

    public ForwardingRDFHandler(@Nonnull final RDFHandler theHandler) {
        // A null delegate fails here at construction rather than at the first forwarded event;
        // afterwards every event reaches it in the order received.
        mHandler = Preconditions.checkNotNull(theHandler);
    }

    @Override
    public void start() throws RDFHandlerException {
        mHandler.start();
    }

    @Override
    public void end() throws RDFHandlerException {
        mHandler.end();
    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) throws RDFHandlerException {
        mHandler.namespace(thePrefix, theIRI);
    }

    @Override
    public void handle(@Nonnull final Statement theStatement) throws RDFHandlerException {
        mHandler.handle(theStatement);
    }
}
