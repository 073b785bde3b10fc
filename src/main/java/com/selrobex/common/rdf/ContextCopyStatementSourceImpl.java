/*
 * Wraps a statement source so that every statement whose context equals the source context is
 * followed by a copy in the target context. This holds both in the statement iteration and in the
 * parsed streams. statements() buffers at most one pending copy between next calls, while
 * streams() wraps each stream's handler to emit the copy right after the original. Every other
 * call passes through DelegatingStatementSource.
 */
package com.selrobex.common.rdf;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nonnull;

import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.ForwardingRDFHandler;
import com.drasator.stark.io.RDFHandler;
import com.selrobex.common.rdf.rio.DelegatingRDFStream;
import com.selrobex.common.rdf.rio.RDFStream;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Passes on the statements of a source and, after each statement in the source context, the same statement in the
 * target context.
 */
final class ContextCopyStatementSourceImpl extends DelegatingStatementSource implements ContextCopyStatementSource {

    private final Resource mSourceContext;

    private final Resource mTargetContext;

    ContextCopyStatementSourceImpl(final StatementSource theSource, final Resource theSourceContext, final Resource theTargetContext) {
        super(theSource);
        mSourceContext = theSourceContext;
        mTargetContext = theTargetContext;
    }

    @Override
    public Resource getSourceContext() {
        return mSourceContext;
    }

    @Override
    public Resource getTargetContext() {
        return mTargetContext;
    }

    /**
     * Objects.equals lets a null source context match statements that have no context.
     */
    private boolean isCopied(final Statement theStmt) {
        return Objects.equals(theStmt.context(), mSourceContext);
    }

    private Statement copy(final Statement theStmt) {
        // The copy keeps subject, predicate and object and changes only the context.
        return Values.statement(theStmt.subject(), theStmt.predicate(), theStmt.object(), mTargetContext);
    }

    @Override
    public StatementIterator statements() {
        final StatementIterator aIter = super.statements();
        return new StatementIterator() {
            // Holds the copy still to be returned by the next call, or null when none is pending.
            private Statement mCopy = null;

            @Override
            public Namespaces namespaces() {
                return aIter.namespaces();
            }

            @Override
            public boolean hasNext() {
                // A pending copy keeps the iteration alive even after the delegate is exhausted.
                return mCopy != null || aIter.hasNext();
            }

            @Override
            public Statement next() {
                if (mCopy != null) {
                    final Statement aResult = mCopy;
                    mCopy = null;
                    return aResult;
                }
                if (!aIter.hasNext()) {
                    throw new NoSuchElementException();
                }
                final Statement aStmt = aIter.next();
                // For delegate statements s1 in the source context and s2 elsewhere, next yields
                // s1, then its copy, then s2.
                mCopy = isCopied(aStmt) ? copy(aStmt) : null;
                return aStmt;
            }

            @Override
            public void close() {
                aIter.close();
            }
        };
    }

    @Override
    public List<RDFStream> streams() {
        // Lists.transform gives a lazy view, so each element access builds a new wrapper around
        // the delegate's stream.
        return Lists.transform(super.streams(), theStream -> new DelegatingRDFStream(theStream) {
            @Override
            public void parse(final RDFHandler theHandler) throws IOException {
                super.parse(new ForwardingRDFHandler(theHandler) {
                    @Override
                    public void handle(@Nonnull final Statement theStmt) {
                        // The original is handled first and then its copy, keeping the order used
                        // by statements().
                        super.handle(theStmt);
                        if (isCopied(theStmt)) {
                            super.handle(copy(theStmt));
                        }
                    }
                });
            }
        });
    }

    @Override
    public long estimatedCount() {
        // The delegate's estimate is not passed on, since it does not count the copies; -1 means
        // unknown.
        return -1L;
    }
}
