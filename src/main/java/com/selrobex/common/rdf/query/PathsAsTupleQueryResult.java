/*
 * Flattens a path query result into one stream of binding sets. For each path it emits the start
 * bindings if non-empty, then each edge's bindings, then the end bindings if non-empty, with an
 * empty binding set as a delimiter between consecutive paths. For example, two paths give S, e1,
 * e2, E, {}, S', e1', E'. hasNext does the stepping and buffers one tuple in mNextTuple; next
 * hands it out and clears the buffer, so repeated hasNext calls do not advance.
 */
package com.selrobex.common.rdf.query;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Wrap a {@link PathQueryResult} in a {@link SelectQueryResult}
 */
public class PathsAsTupleQueryResult implements SelectQueryResult {

    private final PathQueryResult mPaths;
    private final List<String> mVarNames;
    private BindingSet mNextTuple;
    private Path mCurrentPath;
    private Iterator<Edge> mEdgeIterator;
    private final BindingSet mDelimiter;
    private BindingSet mEndBindings;

    public PathsAsTupleQueryResult(final PathQueryResult thePaths) {
        mPaths = thePaths;
        mVarNames = createVariableNames(thePaths.getPathStartVariableNames(), thePaths.getEdgeVariableNames(), thePaths.getPathEndVariableNames());
        mDelimiter = BindingSets.empty();
    }

    /**
     * Orders columns as the extra start names, the first start name, the edge names, the first end
     * name, then the extra end names; start [s, a], edges [p], end [e, b] gives [a, s, p, e, b].
     * Element 0 of both start and end lists is read, so neither may be empty.
     */
    private List<String> createVariableNames(List<String> theStartNames, List<String> theEdgeNames, List<String> theEndNames) {
        List<String> aAll = Lists.newArrayListWithExpectedSize(theStartNames.size() + theEdgeNames.size() + theEndNames.size());
        if (theStartNames.size() > 1) {
            aAll.addAll(theStartNames.subList(1, theStartNames.size()));
        }
        aAll.add(theStartNames.get(0));
        aAll.addAll(theEdgeNames);
        aAll.add(theEndNames.get(0));
        if (theEndNames.size() > 1) {
            aAll.addAll(theEndNames.subList(1, theEndNames.size()));
        }
        return aAll;
    }

    @Nonnull
    @Override
    public List<String> variables() {
        return mVarNames;
    }

    @Override
    public void close() {
        mPaths.close();
    }

    @Override
    public boolean hasNext() {
        if (mNextTuple != null) {
            return true;
        }
        else {
            while(true) {
                if(mCurrentPath == null) {
                    if (mPaths.hasNext()) {
                        mCurrentPath = mPaths.next();
                        mEdgeIterator = mCurrentPath.getEdges().iterator();

                        // Saved here and emitted only after the last edge of this path; an empty
                        // set is never emitted.
                        if (mCurrentPath.getPathEndBindings().size() > 0) {
                            mEndBindings = mCurrentPath.getPathEndBindings();
                        }
                        // With non-empty start bindings the loop stops with them as the first
                        // tuple; otherwise it goes round again and takes the first edge.
                        if (mCurrentPath.getPathStartBindings().size() > 0) {
                            mNextTuple = mCurrentPath.getPathStartBindings();
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    if (mEdgeIterator.hasNext()) {
                        mNextTuple = mEdgeIterator.next().getBindings();
                    } else if(mEndBindings != null) {
                        mNextTuple = mEndBindings;
                        mEndBindings = null;
                    } else {
                        // The delimiter is emitted only when another path follows, so the stream
                        // ends without a trailing empty set.
                        mNextTuple = mPaths.hasNext() ? mDelimiter : null;
                        mCurrentPath = null;
                    }
                    break;
                }
            }
            return mNextTuple != null;
        }
    }

    @Override
    public BindingSet next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        BindingSet aNext = mNextTuple;
        mNextTuple = null;
        return aNext;
    }

    @Override
    public void remove() throws QueryExecutionFailure {
        throw new UnsupportedOperationException("This result set is immutable");
    }
}
