/*
 * Supplies skipping iterators over start node ids that also report a context for the node last
 * returned. The static factories build a fixed single node, an empty source, an adapter over
 * element iterators, and two wrappers that join or filter another StartNodeIterator against an
 * index of UnaryCount entries. The wrappers pull nodes from the wrapped iterator and drive one
 * shared index iterator forward, rewinding it with reset() whenever the next lookup target would
 * sort before the index's current position. close() on a wrapper closes both the wrapped iterator
 * and the index.
 */
package com.selrobex.drasator.query.paths;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.common.primitives.ResettableLongIterator;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.plan.eval.operator.Operator;

import java.util.NoSuchElementException;
import java.util.function.LongFunction;
import java.util.function.ToLongFunction;

/**
 * Skipping iterator over start node ids which also reports the {@link StartNodeIterator#getCurrentContext() context}
 * of the node last returned.
 */
public interface StartNodeIterator extends SkippingLongIterator, ResettableLongIterator, ContextAware {

    void close();

    Operator getOperator();

    /**
     * Single-node iterator whose context is fixed from the start, so getCurrentContext() returns
     * it even before next() and after exhaustion.
     */
    static StartNodeIterator singleton(long node, long context) {
        final ResettableLongIterator singleton = LongIterators.singleton(node);
        return new StartNodeIterator() {
            @Override
            public void close() {

            }

            @Override
            public Operator getOperator() {
                return null;
            }

            @Override
            public boolean skipTo(long theValue) {
                // skipTo never consumes the node when it is at or after the target: with node 5,
                // skipTo(3) returns true and next() still yields 5, while skipTo(7) consumes 5 and
                // returns false, leaving the iterator empty.
                if (singleton.hasNext()) {
                    if (theValue <= node) {
                        return true;
                    }
                    else {
                        singleton.next();
                    }
                }
                return false;
            }

            @Override
            public void reset() {
                singleton.reset();
            }

            @Override
            public long peek() {
                if (singleton.hasNext()) {
                    return node;
                }
                throw new NoSuchElementException();
            }

            @Override
            public boolean hasNext() {
                return singleton.hasNext();
            }

            @Override
            public long next() {
                return singleton.next();
            }

            @Override
            public long getCurrentContext() {
                return context;
            }
        };
    }

    /**
     * theGetElement turns a skip target id into an element for the element iterator's own skipTo,
     * and theGetX turns each element reached back into a node id.
     */
    static <T extends SupportsContext> StartNodeIterator fromElements(SkippingIterator<T> theIter, ToLongFunction<T> theGetX, LongFunction<T> theGetElement, boolean theWithContexts) {
        return new FromElementsIterator<>(theIter, theGetX, theGetElement, theWithContexts);
    }

    /**
     * For each node of theIterator, every index entry found for that node (and for its context
     * when non-zero) is emitted, so one node may be returned several times with different
     * contexts, or not at all.
     */
    static StartNodeIterator withContexts(StartNodeIterator theIterator,
                                                 SkippingIterator<UnaryCount> theNodesInContexts) {
        return new ContextJoinedStartNodeIterator(theIterator, theNodesInContexts);
    }

    /**
     * Only nodes of theIterator that have a matching index entry pass through, and they keep
     * theIterator's own context.
     */
    static StartNodeIterator filtered(StartNodeIterator theIterator, SkippingIterator<UnaryCount> theNodesInContexts) {
        return new FilteredStartNodeIterator(theIterator, theNodesInContexts);
    }

    /**
     * Exhausted from the start; reset() has nothing to restore and the reported context is always
     * 0.
     */
    static StartNodeIterator empty() {
        return new StartNodeIterator() {

            @Override
            public void close() {

            }

            @Override
            public Operator getOperator() {
                return null;
            }

            @Override
            public boolean skipTo(long theValue) {
                return false;
            }

            @Override
            public void reset() {

            }

            @Override
            public long peek() {
                throw new NoSuchElementException();
            }

            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public long next() {
                throw new NoSuchElementException();
            }

            @Override
            public long getCurrentContext() {
                return 0L;
            }
        };
    }

    class ContextJoinedStartNodeIterator extends AbstractSkippingLongIterator implements StartNodeIterator {

        final SkippingIterator<UnaryCount> mNodesInContexts;

        /**
         * Entries for the node being expanded; computeNext() drains them before the next node is
         * looked up.
         */
        SkippingIterator<UnaryCount> mCurrentNodes = SkippingIterators.emptyIterator();

