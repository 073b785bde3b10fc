/*
 * Forwards every StatementSource call to a wrapped source, so subclasses override only the calls
 * they change and inherit the rest, including close.
 */
package com.selrobex.common.rdf;

import java.io.IOException;
import java.util.List;

import com.drasator.stark.Resource;
import com.selrobex.common.rdf.rio.RDFStream;

/**
 * A {@link StatementSource} passing every call to another one.
 */
public class DelegatingStatementSource implements StatementSource {

    private final StatementSource mSource;

    public DelegatingStatementSource(final StatementSource theSource) {
        mSource = theSource;
    }

    public StatementSource getSource() {
        return mSource;
    }

    @Override
    public StatementIterator statements() {
        return mSource.statements();
    }

    @Override
    public List<RDFStream> streams() {
        return mSource.streams();
    }

    @Override
    public Resource getContext() {
        return mSource.getContext();
    }

    @Override
    public long estimatedCount() {
        return mSource.estimatedCount();
    }

    @Override
    public boolean inMemory() {
        return mSource.inMemory();
    }

    @Override
    public boolean containsVirtual() {
        return mSource.containsVirtual();
    }

    @Override
    public void close() throws IOException {
        // Closing the wrapper closes the wrapped source too.
        mSource.close();
    }

    @Override
    public String toString() {
        // Prints the runtime subclass name around the wrapped source, so nested wrappers show as a
        // chain.
        return getClass().getSimpleName() + "(" + mSource + ")";
    }
}
