package com.selrobex.drasator.security.shiro;

import com.selrobex.common.rdf.query.Path;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

import shadow.com.google.common.google.common.collect.AbstractIterator;

/**
 * Wraps query results so that iterating them runs with a given Shiro subject bound to the current
 * thread.
 */
public class BoundSubjectQueryResults {

    /**
     * Return a query result using the supplied {@link Subject} for all operations on the {@link SelectQueryResult}
     *
     * @param theResults a query result
     * @param theSubject the subject
     * @return a query result using the supplied subject
     */
    public static SelectQueryResult withSubject(final SelectQueryResult theResults, final Subject theSubject) {
        return new SelectResults(theResults, theSubject);
    }

    /**
     * Return a query result using the supplied {@link Subject} for all operations on the {@link BooleanQueryResult}
     *
     * @param theResult a query result
     * @param theSubject the subject
     * @return a query result using the supplied subject
     */
    public static BooleanQueryResult withSubject(final BooleanQueryResult theResult, final Subject theSubject) {
        return new BooleanResults(theResult, theSubject);
    }

    /**
     * Return a query results which will execute under the supplied {@link Subject} for all operations on the {@link GraphQueryResult}
     *
     * @param theResult a query result
     * @param theSubject the subject
     * @return a query result using the supplied subject
     */
    public static GraphQueryResult withSubject(final GraphQueryResult theResult, final Subject theSubject) {
        return new GraphResults(theResult, theSubject);
    }

    /**
     * Return a query result using the supplied {@link Subject} for all operations on the {@link PathQueryResult}
     *
     * @param theResults a query result
     * @param theSubject the subject
     * @return a query result using the supplied subject
     */
    public static PathQueryResult withSubject(final PathQueryResult theResults, final Subject theSubject) {
        return new PathResults(theResults, theSubject);
    }


    /**
     * Binding is lazy. The subject is bound on the first computeNext, which AbstractIterator calls
     * from the first hasNext or next, and it stays bound past the end of the data until close.
     * Iteration and close must run on the same thread, or the restore reaches the wrong
     * ThreadContext.
     */
    private abstract static class WithSubject<T> extends AbstractIterator<T> implements QueryResult<T> {

        final QueryResult<T> mResult;

        private final Subject mSubject;

        private Subject mPrevSubject;

        private boolean mFirst = true;

        WithSubject(final QueryResult<T> theResult, final Subject theSubject) {
            mResult = theResult;
            mSubject = theSubject;
        }

        @Override
        protected T computeNext() {
            // The previous subject is saved only once, so later calls cannot overwrite it with
            // mSubject itself.
            if (mFirst) {
                mPrevSubject = ThreadContext.getSubject();
                ThreadContext.bind(mSubject);
            }

            mFirst = false;

            return mResult.hasNext() ? mResult.next() : endOfData();
        }

        @Override
        public void close() {
            // The underlying result is closed first, and the finally still restores the thread's
            // subject if that close throws.
            try {
                mResult.close();
            } finally {
                // If iteration never started, nothing was bound and the thread is left as it is.
                // With no saved subject because none was bound before, the thread is left with no
                // subject instead of binding null.
                if (mFirst) {
                    // nothing to restore
                }
                else if (mPrevSubject == null) {
                    ThreadContext.unbindSubject();
                }
                else {
                    ThreadContext.bind(mPrevSubject);
                }
            }
        }
    }

    static final class SelectResults extends WithSubject<BindingSet> implements SelectQueryResult {

        SelectResults(final SelectQueryResult theResult, final Subject theSubject) {
            super(theResult, theSubject);
        }

        @Override
        public List<String> variables() throws QueryExecutionFailure {
            // This cast holds because the constructor accepts only a SelectQueryResult; the casts
            // in the other subclasses rest on their constructors the same way.
            return ((SelectQueryResult)mResult).variables();
        }
    }

    static final class BooleanResults extends WithSubject<Boolean> implements BooleanQueryResult {

        BooleanResults(final BooleanQueryResult theResult, final Subject theSubject) {
            super(theResult, theSubject);
        }
    }

    static final class GraphResults extends WithSubject<Statement> implements GraphQueryResult {

        GraphResults(final GraphQueryResult theResult, final Subject theSubject) {
            super(theResult, theSubject);
        }

        @Nonnull
        @Override
        public Namespaces namespaces() {
            return ((GraphQueryResult)mResult).namespaces();
        }
    }

    static final class PathResults extends WithSubject<Path> implements PathQueryResult {

        PathResults(final PathQueryResult theResult, final Subject theSubject) {
            super(theResult, theSubject);
        }

        @Override
        public List<String> getPathStartVariableNames() {
            return ((PathQueryResult)mResult).getPathStartVariableNames();
        }

        @Override
        public List<String> getPathEndVariableNames() {
            return ((PathQueryResult)mResult).getPathEndVariableNames();
        }

        @Override
        public List<String> getEdgeVariableNames() {
            return ((PathQueryResult)mResult).getEdgeVariableNames();
        }
    }
}
