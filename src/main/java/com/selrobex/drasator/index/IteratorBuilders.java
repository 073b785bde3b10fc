/*
 * Builds skipping iterators over unary, binary, ternary and context indexes from first, second and
 * third component values plus a QuadContexts selection, where a component value of 0 means
 * unbound. Callers set components through the fluent setters and then call iterator(), which
 * returns empty for an empty context set, validates the components against the index order,
 * rewrites wildcard contexts to the reader's single context when there is one, and then calls the
 * subclass build(). Context-first builders walk the requested contexts one at a time through
 * ContextSkippingIterator. Context-last builders read one key range and then either filter it by
 * context or merge per-context iterators read from the flipped, context-first order.
 */
package com.selrobex.drasator.index;

import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.plan.eval.ExecutionContext;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BiFunction;
import java.util.function.LongFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * Creation methods for various different types of iterator builders.
 * <p>
 * The majority of iterator implementations here are implemented in terms of logical iterators. Currently, there are two
 * primary types of logical iterators, one which can skip over contexts and one that treats all contexts as a single
 * logical iterator. This ensures that when the iterators are invoked, they do the minimal amount of work possible.
 * See the additional documentation on each type of iterator builder for additional information.
 */
public class IteratorBuilders {
    /**
     * Turns an unbound component (0) into the largest possible value so it can serve as an
     * inclusive upper bound; for example, x=0 yields Long.MAX_VALUE and x=5 stays 5, giving the
     * range [5, 5] when bound and [0, MAX] when not.
     */
    private static long anyToMax(long theValue) {
        return theValue == 0L ? Long.MAX_VALUE : theValue;
    }

    /**
     * Builds the membership test used to filter a context-last scan. An element passes only if its
     * context is in the included array and, when there are exclusions, not in the excluded set.
     */
    private static Predicate<SupportsContext> inContexts(QuadContexts contexts) {
        // The included array is copied into a hash set once, so each per-element test is a set
        // lookup rather than an array scan.
        LongSet cxtSet = LongScatterSet.from(contexts.included);

        // With no exclusions the predicate skips the second lookup entirely.
        if (contexts.excluded.isEmpty())
            return theObject -> cxtSet.contains(theObject.getContext());
        else {
            return theObject -> cxtSet.contains(theObject.getContext()) && !contexts.excluded.contains(theObject.getContext());
        }
    }

    /**
     * Wraps the iterator only when there is something to exclude, so the common case adds no
     * filtering layer.
     */
    private static <T extends SupportsContext> SkippingIterator<T> excludeContexts(SkippingIterator<T> base, QuadContexts c) {
        return c.excluded.isEmpty()
               ? base
               : SkippingIterators.filter(base, q -> !c.excluded.contains(q.getContext()));
    }

    /**
     * Keeps only elements whose hasContext() is true. It is used when the sole included context is
     * 0.
     */
    private static <T extends SupportsContext> SkippingIterator<T> excludeDefault(SkippingIterator<T> base, QuadContexts c) {
        return SkippingIterators.filter(base,SupportsContext::hasContext);
    }

    /**
     * Abstract base builder class; provides normalization of set context values and some helper delegate methods that
     * subclasses must implement.
     *
     * @param <T> The implementation type of this logical iterator
     */
    private abstract static class AbstractIteratorBuilder<T extends SupportsContext> implements IteratorBuilder<T> {
        /** The first component. */
        protected long x = 0L;
        /** The second component. */
        protected long y = 0L;
        /** The third component. */
        protected long z = 0L;

        /** The context component(s) */
        protected QuadContexts c = QuadContexts.NO_CONTEXT;

        /** The index to query for data */
        protected final NaryIndex<T> mIndex;

        /** The index for quickly providing context information. This may be null for, e.g. {@link ContextIndex}es and {@code UnaryIndexes} */
        final IteratorBuilder<ContextCount> mContextIteratorBuilder;

        /**
         * Context value reported by the reader at construction. iterator() tests it against -1 and
         * -2, and any value other than -2 replaces a wildcard context selection.
         */
        final long mSingleContext;

        /**
         * Read options passed to every index iterator this builder opens, including the
         * per-context iterators created for unions.
         */
        final ReadOptions mReadOpts;

        /**
         * Cancellation check forwarded to each index read.
         */
        protected final CancelCheck mCancelCheck;

        /**
         * Reader used to learn which index orders exist and to create the context-first builders
         * that unions need.
         */
        final IndexReader mReader;

        /**
         * Used by builders that never call getContextIterator() on a wildcard, so no context
         * builder is supplied.
         */
        AbstractIteratorBuilder(IndexReader theReader, NaryIndex<T> theIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            this(theReader, theIndex, null, theReadOptions, theCheck);
        }

        AbstractIteratorBuilder(IndexReader theReader, NaryIndex<T> theIndex, IteratorBuilder<ContextCount> theContextIteratorBuilder, ReadOptions theReadOptions, CancelCheck theCheck) {
            mReader = theReader;
            mIndex = theIndex;
            mContextIteratorBuilder = theContextIteratorBuilder;
            // The reader's single-context value is captured once. Later changes to the reader do
            // not affect an existing builder.
            mSingleContext = theReader.getSingleContext();
            mReadOpts = theReadOptions;
            mCancelCheck = theCheck;
        }

        /**
         * Check that the provided x,y,z values make sense given the index's order
         */
        protected abstract void checkArguments();

        /**
         * Called by iterator() only after checkArguments() has passed and the contexts have been
         * normalized. Subclasses may therefore rely on c being non-empty and included[0] existing.
         */
        protected abstract SkippingIterator<T> build();

        /**
         * Return an iterator for the values in this builder. The context values of this builder may be normalized
         * by this call.
         *
         * @return the iterator over the values in this builder.
         */
        @Override
        public final SkippingIterator<T> iterator() {
            // An empty context selection can match nothing, so no index is opened and
            // checkArguments() is skipped.
            if (c.isEmpty())
                return SkippingIterators.emptyIterator();

            // Throws IllegalArgumentException before any index access when the bound components do
            // not form a usable prefix of the index order.
            checkArguments();

            // special case for dbs that just want just the default graph
            if (mSingleContext == -1 && c.included[0] == ID.ALL_NAMED_GRAPHS[0])
                return SkippingIterators.emptyIterator();

            // When the reader reports one context (anything but -2), a wildcard selection is
            // narrowed to that context while keeping its exclusions. The field c is overwritten
            // here, so later calls to iterator() see the normalized value.
            if (mSingleContext != -2 && c.isWildcard()) {
                c = QuadContexts.of(new long[] {mSingleContext}, c.excluded.toArray());
                // Excluding the reader's only context leaves nothing to return.
                if (c.isEmpty())
                    return SkippingIterators.emptyIterator();
            }

            // Exclusions are applied after build() for every built iterator. build() therefore
            // only needs to honour the included side.
            SkippingIterator<T> base = build();
            return c.excluded.isEmpty() ? base : excludeContexts(base, c);
        }

