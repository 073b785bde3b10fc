/*
 * Decorates another handler through ForwardingRDFHandler and overrides only handle: each statement
 * passes through the function first, and a null result drops it. All other callbacks are left to
 * ForwardingRDFHandler, so namespaces and the start and end calls are not transformed.
 */
package com.drasator.stark.io;

import com.drasator.stark.Statement;

import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * An {@link RDFHandler} that passes each statement, transformed by a function, to another handler; a
 * statement the function maps to null is dropped.
 */
public class TransformingRDFHandler extends ForwardingRDFHandler {

    private final Function<Statement, Statement> mFunction;

    public TransformingRDFHandler(@Nonnull final RDFHandler theHandler, @Nonnull final Function<Statement, Statement> theFunction) {
        super(theHandler);
        mFunction = theFunction;
    }

    @Override
    public void handle(@Nonnull final Statement theStatement) throws RDFHandlerException {
        // The function runs once per statement, in arrival order; what it returns replaces the
        // original.
        final Statement aStatement = mFunction.apply(theStatement);
        // A null result filters the statement out, so one function can both map and filter.
        if (aStatement != null) {
            super.handle(aStatement);
        }
    }
}
