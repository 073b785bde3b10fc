package com.selrobex.common.rdf;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.NamespacesImpl;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * An {@link StatementIterator} implementation which allows for iteration
 * over multiple {@link StatementIterator}s, as if they were a single iterator.
 * </p>
 */
public final class MultiStatementIterator extends AbstractIterator<Statement> implements StatementIterator {

    /**
     * The namespaces
     */
    private final Namespaces mNamespaces;

    /**
     * The current iterator being processed
     */
    private Iterator<Statement> mCurr;

    /**
     * The list of iterators
     */
    private final List<StatementIterator> mIters;

    /**
     * The current index in the list of iterators
     */
    private int mIndex = 0;

    /**
     * Create a new MultiStatementIterator instance using the provided iterators to provide the results.
     *
     * @param theIters the iterators
     */
    public MultiStatementIterator(final List<StatementIterator> theIters) {
        // The namespaces of every iterator are read up front, before any statement is returned.
        mNamespaces = collectNamespaces(theIters);
        // The caller's list is kept, not copied, and all its iterators are closed by close().
        mIters = theIters;
        // Starts empty so the first computeNext() call moves on to the first iterator.
        mCurr = ImmutableSet.<Statement>of().iterator();
        Disposables.markCreated(this);
    }

    private static Namespaces collectNamespaces(Iterable<StatementIterator> theIters) {
        NamespacesImpl aNamespaces = new NamespacesImpl();
        Set<String> aSeenPrefixes = Sets.newHashSet();
        for (StatementIterator aIter : theIters) {
            for (Namespace ns : aIter.namespaces()) {
                // The first namespace seen for a prefix wins; later ones with the same prefix are
                // dropped.
                if (aSeenPrefixes.add(ns.prefix())) {
                    aNamespaces.add(ns);
                    // Collection stops once the set exceeds 100, so at most 101 namespaces are
                    // kept.
                    if (aNamespaces.size() > 100) {
                        return aNamespaces;
                    }
                }
            }
        }
        return aNamespaces;
    }

    @Override
    protected Statement computeNext() {
        // Loops so that empty iterators are skipped rather than ending iteration early.
        while (mCurr.hasNext() || mIndex < mIters.size()) {
            if (mCurr.hasNext()) {
                return mCurr.next();
            }
            else if (mIndex < mIters.size()) {
                mCurr = mIters.get(mIndex++);
            }
        }

        return endOfData();
    }

    @Override
    public void close() throws RuntimeException {
        Disposables.markReleased(this);
        // Closes every iterator, including those never reached.
        AutoCloser.close(mIters);
    }

    @Override
    public Namespaces namespaces() {
        return mNamespaces;
    }
}