        /**
         * Setters only record values. Validation is deferred to iterator(), so components may be
         * set in any order and overwritten before then.
         */
        @Override
        public IteratorBuilder<T> first(long theX) {
            this.x = theX;
            return this;
        }

        @Override
        public IteratorBuilder<T> second(long theY) {
            this.y = theY;
            return this;
        }

        @Override
        public IteratorBuilder<T> third(long theZ) {
            this.z = theZ;
            return this;
        }

        /**
         * The selection stored here may be replaced by iterator() during normalization.
         */
        @Override
        public IteratorBuilder<T> contexts(QuadContexts contexts) {
            this.c = contexts;
            return this;
        }

        boolean isSingleContext() {
            return c.isSingleton();
        }

        boolean isWildcardContext() {
            return c.isWildcard();
        }

        /**
         * Produces the sequence of contexts that ContextSkippingIterator walks. A wildcard
         * selection is read from the context index so that only contexts that actually hold data
         * are visited. An explicit selection simply iterates the included array.
         */
        SkippingLongIterator getContextIterator() {
            if (isWildcardContext()) {
                assert mContextIteratorBuilder != null : "The context index should be set for context-first index orders";
                // The context builder receives the same selection, so its own normalization and
                // exclusions shape the list of contexts.
                final SkippingIterator<ContextCount> aSkippingIterator = mContextIteratorBuilder.contexts(c).iterator();
                // A Guava peeking view is layered over the same skipping iterator so peek() can be
                // answered without consuming an element through next().
                final PeekingIterator<ContextCount> aPeekingIterator = Iterators.peekingIterator(aSkippingIterator);

                return new SkippingLongIterator() {
                    @Override
                    public long next() {
                        return aSkippingIterator.next().getContext();
                    }

                    @Override
                    public boolean hasNext() {
                        return aSkippingIterator.hasNext();
                    }

                    @Override
                    public long peek() {
                        return aPeekingIterator.peek().getContext();
                    }

                    @Override
                    public boolean skipTo(long theValue) {
                        // The context index is positioned by building a ContextCount probe that
                        // holds the target context with a count of 1. The long target is thereby
                        // translated into that index's element type.
                        return aSkippingIterator.skipTo(ContextCounts.create(1L, theValue));
                    }

                    @Override
                    public void reset() {
                        aSkippingIterator.reset();
                    }

                    @Override
                    public void close() {
                        aSkippingIterator.close();
                    }
                };
            }
            else {
                // When contexts are enumerated explicitly, QuadContexts carries no exclusions, so
                // the array alone is the full selection.
                assert c.excluded.isEmpty();
                return LongIterators.forArray(c.included);
            }
        }

        /**
         * Narrows a context-last scan to the selected contexts. The supplier is invoked only on
         * branches that need the full scan, so the union branch never opens the base iterator.
         * There are four routes: no narrowing when every graph or the reader's single context is
         * asked for; a hasContext filter when the sole included context is 0; a merge of
         * per-context reads when the flipped context-first order exists and the list is short; and
         * a predicate filter otherwise.
         */
        SkippingIterator<T> filterContextsIfNecessary(Supplier<SkippingIterator<T>> theIter) {
            // The context-first twin of this order is found by flipping the context position. It
            // is only usable if the reader reports that order.
            final IndexOrder aOrder = mIndex.order();
            final IndexOrder aContextFirst = aOrder.flipContext();

            assert aOrder.isContext() || !aOrder.isContextFirst();

            // Asking for all graphs, or for the one context the store holds, means every row
            // already qualifies.
            if (Arrays.equals(ID.ALL_GRAPHS, c.included) || (c.isSingleton() && c.included[0] == mSingleContext)) {
                // we're querying all the graphs anyway
                return theIter.get();
            }

            else if (c.included.length == 1 && c.included[0] == 0L) {
                // A lone context of 0 is handled by dropping elements that report no context.
                return excludeDefault(theIter.get(), c);
            }
            else if (mReader.getOrders().contains(aContextFirst) && c.included.length < ExecutionContext.NARY_GRAPH_UNION_THRESHOLD) {
                // The union branch is taken only when the included list is below
                // ExecutionContext.NARY_GRAPH_UNION_THRESHOLD. Each context costs a separate index
                // read, so long lists fall through to the single filtered scan instead.
                assert c.excluded.isEmpty() : "QuadContexts must guarantee that when the included contexts are explicitly enumerated, the excluded set is empty";
                // Each context becomes a bounded read of the context-first order. The reads are
                // merged under this index's own comparator, so the result keeps the context-last
                // ordering callers expect.
                return unionContextPartitionedIterators(mIndex.comparator(), aOrder, inc(aOrder), createFixedContextIterator(aContextFirst, mIndex.comparator()), c.included);
            }
            else {
                // Fallback: a full scan of the range, testing each element's context against the
                // selection.
                return SkippingIterators.filter(theIter.get(), inContexts(c));
            }
        }

        /**
         * Returns a function that, given a context and an element, builds the smallest key past
         * every element sharing that element's leading components, placed in the given context.
         * FixedContextIterator uses it when a skip target lies in a later context.
         */
        abstract BiFunction<Long, T, T> inc(IndexOrder theOrder);

