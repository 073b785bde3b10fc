/*
 * Enumerates, for each start node from the provider, the start itself followed by each distinct
 * node adjacent to it, giving zero-or-one-step reachability. A pending value in mNext, with
 * Long.MIN_VALUE meaning none, and a two-state machine drive hasNext(): ReturnStart pulls the next
 * start, and ReturnNeighbor drains that start's adjacency iterator, skipping nodes already in the
 * per-start seen set. For example, start 5 with neighbours 7, 5, 7 yields 5 then 7.
 */
package com.selrobex.drasator.query.paths;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.impl.OpBasedStartNodeIterator;

import java.util.NoSuchElementException;

public class PathZeroOrOneIteratorImpl<P extends PathStartIteratorProvider>
    implements ReachableNodeIterator, ContextAware {

    enum ZeroOrOneState {
        ReturnStart,
        ReturnNeighbor;
    }

    private final P mStartNodeIterator;

    private long mCurrentStart;
    private CloseableLongIterator mNeighbors = null;
    private final LongSet mSeenNodes;

    /**
     * Long.MIN_VALUE means no value is pending, so a node id equal to it cannot be returned.
     */
    private long mNext = Long.MIN_VALUE;
    private ZeroOrOneState mState;


    public PathZeroOrOneIteratorImpl(P theStartNodeIteration) {
        mStartNodeIterator = theStartNodeIteration;
        mCurrentStart = Long.MIN_VALUE;
        mState = ZeroOrOneState.ReturnStart;
        mSeenNodes = new LongHashSet();
    }

    @Override
    public long getCurrentContext() {
        return mStartNodeIterator.getCurrentContext();
    }

    @Override
    public long getCurrentStart() {
        return mCurrentStart;
    }

    @Override
    public boolean skipTo(long theTarget) {
        // No skip is needed while the current start is already at or past the target.
        if (mCurrentStart >= theTarget) {
            return hasNext();
        }
        else {
            mNext = Long.MIN_VALUE;
            if (!mStartNodeIterator.skipTo(theTarget)) {
                mCurrentStart = Long.MIN_VALUE;
                return false;
            }
            else {
                mCurrentStart = mStartNodeIterator.next();
                if (mNeighbors != null) {
                    mNeighbors.close();
                    mNeighbors = null;
                }
                mSeenNodes.clear();
                // The new start is queued as the pending value and marked seen, so its neighbours
                // skip it.
                mSeenNodes.add(mCurrentStart);
                mNext = mCurrentStart;
                mState = ZeroOrOneState.ReturnNeighbor;
                // True is returned without further checks because a start value is now pending.
                return true;
            }
        }
    }

    @Override
    public long peek() {
        if (!hasNext()) {
            // if there is no next, we will throw a NoSuchElement
            throw new NoSuchElementException();
        }
        else {
            return mNext;
        }
    }

    @Override
    public boolean hasNext() {
        while (true) {
            if (mNext != Long.MIN_VALUE) {
                return true;
            }

            switch (mState) {
                case ReturnStart:
                    if (mStartNodeIterator.hasNext()) {
                        mState = ZeroOrOneState.ReturnNeighbor;
                        mNext = mCurrentStart = mStartNodeIterator.next();
                        mSeenNodes.add(mCurrentStart);
                        return true;
                    }
                    else {
                        // if we fail to find the next start node, fail
                        mNext = Long.MIN_VALUE;
                        return false;
                    }

                case ReturnNeighbor:
                    // now try for the next value from the neighbor list
                    mNeighbors = mNeighbors == null ? mStartNodeIterator.getIteratorOverAdjacentNodes(mCurrentStart) : mNeighbors;
                    while (mNeighbors.hasNext()) {
                        long aNeighbor = mNeighbors.next();
                        if (mSeenNodes.add(aNeighbor)) {
                            mNext = aNeighbor;
                            return true;
                        }
                    }
                    mNeighbors.close();
                    mNeighbors = null;
                    mState = ZeroOrOneState.ReturnStart;
                    // seen nodes are tracked per start node
                    mSeenNodes.clear();
                    // go on with the loop to the next iteration
            }
        }
    }

    @Override
    public long next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return consume();
    }

    private long consume() {
        long aNext = mNext;
        mNext = Long.MIN_VALUE;
        return aNext;
    }

    @Override
    public void reset() {
        mStartNodeIterator.reset();
        mCurrentStart = Long.MIN_VALUE;
        mNext = Long.MIN_VALUE;
        mNeighbors = null;
        mState = ZeroOrOneState.ReturnStart;
        mSeenNodes.clear();
    }

    @Override
    public void close() {
        mStartNodeIterator.close();
        if (mNeighbors != null) {
            mNeighbors.close();
        }
    }

    @Override
    public Operator getStartOperator() {
        // Providers that are not OpBasedStartNodeIterator yield null, so callers must handle a
        // null operator.
        return mStartNodeIterator instanceof OpBasedStartNodeIterator ? ((OpBasedStartNodeIterator) mStartNodeIterator).getOperator() : null;
    }
}
