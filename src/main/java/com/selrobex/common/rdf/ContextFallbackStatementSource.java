/*
 * Wraps a source so that statements in the default graph are moved into a fixed fallback context,
 * while statements that already carry a context pass through unchanged. Both statements() and
 * streams() go through the wrapping iterator, so stream consumers see the same rewriting.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.List;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * <p>Statement source which only overrides a context for statements that do not already have a context.
 * </p>
 *
 */
public class ContextFallbackStatementSource extends DelegatingStatementSource {

    private final Resource mContext;

    /**
     * Constructor
     *
     * @param theStatementSource
     * @param theContext
     */
    public ContextFallbackStatementSource(final StatementSource theStatementSource, final Resource theContext) {
        super(theStatementSource);
        // A null fallback fails here with NullPointerException rather than later, during
        // iteration.
        Preconditions.checkNotNull(theContext, "Fallback context cannot be null");
        mContext = theContext;
    }

    @Override
    public List<RDFStream> streams() {
        // Builds one stream over the rewritten statements instead of passing on the delegate's
        // streams, and keeps the delegate's estimate as the count.
        return ImmutableList.of(RDFStreams.forStatements(statements(), null, estimatedCount()));
    }

    @Override
    public StatementIterator statements() {
        return new ContextFallbackStatementIterator(super.statements(), mContext);
    }

    private static class ContextFallbackStatementIterator implements StatementIterator {

        private final StatementIterator mIter;
        private final Resource mContext;

        ContextFallbackStatementIterator(StatementIterator theIter, Resource theContext) {
            mIter = theIter;
            mContext = theContext;
            // Paired with markReleased in close(); each iterator is registered when it is created.
            Disposables.markCreated(this);
        }

        @Override
        public Namespaces namespaces() {
            // Namespaces come straight from the delegate, since rewriting contexts does not change
            // them.
            return mIter.namespaces();
        }

        @Override
        public Statement next() {
            final Statement aStmt = mIter.next();

            // Compared by reference against Values.DEFAULT_GRAPH; only that case is rebuilt,
            // keeping subject, predicate and object and using mContext as the context.
            if (aStmt.context() != Values.DEFAULT_GRAPH) {
                return aStmt;
            }
            else {
                return Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), mContext);
            }
        }

        @Override
        public boolean hasNext() {
            return mIter.hasNext();
        }

        @Override
        public void close() {
            Disposables.markReleased(this);
            mIter.close();
        }
    }
}