        /**
         * Returns a factory mapping one context to an iterator over the context-first order, bound
         * to the same x, y and z and to that context alone. Its comparator is the context-last
         * index comparator, so it can take part in the union.
         */
        private LongFunction<SkippingIterator<T>> createFixedContextIterator(IndexOrder theOrder, Comparator<T> theIndexComparator) {
            final BiFunction<Long, T, T> aSetCxtFunc = IndexUtils.setContext(theOrder);

            return cxt -> {
                // A new builder is created per context, so each context gets its own argument
                // check, normalization and underlying read.
                final SkippingIterator<T> aContextFirstIterator = IteratorBuilder
                        .create(mReader, theOrder, IteratorBuilder.CountsRequired.Yes, mReadOpts, mCancelCheck)
                        .first(x).second(y).third(z).contexts(QuadContexts.of(cxt)).iterator();

                return new AbstractSkippingIterator<T>(theIndexComparator) {
                    @Override
                    protected T computeNext() {
                        return aContextFirstIterator.hasNext() ? aContextFirstIterator.next() : endOfData();
                    }

                    @Override
                    protected T computeSkipTo(T theTarget) {
                        // Skip targets come from the union in context-last form and may carry
                        // another context. The target's context is overwritten with this
                        // iterator's context before seeking, and null is returned when the inner
                        // skip fails.
                        return aContextFirstIterator.skipTo(aSetCxtFunc.apply(cxt, theTarget))
                                ? aContextFirstIterator.next()
                                : null;
                    }

                    @Override
                    protected void performReset() {
                        aContextFirstIterator.reset();
                    }

                    @Override
                    public void close() {
                        // The base state is closed before the inner read is released.
                        super.close();

                        aContextFirstIterator.close();
                    }
                };
            };
        }
    }

    /**
     * Walks the requested contexts over a context-first unary index. For each context it returns
     * the entries with the given x, or every x when x is unbound.
     */
    static class ContextSkippingUnaryIterator extends ContextSkippingIterator<UnaryCount, MutableUnaryCount> {
        private ContextSkippingUnaryIterator(NaryIndex<UnaryCount> theIndex, long theX, SkippingLongIterator theContexts, ReadOptions theReadOptions, CancelCheck theCheck) {
            // The index is opened unbounded. Positioning within each context comes entirely from
            // skipping to the begin bound.
            super(theIndex.iterator(theReadOptions, theCheck), createBegin(theX), createEnd(theX), theContexts);

            assert theIndex.order().isContextFirst();
        }

        /**
         * Lower bound with count 0 and a context of -1. The context is overwritten via
         * updateContext whenever a new context is entered.
         */
        private static MutableUnaryCount createBegin(long theX) {
            return UnaryCounts.mutable(theX, 0, -1);
        }

        /**
         * Upper bound with count Long.MAX_VALUE, so every count for the chosen x falls inside. An
         * unbound x widens the range to every x.
         */
        private static MutableUnaryCount createEnd(long theX) {
            return UnaryCounts.mutable(anyToMax(theX), Long.MAX_VALUE, -1);
        }

        @Override
        protected void updateContext(MutableUnaryCount theElement, long theContext) {
            theElement.setContext(theContext);
        }
    }

    /**
     * Context-skipping walk over a context-first binary index. The range inside each context is
     * built from the given components.
     */
    static class ContextSkippingBinaryIterator extends ContextSkippingIterator<BinaryCount, MutableBinaryCount> {
        private ContextSkippingBinaryIterator(NaryIndex<BinaryCount> theIndex, long theX, long theY, long theZ, SkippingLongIterator theContexts, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theIndex.iterator(theReadOptions, theCheck), createBegin(theX, theY, theZ), createEnd(theX, theY, theZ), theContexts);

            assert theIndex.order().isContextFirst();
        }

        private static MutableBinaryCount createBegin(long theX, long theY, long theZ) {
            return BinaryCounts.mutable(theX, theY, theZ);
        }

        /**
         * Each unbound component becomes Long.MAX_VALUE in the end bound. For example, x=4, y=0
         * gives the range [4, 0, 0] to [4, MAX, MAX] in every context.
         */
        private static MutableBinaryCount createEnd(long theX, long theY, long theZ) {
            return BinaryCounts.mutable(anyToMax(theX), anyToMax(theY), anyToMax(theZ));
        }