        /**
         * Context of the entry last returned; set back to 0 once the current node's entries run
         * out.
         */
        long mCurrentContext = 0;

        final StartNodeIterator mIterator;

        /**
         * Bound of the previous lookup, compared with each new target to decide whether the shared
         * index has to be rewound.
         */
        UnaryCount mLastTarget = UnaryCounts.create(0,0,-2);

        ContextJoinedStartNodeIterator(StartNodeIterator theIterator, SkippingIterator<UnaryCount> theNodesInContexts) {
            mNodesInContexts = theNodesInContexts;
            mIterator = theIterator;
        }

        @Override
        public Operator getOperator() {
            return mIterator.getOperator();
        }

        @Override
        public long computeSkipTo(long target) {
            if (!mIterator.skipTo(target)) {
                return endOfData();
            }

            long skippedTo = mIterator.next();

            mCurrentNodes = lookup(skippedTo, mIterator.getCurrentContext());

            // If the node skipped to has no entries, computeNext() moves on to later nodes, so the
            // value returned may be larger than the node the wrapped iterator landed on.
            return computeNext();
        }

        @Override
        protected long computeNext() {
            while (true) {
                if (mCurrentNodes.hasNext()) {
                    UnaryCount next = mCurrentNodes.next();

                    mCurrentContext = next.getContext();
                    return next.getX();
                }

                // Reached only after the current node's entries are exhausted, so the context no
                // longer belongs to any returned value.
                mCurrentContext = 0;

                if (!mIterator.hasNext()) {
                    return endOfData();
                }

                mCurrentNodes = lookup(mIterator.next(), mIterator.getCurrentContext());
            }
        }

        private SkippingIterator<UnaryCount> lookup(long node, long context) {
            // A zero context is replaced by -2 in the target; any other context is kept, narrowing
            // the lookup to that context.
            UnaryCount target = UnaryCounts.create(node,0, context == 0 ? -2 : context);

            // The index only moves forward, so when the target sorts before the previous bound the
            // wanted entries may already lie behind the cursor and the index is rewound first.
            if (mNodesInContexts.comparator().compare(target, mLastTarget) < 0) {
                mNodesInContexts.reset();
            }

            if (!mNodesInContexts.skipTo(target)) {
                return SkippingIterators.emptyIterator();
            }

            UnaryCount skippedTo = mNodesInContexts.next();
            // Landing on a different node has consumed that entry through next(); the maximal
            // bound forces the next lookup to reset, so the consumed entry can still be found for
            // a later node.
            if (skippedTo.getX() != node) {
                mLastTarget = UnaryCounts.create(Long.MAX_VALUE, 0, -2);
                return SkippingIterators.emptyIterator();
            }

            // The bound marks where this node's entries end: the next node id when no context was
            // given, otherwise the next context of the same node.
            mLastTarget = increment(node, context);

            // The entry already taken by next() is put back in front of a lazy view over the rest
            // of the index up to the bound; that view shares the index cursor with later lookups.
            return SkippingIterators.prepend(skippedTo, SkippingIterators.iterateUntil(mNodesInContexts, mLastTarget));
        }

        private UnaryCount increment(long node, long context) {
            return context == 0 ? UnaryCounts.create(node + 1, 0, -2) : UnaryCounts.create(node, 0, context + 1);
        }

        @Override
        protected void performReset() {
            mIterator.reset();
            mCurrentNodes = SkippingIterators.emptyIterator();
            mCurrentContext = 0;
            // Restoring the initial bound together with rewinding both iterators makes the first
            // lookup after a reset start from the beginning of the index.
            mLastTarget = UnaryCounts.create(0,0,-2);
            mNodesInContexts.reset();
        }

        @Override
        public void close() {
            AutoCloser.close(mIterator, mNodesInContexts);
            mCurrentNodes = SkippingIterators.emptyIterator();
            mCurrentContext = 0;
            mLastTarget = UnaryCounts.create(0,0,-2);
        }

        @Override
        public long getCurrentContext() {
            return mCurrentContext;
        }
    }

    class FilteredStartNodeIterator extends AbstractSkippingLongIterator implements StartNodeIterator {

        /**
         * The index that is pushed through in order to ensure that there is a record in each of the contexts of the node
         */
        final SkippingIterator<UnaryCount> mNodesInContexts;

        /**
         * @see #getCurrentContext()
         */
        final StartNodeIterator mIterator;

