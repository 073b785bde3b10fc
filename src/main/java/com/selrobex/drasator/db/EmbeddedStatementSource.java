/*
 * Wraps a statement source so that a statement whose subject is itself a statement is preceded by
 * that embedded statement. statements() builds a peeking iterator over the source. On meeting such
 * a statement, it first returns the embedded subject and leaves the outer statement unread. The
 * next call consumes and returns the outer statement. streams() wraps each stream of the source in
 * EmbeddedRDFStream.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.io.InvalidRDF;

import java.util.List;
import java.util.NoSuchElementException;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.PeekingIterator;

public class EmbeddedStatementSource extends DelegatingStatementSource {
    EmbeddedStatementSource(final StatementSource theSource) {
        super(theSource);
    }

    @Override
    public List<RDFStream> streams() {
        // Lists.transform gives a lazy view, so a new wrapper is built each time an element is
        // accessed rather than once per stream.
        return Lists.transform(super.streams(), EmbeddedRDFStream::new);
    }

    @Override
    public StatementIterator statements() {
        final StatementIterator delegate = super.statements();

        // Peeking lets the outer statement stay unread while its embedded subject is returned
        // first. A delegate that already peeks is used as is instead of being wrapped again.
        final PeekingIterator<Statement> statements = delegate instanceof PeekingIterator
                                                      ? (PeekingIterator<Statement>)delegate
                                                      : Iterators.peekingIterator(delegate);

        return new StatementIterator() {
            // mNext holds the statement chosen by hasNext but not yet returned. mLastEmbedded is
            // the last embedded subject emitted, used to avoid emitting it twice.
            private Statement mNext = null;
            private Statement mLastEmbedded = null;

            @Override
            public Namespaces namespaces() {
                return delegate.namespaces();
            }

            @Override
            public void close() throws RuntimeException {
                delegate.close();
            }

            @Override
            public boolean hasNext() {
                if (mNext != null) {
                    return true;
                }
                if (statements.hasNext()) {
                    Statement next = statements.peek();
                    if (next.subject() instanceof Statement) {
                        // Objects.equal counts two null contexts as equal, so the check passes
                        // when neither statement has a context.
                        if (!Objects.equal(next.context(), ((Statement)next.subject()).context())) {
                            throw new InvalidRDF("Both the statement and its property statement must be in the same graph: " + next);
                        }
                        next = (Statement)next.subject();

                        // Trace for S1 and S2, both with subject E: the first call peeks S1, emits
                        // E and leaves S1 unread. The next call sees E again and consumes S1. For
                        // S2, E still matches mLastEmbedded, so only S2 is returned. mLastEmbedded
                        // is never cleared, so a plain statement in between does not bring E back.
                        if (next.equals(mLastEmbedded)) {
                            mNext = statements.next();
                        } else {
                            mNext = next;
                            mLastEmbedded = next;
                        }
                    } else {
                        next = statements.next();
                        mNext = next;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public Statement next() {
                // hasNext fills mNext, so next() also works without a prior hasNext call.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Statement s = mNext;
                mNext = null;
                return s;
            }
        };
    }
}