        @Override
        protected void updateContext(MutableBinaryCount theElement, long theContext) {
            theElement.setContext(theContext);
        }
    }

    /**
     * Efficiently returns quads for context first indexes when the user requests a subset of the possible contexts
     * for a specific term.
     */
    static class ContextSkippingQuadIterator extends ContextSkippingIterator<Quad, MutableQuad> {
        /**
         * Takes an already-opened iterator instead of an index, so the sampling builder can pass
         * in a sampling iterator.
         */
        private ContextSkippingQuadIterator(final SkippingIterator<Quad> iter, final long theX, final long theY, final long theZ, final SkippingLongIterator theContexts) {
            super(iter, createBegin(theX, theY, theZ), createEnd(theX, theY, theZ), theContexts);
        }

        private static MutableQuad createBegin(long theX, long theY, long theZ) {
            return Quads.mutable(theX, theY, theZ);
        }

        /**
         * Unbound components widen to Long.MAX_VALUE. For example, (5, 0, 0) gives the per-context
         * range (5, 0, 0) to (5, MAX, MAX).
         */
        private static MutableQuad createEnd(long theX, long theY, long theZ) {
            return Quads.mutable(anyToMax(theX), anyToMax(theY), anyToMax(theZ));
        }

        @Override
        protected void updateContext(MutableQuad theElement, long theContext) {
            theElement.setContext(theContext);
        }
    }

    /**
     * Iterates a context-first index one context at a time. For each context it takes from the
     * shared context iterator, it copies that context into the mutable begin and end bounds, skips
     * the index to the begin bound and returns elements until one passes the end bound. That first
     * out-of-range element is kept and reused as the candidate for the next context. mIter and
     * mContexts are owned by this iterator, which resets and closes them.
     */
    private abstract static class ContextSkippingIterator<T extends SupportsContext, M extends T> extends AbstractSkippingIterator<T> {
        protected final SkippingIterator<T> mIter;
        protected final SkippingLongIterator mContexts;

        /**
         * Mutable bounds whose context is rewritten for each visited context. Both bounds are
         * inclusive, as shown by the compare <= 0 test against mEnd.
         */
        private final M mBegin;
        private final M mEnd;

        private enum State {
            NextContext, NextElement
        }

        /**
         * NextContext means the bounds must move to the next context before anything is returned.
         * NextElement means the current bounds are valid.
         */
        private State mState = State.NextContext;

        private ContextSkippingIterator(final SkippingIterator<T> iter, final M theBegin, final M theEnd, final SkippingLongIterator theContexts) {
            super(iter.comparator());
            mBegin = theBegin;
            mEnd = theEnd;
            mIter = iter;
            mContexts = theContexts;
        }

        @Override
        public void close() {
            try {
                super.close();
            } finally {
                // The inner iterators are closed in a finally block, so a failure while closing
                // the base state still releases the index and context readers.
                AutoCloser.close(mIter, mContexts);
            }
        }

        /**
         * Restarts both inner iterators and moves back to choosing a context.
         */
        @Override
        public void performReset() {
            mIter.reset();
            mContexts.reset();
            mState = State.NextContext;
            // Puts -3 into both bounds' context. As a result, a computeSkipTo right after a reset
            // whose target context exceeds -3 moves the context iterator first.
            updateContext(-3L);
        }

        protected abstract void updateContext(M theElement, long theContext);

        private void updateContext(long theCxt) {
            updateContext(mBegin, theCxt);
            updateContext(mEnd, theCxt);
        }

        /**
         * Core loop, starting from an optional candidate already read from the index. For example,
         * with contexts 3 and 7: the bounds take context 3 and the index skips to the begin bound;
         * elements up to the end bound are returned; the first element past it switches to
         * NextContext; the bounds take context 7; and the held element is reused if it is not
         * below the new begin bound, otherwise the index skips forward.
         */
        private T computeNext(T theCurrent) {
            T aNext = theCurrent;

            while (true) {
                switch (mState) {
                    case NextContext:
                        if (mContexts.hasNext()) {
                            updateContext(mContexts.next());
                            // An index skip happens only when there is no candidate or the
                            // candidate is behind the new begin bound. A candidate already at or
                            // past it is kept, which avoids a backward seek.
                            if (aNext == null || comparator().compare(aNext, mBegin) < 0) {
                                aNext = mIter.skipTo(mBegin) ? mIter.next() : null;
                            }
                            // The state moves to NextElement before the null check. A null
                            // candidate at this point means the index holds nothing at or after
                            // the begin bound, so iteration ends.
                            mState = State.NextElement;

                            if (aNext == null)
                                return endOfData();
                        }
                        else {
                            // Running out of contexts ends iteration even if the index still has
                            // data.
                            return endOfData();
                        }
                        break;
                    case NextElement:
                        if (aNext == null) {
                            if (!mIter.hasNext())
                                return endOfData();

                            aNext = mIter.next();
                        }

                        // we're still in the current context
                        if (comparator().compare(aNext, mEnd) <= 0) {
                            // Only the returned element leaves the loop. The next call starts from
                            // null and pulls a fresh element.
                            return aNext;
                        }

                        // An element past the end bound does not end iteration. It stays in aNext
                        // and is tested against the next context's bounds.
                        mState = State.NextContext;
                        break;
                }
            }
        }

        @Override
        public T computeNext() {
            // A plain advance carries no candidate, so NextElement reads the next index element
            // itself.
            return computeNext(null);
        }

        @Override
        public T computeSkipTo(T theElement) {
            // move to the target's context first if it lies beyond the current one
            long aContext = theElement.getContext();
            // Only a target context later than the current one moves the context iterator. A
            // target in the current or an earlier context is sought directly in the index.
            if (aContext > mBegin.getContext()) {
                if (!mContexts.skipTo(aContext))
                    return endOfData();

                // skipTo may land on a later context than the one asked for when that context is
                // not in the selection. aContext then exceeds the target's context.
                aContext = mContexts.next();
                updateContext(aContext);
            }

            // If the context moved past the target's own context, every element of the target's
            // context is irrelevant, so the seek goes to the new context's begin bound. Otherwise
            // it goes to the target itself.
            if (!mIter.skipTo(aContext > theElement.getContext() ? mBegin : theElement))
                return endOfData();

            T aNext = mIter.next();
            mState = State.NextElement;

            // The element reached is handed to the loop as a candidate so the end-bound check
            // still applies to it.
            return computeNext(aNext);
        }
    }

    /**
     * Unary builder for context-first orders. It picks a plain scan, a single range, or a
     * per-context walk depending on whether x is bound and how many contexts are selected.
     */
    static class ContextFirstUnaryBuilder extends AbstractIteratorBuilder<UnaryCount> {
        ContextFirstUnaryBuilder(IndexReader theReader, UnaryIndex theIndex, IteratorBuilder<ContextCount> theContextIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theContextIndex, theReadOptions, theCheck);
        }

        @Override
        protected void checkArguments() {
            // A unary index has one component, so any second or third value is rejected.
            if (y != 0L || z != 0L) {
                throw new IllegalArgumentException("Cannot set a value for y or z for an iterator over a unary index");
            }
        }

        @Override
        BiFunction<Long, UnaryCount, UnaryCount> inc(IndexOrder theOrder) {
            // Moves to the next x in the given context. For example, x=12 gives a probe at x=13.
            return (theContext, theElement) -> UnaryCounts.create(theElement.getX() + 1, theElement.getCount(), theContext);
        }

        @Override
        protected SkippingIterator<UnaryCount> build() {
            // With x unbound and one included context, a single index range covers everything. A
            // lone -2 scans the whole index, a lone 0 reads from context 0 through Long.MAX_VALUE,
            // and any other context reads only that context.
            if (x == 0L && c.included.length == 1) {
                if (c.included[0] == -2L)
                    return mIndex.iterator(mReadOpts, mCancelCheck);
                else if (c.included[0] == 0)
                    return mIndex.iterator(UnaryCounts.create(0, 0, 0L), UnaryCounts.create(Long.MAX_VALUE, 0, Long.MAX_VALUE), mReadOpts, mCancelCheck);
                else {
                    return mIndex.iterator(UnaryCounts.create(0, 0, c.included[0]), UnaryCounts.create(Long.MAX_VALUE, 0, c.included[0]), mReadOpts, mCancelCheck);
                }
            }
            else if (isSingleContext()) {
                // One context with x bound reads from x up to the probe at x+1 in that context.
                // For example, x=9 in context 4 gives the bounds (9, 4) and (10, 4).
                return mIndex.iterator(UnaryCounts.create(x, 0, c.included[0]), UnaryCounts.create(x + 1, 0, c.included[0]), mReadOpts, mCancelCheck);
            }
            else {
                // Several contexts, or a bound x across a wildcard, go through the per-context
                // walk.
                return new ContextSkippingUnaryIterator(mIndex, x, getContextIterator(), mReadOpts, mCancelCheck);
            }
        }
    }

    /**
     * Shared logic for binary indexes. The builder's x and y name S/P/O roles, and build() turns
     * them into the index's first and second key.
     */
    private abstract static class AbstractBinaryBuilder extends AbstractIteratorBuilder<BinaryCount> {
        AbstractBinaryBuilder(IndexReader theReader, BinaryIndex theIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theReadOptions, theCheck);
        }

        AbstractBinaryBuilder(IndexReader theReader, BinaryIndex theIndex, IteratorBuilder<ContextCount> theContextIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theContextIndex, theReadOptions, theCheck);
        }

        @Override
        protected void checkArguments() {
            // Binary indexes have only two components, so a third value is rejected.
            if (z != 0L) {
                throw new IllegalArgumentException("Cannot set a value for z for an iterator over a binary index");
            }

            // The bound components must form a prefix of the index order: a secondary value is
            // allowed only when the primary one is also set. For PS the primary P is the second
            // argument, and for OS and OP the primary O is the second argument, which is why those
            // checks test y.
            switch (mIndex.order()) {
                case SP:
                case SPC:
                case SO:
                case SOC:
                    if (x == 0L && y != 0L) {
                        throw new IllegalArgumentException("S is primary sort order, but no value for S is specified, you must provide a value for first or use a different index order");
                    }
                    break;
                case PS:
                case PSC:
                    if (y == 0L && x != 0L) {
                        throw new IllegalArgumentException("P is primary sort order, but no value for P is specified, you must provide a value for second or use a different index order");
                    }
                    break;
                case PO:
                case POC:
                    if (x == 0L && y != 0L) {
                        throw new IllegalArgumentException("P is primary sort order, but no value for P is specified, you must provide a value for first or use a different index order");
                    }
                    break;
                case OS:
                case OSC:
                case OP:
                case OPC:
                    if (x != 0L && y == 0L) {
                        throw new IllegalArgumentException("O is primary sort order, but no value for O is specified, you must provide a value for second or use a different index order");
                    }
                    break;
                default: {
                    throw new IllegalArgumentException("Not a binary index order");
                }
            }
        }

        @Override
        BiFunction<Long, BinaryCount, BinaryCount> inc(IndexOrder theOrder) {
            final BinaryTransformer t = BinaryTransformers.getTransformer(theOrder);
            // Keeps the first key, increments the second and applies the given context. For
            // example, (3, 8) in context 5 becomes (3, 9) in context 5.
            return (theContext, theElement) -> t.create(t.getX(theElement), t.getY(theElement) + 1, theElement.getCount(), theContext);
        }

        /**
         * Places x and y into a quad by role: SP and PS use (S=x, P=y), SO and OS use (S=x, O=y),
         * and PO and OP use (P=x, O=y). The remaining positions are 0.
         */
        Quad createQuad() {
            switch (mIndex.order()) {
                case SP:
                case SPC: // fall through
                case PS:
                case PSC: {
                    return Quads.create(x, y, 0L, 0L);
                }
                case SO:
                case SOC: // fall through
                case OS:
                case OSC: {
                    return Quads.create(x, 0L, y, 0L);
                }
                case PO:
                case POC: // fall through
                case OP:
                case OPC: {
                    return Quads.create(0L, x, y, 0L);
                }
                default: {
                    throw new IllegalArgumentException("Illegal order: " + mIndex.order());
                }
            }
        }

        @Override
        protected SkippingIterator<BinaryCount> build() {
            // The quad built by role is read back through the pair selector for the index order.
            // build(long, long) therefore receives its components in the order that selector
            // gives.
            final Quad q = createQuad();
            final PairSelector aSelector = PairSelector.getSelector(mIndex.order());
            final long x = aSelector.first(q);
            final long y = aSelector.second(q);

            return build(x, y);
        }

        protected abstract SkippingIterator<BinaryCount> build(long theX, long theY);
    }

    /**
     * Handle the specific case of iterating over a context-first binary index.
     *
     * We require a special builder because context first indexes may use skipping to move through all of the graphs
     * and that code path requires handling the context update special.
     */
    static class ContextFirstBinaryBuilder extends AbstractBinaryBuilder {
        /**
         * Binary builder for context-first orders. When no component is bound it scans directly;
         * every other case goes through the per-context walk.
         */
        ContextFirstBinaryBuilder(IndexReader theReader, BinaryIndex theIndex, IteratorBuilder<ContextCount> theContextIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theContextIndex, theReadOptions, theCheck);
        }

        @Override
        protected SkippingIterator<BinaryCount> build(long x, long y) {
            // With no components bound and a wildcard selection, the index can be scanned without
            // a per-context walk.
            if (x == 0L && y == 0L && isWildcardContext()) {
                return(c.included[0] == -2
                       ? mIndex.iterator(mReadOpts, mCancelCheck)
                       : mIndex.iterator(BinaryCounts.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, -1), mReadOpts, mCancelCheck));
            }
            else {
                // z is passed as 0, so the third slot of the end bound becomes Long.MAX_VALUE
                // through anyToMax.
                return new ContextSkippingBinaryIterator(mIndex, x, y, 0L, getContextIterator(), mReadOpts, mCancelCheck);
            }
        }
    }

    /**
     * Shared logic for ternary indexes, where x, y and z always mean S, P and O regardless of the
     * index order.
     */
    private abstract static class AbstractTernaryBuilder extends AbstractIteratorBuilder<Quad> {
        AbstractTernaryBuilder(IndexReader theReader, TernaryIndex theIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theReadOptions, theCheck);
        }

        AbstractTernaryBuilder(IndexReader theReader, TernaryIndex theIndex, IteratorBuilder<ContextCount> theContextIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theContextIndex, theReadOptions, theCheck);
        }

        @Override
        protected void checkArguments() {
            // For every order, the bound components must form a prefix of that order. For example,
            // in POS, binding P and S without O is rejected. This prefix rule is what lets the
            // builders express a query as one contiguous begin..end range.
            switch (mIndex.order()) {
                case SPO:
                case SPOC: {
                    if (x == 0L && (y != 0L || z != 0L)) {
                        throw new IllegalArgumentException(
                                "SPO ordered index, but S is not specified, need to provide a value for first or use a different IndexOrder");
                    }
                    if (x != 0L && y == 0L && z != 0L) {
                        throw new IllegalArgumentException(
                                "SPO ordered index, but P is not specified and O is, need to provide a value for second or use a different IndexOrder");
                    }
                    break;
                }
                case SOP:
                case SOPC: {
                    if (x == 0L && (y != 0L || z != 0L)) {
                        throw new IllegalArgumentException(
                                "SOP ordered index, but S is not specified, need to provide a value for first or use a different IndexOrder");
                    }
                    if (x != 0L && y != 0L && z == 0L) {
                        throw new IllegalArgumentException(
                                "SOP ordered index, but O is not specified and P is, need to provide a value for third or use a different IndexOrder");
                    }
                    break;
                }
                case PSO:
                case PSOC: {
                    if (y == 0L && (x != 0L || z != 0L)) {
                        throw new IllegalArgumentException(
                                "PSO ordered index, but S is not specified, need to provide a value for second or use a different IndexOrder");
                    }
                    if (x == 0L && y != 0L && z != 0L) {
                        throw new IllegalArgumentException(
                                "PSO ordered index, but S is not specified and O is, need to provide a value for first or use a different IndexOrder");
                    }
                    break;
                }
                case POS:
                case POSC: {
                    if (y == 0L && (x != 0L || z != 0L)) {
                        throw new IllegalArgumentException(
                                "POS ordered index, but P is not specified, need to provide a value for second or use a different IndexOrder");
                    }
                    if (x != 0L && y != 0L && z == 0L) {
                        throw new IllegalArgumentException(
                                "POS ordered index, but O is not specified and S is, need to provide a value for third or use a different IndexOrder");
                    }
                    break;
                }
                case OSP:
                case OSPC: {
                    if (z == 0L && (x != 0L || y != 0L)) {
                        throw new IllegalArgumentException(
                                "OSP ordered index, but O is not specified, need to provide a value for third or use a different IndexOrder");
                    }
                    if (x == 0L && y != 0L && z != 0L) {
                        throw new IllegalArgumentException(
                                "OSP ordered index, but S is not specified and P is, need to provide a value for first or use a different IndexOrder");
                    }
                    break;
                }
                case OPS:
                case OPSC: {
                    if (z == 0L && (x != 0L || y != 0L)) {
                        throw new IllegalArgumentException(
                                "OPS ordered index, but O is not specified, need to provide a value for third or use a different IndexOrder");
                    }
                    if (x != 0L && y == 0L && z != 0L) {
                        throw new IllegalArgumentException(
                                "OPS ordered index, but P is not specified and S is, need to provide a value for second or use a different IndexOrder");
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("Illegal tertiary index order: " + mIndex.order());
            }
        }

        @Override
        BiFunction<Long, Quad, Quad> inc(IndexOrder theOrder) {
            final QuadTransformer t = QuadTransformers.getTransformer(theOrder);
            // Keeps the first two keys of the order, increments the third and applies the given
            // context. For example, (5, 7, 9) in context 2 becomes (5, 7, 10) in context 2.
            return (theContext, theQuad) -> t.create(t.getX(theQuad), t.getY(theQuad), t.getZ(theQuad) + 1, theContext);
        }
    }

    /**
     * Ternary builder for context-first orders. It picks a whole-index scan, a single-context
     * range or lookup, or a per-context walk.
     */
    static class ContextFirstTernaryBuilder extends AbstractTernaryBuilder {
        ContextFirstTernaryBuilder(IndexReader theReader, TernaryIndex theIndex, IteratorBuilder<ContextCount> theContextIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theContextIndex, theReadOptions, theCheck);
        }

        @Override
        protected SkippingIterator<Quad> build() {
            // True when nothing is bound. Only then can a wildcard selection be served by one
            // plain scan.
            boolean noConstants = x == 0L && y == 0L && z == 0L;

            if (noConstants && isWildcardContext()) {
                return(c.included[0] == -2
                       ? mIndex.iterator(mReadOpts, mCancelCheck)
                       : mIndex.iterator(Quads.create(0L, 0L, 0L, 0L), mReadOpts, mCancelCheck));
            }
            else if (isSingleContext()) {
                final Quad aBegin = Quads.create(x, y, z, c.included[0]);
                boolean allConstants = x != 0L && y != 0L && z != 0L;
                if (allConstants) {
                    // With all three components and one context bound, the answer is at most one
                    // quad, so a contains check replaces a range read.
                    return !mIndex.contains(aBegin, mCancelCheck) ? SkippingIterators.emptyIterator() : SkippingIterators.singletonIterator(aBegin, mIndex.comparator());
                }
                else {
                    // Thanks to the prefix rule the range is contiguous. For example, POS with P=3
                    // in context 8 reads from (0, 3, 0, 8) to (MAX, 3, MAX, 8).
                    Quad aEnd = Quads.create(anyToMax(x), anyToMax(y), anyToMax(z), c.included[0]);
                    return mIndex.iterator(aBegin, aEnd, mReadOpts, mCancelCheck);
                }
            }
            else {
                assert mIndex.order().isContextFirst();
                // Several contexts are handled by walking an unbounded index iterator context by
                // context.
                return new ContextSkippingQuadIterator(mIndex.iterator(mReadOpts, mCancelCheck), x, y, z, getContextIterator());
            }
        }
    }

    /**
     * Ternary builder for context-last orders. It reads one component range across all contexts
     * and then narrows it by context.
     */
    static class ContextLastTernaryBuilder extends AbstractTernaryBuilder {
        ContextLastTernaryBuilder(IndexReader theReader, TernaryIndex theIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theReadOptions, theCheck);
        }

        @Override
        protected SkippingIterator<Quad> build() {
            // Context is the last key, so it only affects the lower bound at the finest level. The
            // upper bound's context is Long.MAX_VALUE so that no context within the component
            // range is cut off.
            final Quad aBegin = Quads.create(x, y, z, c.included[0]);
            final Quad aEnd = Quads.create(anyToMax(x), anyToMax(y), anyToMax(z), Long.MAX_VALUE);

            // The supplier defers opening the range until filterContextsIfNecessary decides a full
            // scan is needed.
            return filterContextsIfNecessary(() -> mIndex.iterator(aBegin, aEnd, mReadOpts, mCancelCheck));
        }
    }

    /**
     * Adds sampling settings to the ternary builders. The setters only record values, which
     * build() forwards to the index's sampleIterator.
     */
    abstract static class AbstractSampleTernaryBuilder extends AbstractTernaryBuilder implements IteratorBuilder.SampleIteratorBuilder {
        /**
         * Defaults: random mode, at most 1000 samples, a total estimate of -1 and a ratio of 0.5.
         */
        protected SampleMode mMode = SampleMode.RANDOM;
        protected long mMaxSamples = 1000;
        protected long mTotalEstimate = -1;
        protected double mRatio = 0.5;

        AbstractSampleTernaryBuilder(IndexReader theReader, TernaryIndex theIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theReadOptions, theCheck);
        }

        AbstractSampleTernaryBuilder(IndexReader theReader, TernaryIndex theIndex, IteratorBuilder<ContextCount> theContextIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theContextIndex, theReadOptions, theCheck);
        }

        @Override
        public SampleIteratorBuilder mode(SampleMode mode) {
            mMode = mode;
            return this;
        }

        @Override
        public SampleIteratorBuilder samples(long samples) {
            mMaxSamples = samples;
            return this;
        }

        @Override
        public SampleIteratorBuilder estimatedTotal(long total) {
            mTotalEstimate = total;
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SampleIteratorBuilder ratio(double ratio) {
            mRatio = ratio;
            return this;
        }
    }

    static class ContextFirstSampleTernaryBuilder extends AbstractSampleTernaryBuilder {
        ContextFirstSampleTernaryBuilder(IndexReader theReader, TernaryIndex theIndex, IteratorBuilder<ContextCount> theContextIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theContextIndex, theReadOptions, theCheck);
        }

        @Override
        protected SkippingIterator<Quad> build() {
            // The cast is needed because sampleIterator is declared on TernaryIndex.
            final TernaryIndex tern = (TernaryIndex) mIndex;

            final boolean noConstants = x == 0L && y == 0L && z == 0L;

            // Follows the same routing as ContextFirstTernaryBuilder, with null meaning an
            // unbounded side of the sample range.
            if (noConstants && isWildcardContext()) {
                return c.included[0] == -2 ?
                       tern.sampleIterator(null, null, this.mMode, mMaxSamples, mTotalEstimate, mRatio, mCancelCheck) :
                       tern.sampleIterator(Quads.create(0L, 0L, 0L, 0L), null, this.mMode, mMaxSamples, mTotalEstimate, mRatio, mCancelCheck);
            } else if (isSingleContext()) {
                final Quad aBegin = Quads.create(x, y, z, c.included[0]);
                boolean allConstants = x != 0L && y != 0L && z != 0L;
                if (allConstants) {
                    // A fully bound quad in one context is looked up exactly rather than sampled.
                    return !mIndex.contains(aBegin, mCancelCheck) ? SkippingIterators.emptyIterator() : SkippingIterators.singletonIterator(aBegin, mIndex.comparator());
                } else {
                    Quad aEnd = Quads.create(anyToMax(x), anyToMax(y), anyToMax(z), c.included[0]);
                    return tern.sampleIterator(aBegin, aEnd, this.mMode, mMaxSamples, mTotalEstimate, mRatio, mCancelCheck);
                }
            } else {
                // For several contexts the sample is taken over the whole index first. The context
                // walk then keeps only the sampled quads that fall inside each selected context's
                // bounds.
                SkippingIterator<Quad> it = tern.sampleIterator(null, null, this.mMode, mMaxSamples, mTotalEstimate, mRatio, mCancelCheck);
                return new ContextSkippingQuadIterator(it, x, y, z, getContextIterator());
            }
        }
    }

    static class ContextLastSampleTernaryBuilder extends AbstractSampleTernaryBuilder {
        ContextLastSampleTernaryBuilder(IndexReader theReader, TernaryIndex theIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
           super(theReader, theIndex, theReadOptions, theCheck);
        }

        @Override
        protected SkippingIterator<Quad> build() {
            // The range is built exactly as in ContextLastTernaryBuilder, but it is read through
            // the sampler.
            final Quad aBegin = Quads.create(x, y, z, c.included[0]);
            final Quad aEnd = Quads.create(anyToMax(x), anyToMax(y), anyToMax(z), Long.MAX_VALUE);

            final TernaryIndex tern = (TernaryIndex) mIndex;
            return filterContextsIfNecessary(() -> tern.sampleIterator(aBegin, aEnd, this.mMode, mMaxSamples, mTotalEstimate, mRatio, mCancelCheck));
        }

    }

    /**
     * Binary builder for context-last orders. Because context is the last key, each case is
     * expressed as one range and narrowed by context afterwards.
     */
    static class ContextLastBinaryBuilder extends AbstractBinaryBuilder {
        ContextLastBinaryBuilder(IndexReader theReader, BinaryIndex theIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theReadOptions, theCheck);
        }

        @Override
        protected SkippingIterator<BinaryCount> build(long x, long y) {
            // The flags are computed from the reordered parameters, not from the builder's fields.
            final boolean isAnyX = x == 0L;
            final boolean isAnyY = y == 0L;

            if (!isAnyX && !isAnyY) {
                if (isWildcardContext()) {
                    // With both keys bound and a wildcard selection, the read runs from the first
                    // included context through Long.MAX_VALUE within that key pair.
                    return mIndex.iterator(BinaryCounts.create(x, y, 0, c.included[0]), BinaryCounts.create(x, y, 0, Long.MAX_VALUE), mReadOpts, mCancelCheck);
                }
                else if (isSingleContext()) {
                    // One context: the end bound uses the next context, so only the given context
                    // is read.
                    return mIndex.iterator(BinaryCounts.create(x, y, 0, c.included[0]), BinaryCounts.create(x, y, 0, c.included[0] + 1), mReadOpts, mCancelCheck);
                }
                else {
                    // With both keys bound and several contexts, the range covers all contexts
                    // from the first included one, and filtering picks the rest.
                    return filterContextsIfNecessary(() -> mIndex.iterator(BinaryCounts.create(x, y, 0, c.included[0]), BinaryCounts.create(x, y, 0, Long.MAX_VALUE), mReadOpts, mCancelCheck));
                }
            }
            // everything is a match
            else if (isAnyX && isAnyY) {
                // Nothing bound: the whole index is scanned and then narrowed to the selected
                // contexts.
                return filterContextsIfNecessary(() -> mIndex.iterator(mReadOpts, mCancelCheck));
            }
            else {
                // only one of x or y is set
                return filterContextsIfNecessary(() -> mIndex.iterator(BinaryCounts.create(x, y, 0, c.included[0]), BinaryCounts.create(anyToMax(x), anyToMax(y), 0, Long.MAX_VALUE), mReadOpts, mCancelCheck));
            }
        }
    }

    /**
     * Unary builder for context-last orders. It reads by x with context as the last key.
     */
    static class ContextLastUnaryBuilder extends AbstractIteratorBuilder<UnaryCount> {
        ContextLastUnaryBuilder(IndexReader theReader, UnaryIndex theIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theReadOptions, theCheck);
        }

        @Override
        protected void checkArguments() {
            // A unary index has one component, so second and third values are rejected.
            if (y != 0L || z != 0L) {
                throw new IllegalArgumentException("Cannot set a value for y or z for an iterator over a unary index");
            }

        }

        @Override
        BiFunction<Long, UnaryCount, UnaryCount> inc(IndexOrder theOrder) {
            // Moves to the next x in the given context, exactly as the context-first unary builder
            // does.
            return (theContext, theElement) -> UnaryCounts.create(theElement.getX() + 1, theElement.getCount(), theContext);
        }
        @Override
        protected SkippingIterator<UnaryCount> build() {
            if (x != 0L) {
                if (isWildcardContext()) {
                    // With x bound and a wildcard selection, all contexts of that x are read,
                    // starting from the first included context.
                    return mIndex.iterator(UnaryCounts.create(x, 0, c.included[0]), UnaryCounts.create(x, 0, Long.MAX_VALUE), mReadOpts, mCancelCheck);
                }
                else if (isSingleContext()) {
                    // One context: the end bound uses context+1. For example, x=9 in context 4
                    // reads (9, 4) to (9, 5).
                    return mIndex.iterator(UnaryCounts.create(x, 0, c.included[0]), UnaryCounts.create(x, 0, c.included[0] + 1), mReadOpts, mCancelCheck);
                }
                else
                    return filterContextsIfNecessary(
                            () -> mIndex.iterator(UnaryCounts.create(x, 0, c.included[0]), UnaryCounts.create(x, 0, Long.MAX_VALUE), mReadOpts, mCancelCheck));
            }
            else {
                // Unbound x: the whole index is scanned and narrowed to the selected contexts.
                return filterContextsIfNecessary(() -> mIndex.iterator(mReadOpts, mCancelCheck));
            }
        }
    }

    /**
     * Iterates a context index, which only has contexts. It feeds getContextIterator() for
     * wildcard walks in the context-first builders.
     */
    static class ContextIterBuilder extends AbstractIteratorBuilder<ContextCount> {
        ContextIterBuilder(IndexReader theReader, ContextIndex theIndex, ReadOptions theReadOptions, CancelCheck theCheck) {
            super(theReader, theIndex, theReadOptions, theCheck);
        }

        @Override
        protected void checkArguments() {
            // A context index has no x, y or z, so any bound component is rejected.
            if (x != 0L || y != 0L || z != 0L) {
                throw new IllegalArgumentException("Cannot set a value for x, y or z for an iterator over a context index");
            }
        }

        @Override
        BiFunction<Long, ContextCount, ContextCount> inc(IndexOrder theOrder) {
            // The successor for a context index only replaces the context, because there is no
            // other key to increment.
            return IndexUtils.setContext(IndexOrder.C);
        }

        @Override
        protected SkippingIterator<ContextCount> build() {
            // One included context is read as a single range: a lone -2 scans everything, a lone 0
            // reads from context 0 through Long.MAX_VALUE, and any other context c reads from c up
            // to c+1.
            if (c.included.length == 1) {
                if (c.included[0] == -2L)
                    return mIndex.iterator(mReadOpts, mCancelCheck);
                else if (c.included[0] == 0) {
                    return mIndex.iterator(ContextCounts.create(0, 0), ContextCounts.create(0, Long.MAX_VALUE), mReadOpts, mCancelCheck);
                }
                else {
                    return mIndex.iterator(ContextCounts.create(0, c.included[0]), ContextCounts.create(0, c.included[0] + 1), mReadOpts, mCancelCheck);
                }
            }
            else {
                // Several contexts: a full scan narrowed by filterContextsIfNecessary.
                return filterContextsIfNecessary(() -> mIndex.iterator(mReadOpts, mCancelCheck));
            }
        }
    }

    /**
     * Merges one iterator per context into a single skipping iterator under the context-last
     * comparator. Each per-context iterator is wrapped so that skip targets from any context are
     * translated into its own context. The result is in context-last order even though each part
     * reads a context-first index.
     */
    static <T extends SupportsContext> SkippingIterator<T> unionContextPartitionedIterators(Comparator<T> theContextLastComparator,
                                                                                            IndexOrder theOrder,
                                                                                            BiFunction<Long, T, T> theIncrement,
                                                                                            LongFunction<SkippingIterator<T>> theContextToIterator,
                                                                                            long[] theContexts) {
        // setContext for the given order is what FixedContextIterator uses to move a target into
        // its own context.
        final BiFunction<Long, T, T> aSetContext = IndexUtils.setContext(theOrder);
        // The generic array is created raw because Java cannot create arrays of a parameterized
        // type.
        SkippingIterator<T>[] aIterators = new SkippingIterator[theContexts.length];

        for (int i = 0; i < theContexts.length; i++) {
            // Every context in the list gets its own wrapper and its own index read, so the cost
            // grows with the length of the list.
            aIterators[i] = new FixedContextIterator<>(theContextToIterator.apply(theContexts[i]), theContexts[i], aSetContext, theIncrement);
        }
        return SkippingIterators.union(theContextLastComparator, aIterators);
    }

    /**
     * Adapts an iterator that only ever yields one context so it can be merged with others in
     * context-last order. It rewrites skip targets that name a different context.
     */
    private static final class FixedContextIterator<T extends SupportsContext> extends AbstractSkippingIterator<T> {
        private final long mContext;
        private final SkippingIterator<T> mIterator;

        private final BiFunction<Long, T, T> mSetContext;
        private final BiFunction<Long, T, T> mIncrement;

        FixedContextIterator(final SkippingIterator<T> theIterator,
                             final long theContext,
                             final BiFunction<Long, T, T> theSetContext,
                             final BiFunction<Long, T, T> theIncrement) {
            super(theIterator.comparator());
            mIterator = theIterator;
            mContext = theContext;
            mSetContext = theSetContext;
            mIncrement = theIncrement;
        }

        @Override
        protected T computeNext() {
            return mIterator.hasNext() ? mIterator.next() : endOfData();
        }

        @Override
        protected T computeSkipTo(T theTarget) {
            // Same context: the target is sought unchanged.
            if (theTarget.getContext() == mContext) {
                // A failed skip returns null.
                return mIterator.skipTo(theTarget) ? mIterator.next() : null;
            }
            else if (theTarget.getContext() < mContext) {
                // if the target has a context that is less than our context, then we know that all records for this context
                // must be larger so we just seek to the target within this context
                return mIterator.skipTo(mSetContext.apply(mContext, theTarget)) ? mIterator.next() : null;
            }
            else {
                // if the target > our context we need to increment the target and seek to it
                return mIterator.skipTo(mIncrement.apply(mContext, theTarget)) ? mIterator.next() : null;
            }
        }

        @Override
        protected void performReset() {
            // Only the inner read is restarted, since the fixed context never changes.
            mIterator.reset();
        }

        @Override
        public void close() {
            // The base state is closed first, and then the wrapped index read.
            super.close();

            mIterator.close();
        }
    }
}