        /**
         * Last entry consumed from the index, or a maximal value after a failed skip, so that the
         * next lookup rewinds the index.
         */
        UnaryCount mLastTarget = UnaryCounts.create(0,0,-2);

        FilteredStartNodeIterator(StartNodeIterator theIterator, SkippingIterator<UnaryCount> theNodesInContexts) {
            mNodesInContexts = theNodesInContexts;
            mIterator = theIterator;
        }

        @Override
        public Operator getOperator() {
            return mIterator.getOperator();
        }

        @Override
        public long computeSkipTo(long target) {
            if (!mIterator.skipTo(target)) {
                return endOfData();
            }

            long skippedTo = mIterator.next();

            if (lookup(skippedTo, mIterator.getCurrentContext())) {
                return skippedTo;
            }

            // When the node skipped to has no entry, later nodes are tried, so the result may
            // exceed it.
            return computeNext();
        }

        @Override
        protected long computeNext() {
            while (true) {

                if (!mIterator.hasNext()) {
                    return endOfData();
                }

                long next = mIterator.next();

                if (lookup(next, mIterator.getCurrentContext())) {
                    return next;
                }
            }
        }

        private boolean lookup(long node, long context) {
            UnaryCount target = UnaryCounts.create(node,0, context == 0 ? -2 : context);

            // Uses <= because an entry equal to the target may already have been consumed by
            // next() in a previous lookup; rewinding lets it be found again.
            if (mNodesInContexts.comparator().compare(target, mLastTarget) <= 0) {
                mNodesInContexts.reset();
            }

            if (!mNodesInContexts.skipTo(target)) {
                mLastTarget = UnaryCounts.create(Long.MAX_VALUE, 0, -2);
                return false;
            }

            mLastTarget = mNodesInContexts.next();

            // skipTo stops at the first entry not before the target, which may belong to a later
            // node, so only an equal x counts as a match.
            return mLastTarget.getX() == node;
        }

        @Override
        protected void performReset() {
            mIterator.reset();
            mNodesInContexts.reset();
            mLastTarget = UnaryCounts.create(0,0,-2);
        }

        @Override
        public void close() {
            AutoCloser.close(mIterator, mNodesInContexts);

            mLastTarget = UnaryCounts.create(0,0,-2);
        }

        @Override
        public long getCurrentContext() {
            // Context comes straight from the wrapped iterator, since filtering never changes
            // which node or context is current.
            return mIterator.getCurrentContext();
        }
    }

    class FromElementsIterator<T extends SupportsContext> extends AbstractSkippingLongIterator implements StartNodeIterator {

        private final SkippingIterator<T> mElements;

        private final ToLongFunction<T> mGetX;

        private final LongFunction<T> mGetElement;

        private final boolean mWithContexts;

        private long mCurrentContext;

        FromElementsIterator(SkippingIterator<T> theElements,
                             ToLongFunction<T> theGetX,
                             LongFunction<T> theGetElement,
                             boolean theWithContexts) {
            mElements = theElements;
            mGetX = theGetX;
            mGetElement = theGetElement;

            mWithContexts = theWithContexts;
            // Starts at -3 when contexts are tracked and at 0 otherwise; close() and
            // performReset() restore the same value.
            mCurrentContext = theWithContexts ? -3L : 0L;

        }

        @Override
        public Operator getOperator() {
            return null;
        }

        @Override
        public long computeSkipTo(long theValue) {

            // The target id is turned into an element so the element iterator can skip by its own
            // ordering, and the element reached is mapped back to an id, which may be larger than
            // theValue.
            T aTarget = mGetElement.apply(theValue);
            if (mElements.skipTo(aTarget)) {
                T aResult = mElements.next();
                // Without contexts the context stays at its initial 0 for every element.
                if (mWithContexts) {
                    mCurrentContext = aResult.getContext();
                }
                return mGetX.applyAsLong(aResult);
            }

            return endOfData();
        }

        @Override
        protected long computeNext() {
            if (mElements.hasNext()) {
                T aNext = mElements.next();
                if (mWithContexts) {
                    mCurrentContext = aNext.getContext();
                }
                return mGetX.applyAsLong(aNext);
            }

            return endOfData();
        }

        @Override
        public void close() {
            mElements.close();
            mCurrentContext = mWithContexts ? -3L : 0L;
        }

        @Override
        protected void performReset() {
            mElements.reset();
            mCurrentContext = mWithContexts ? -3L : 0L;
        }

        @Override
        public long getCurrentContext() {
            return mCurrentContext;
        }
    }
}
