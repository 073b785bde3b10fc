/*
 * Stores solutions in a power-of-two array of slots, where each slot holds the head of a chain
 * linked through Solution.getNext and setNext. A builder hashes each added solution to a slot with
 * a SolutionIndexer. A SolutionInserter then decides whether the solution starts a new chain,
 * joins an existing one, or is rejected. The array doubles when the count of occupied slots
 * reaches the threshold. build() passes the builder's array to the table without copying it. The
 * table answers size, contains, lookup, compatibleWith and iteration from that array until close()
 * drops it, after which every assertOpen-guarded call throws IllegalStateException.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSet;
import com.selrobex.drasator.plan.eval.operator.SolutionSets;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * <p>A lookup table implementation for constant-time, subproblem solution lookup.</p>
 * <p>If two solutions collide, they are stored in a linked list.</p>
 *
 */
public class LinkedSolutionLookupTable<T extends Solution> implements SolutionTable {

    /**
     * The default initial capacity - MUST be a power of two.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 16777216 >> 10;

    /**
     * The maximum capacity the table may grow to.
     * MUST be a power of two <= 1<<30.
     */
    private static final int MAXIMUM_CAPACITY = 1 << 30;

    /**
     * The load factor used when none specified in constructor.
     */
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    // =========== instance vars
    /**
     * The table. Length MUST Always be a power of two.
     */
    private Solution[] mTable;
    /**
     * The number of solutions stored in this table.
     */
    private final int mSize;

    /**
     * The same indexer the builder used for insertion, so a lookup hashes to the slot where the
     * solution was stored.
     */
    private final SolutionIndexer mIndexer;

    /**
     * Only reached from LinkedSolutionTableBuilder.build(), which passes its live array, its
     * accepted-add count and its indexer.
     */
    private LinkedSolutionLookupTable(final Solution[] theData, final int theSize, final SolutionIndexer theIndexer) {
        mTable = theData;
        mSize  = theSize;
        mIndexer = theIndexer;
    }

    /**
     * close() nulls mTable, so after it Preconditions.checkState throws IllegalStateException from
     * every method that calls this.
     */
    private void assertOpen() {
        Preconditions.checkState(mTable != null, "Table is already closed");
    }

    /**
     * Returns only the head of the slot's chain. Solutions with other keys that hash to the same
     * slot share that chain, so callers walk and filter it. The unchecked cast relies on the
     * builder having stored T instances.
     */
    protected T get(final Solution theSolution) {
        assertOpen();
        return (T) mTable[mIndexer.getIndex(theSolution, mTable.length)];
    }

    /**
     * Raw slot read; returns null for an empty slot and throws ArrayIndexOutOfBoundsException
     * outside 0..length-1.
     */
    protected T get(final int theIndex) {
        assertOpen();
        return (T) mTable[theIndex];
    }

    @Override
    public long size() {
        assertOpen();
        return mSize;
    }

    @Override
    public boolean contains(final Solution theSolution) throws OperatorException {
        // Matches with full equals() along the chain, unlike the set view from asSet(), which
        // matches with the indexer's compatible().
        assertOpen();

        T aHead = get(theSolution);

        while (aHead != null) {
            if (aHead.equals(theSolution)) {
                return true;
            }

            // Walks to the next collided or chained solution in the same slot; a null link ends
            // the chain.
            aHead = (T) aHead.getNext();
        }

        return false;
    }

    @Override
    public boolean isEmpty() {
        assertOpen();
        return mSize == 0;
    }

    @Override
    public void close() throws OperatorException {
        // Only drops this table's reference to the array; the builder's field is left as it is,
        // and a second close() has no further effect.
        mTable = null;
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        assertOpen();
        // FullIteration works on the array reference taken here, not on the field, so it does not
        // observe a later close().
        return new FullIteration(mTable);
    }

    /**
     * Yields one solution per occupied slot, namely the head of each chain, and never the
     * solutions linked behind it.
     */
    public Iterator<T> heads() {
        return new HeadIteration();
    }

    @Override
    public CloseableIterator<Solution> lookup(final Solution theSoln) throws OperatorException {
        assertOpen();

        // No key filter is applied, so the returned iteration can include collided solutions with
        // a different key; compatibleWith filters them.
        Solution aHead = get(theSoln);

        if (aHead == null) {
            return CloseableIterator.empty();
        }

        return new LinkedSolutionIterator(aHead);
    }

    @Override
    public CloseableIterator<Solution> compatibleWith(final Solution theSoln) throws OperatorException {
        assertOpen();

        Solution aHead = get(theSoln);

        if (aHead == null) {
            return CloseableIterator.empty();
        }

        // Same chain walk as lookup, keeping only entries the indexer judges compatible with the
        // probe solution.
        return CloseableIterator.filter(new LinkedSolutionIterator(aHead), theNext -> mIndexer.compatible(theSoln, theNext));
    }

    /**
     * The returned set answers contains by key compatibility rather than equals, and closing it
     * closes this table.
     */
    public SolutionSet asSet() {
        // Captures the outer instance so the anonymous class can reach the private get, assertOpen
        // and mIndexer.
        final LinkedSolutionLookupTable<T> theSelf = LinkedSolutionLookupTable.this;
        return new SolutionSet() {

            @Override
            public boolean contains(final Solution s) {
                theSelf.assertOpen();

                Solution aNext = theSelf.get(s);

                while (aNext != null) {
                    // The argument order here is (stored, probe), the reverse of the order used in
                    // compatibleWith.
                    if (theSelf.mIndexer.compatible(aNext, s)) {
                        return true;
                    }

                    aNext = aNext.getNext();
                }

                return false;
            }

            @Override
            public void close() {
                theSelf.close();
            }
        };
    }

    // ============= read-only access methods

    protected Solution[] getTable() {
        // Hands out the live array, not a copy; it is null once the table is closed.
        return mTable;
    }

    /**
     * Returns a debug String representing this table
     */
    String debugInfo() throws OperatorException {
        // Gathers slot-occupancy statistics by walking every chain once. With no heads, the
        // average is 0.0/0 and prints as NaN.
        StringBuilder aBuilder = new StringBuilder();

        int aHeadCount = 0;
        int aChainCount = 0;

        double aTotalChainLength = 0;
        long aLongestChainLength = 0;
        long aLen;

        for (Solution aHead : mTable) {
            if (aHead != null) {
                aHeadCount++;
                if (aHead.getNext() != null) {
                    // Counts only slots whose head has a successor, that is, chains longer than
                    // one.
                    aChainCount++;
                }

                // Chain length is taken by fully walking the chain from its head.
                aLen = Iterators.size(new LinkedSolutionIterator(aHead));

                aTotalChainLength += aLen;
                aLongestChainLength = Math.max(aLongestChainLength, aLen);
            }
        }

        aBuilder.append("\nTable allocated size: ").append(mTable.length)
                .append("\nStored solutions: ").append(mSize)
                .append("\nHead count: ").append(aHeadCount)
                .append("\nChain of size > 1 count: ").append(aChainCount)
                .append("\nAvg chain length: ").append(aTotalChainLength / aHeadCount)
                .append("\nLongest chain length: ").append(aLongestChainLength);

        return aBuilder.toString();
    }

    /**
     * initCapacity is a size hint that the builder constructor halves and scales by the load
     * factor, not the final array length.
     */
    public static SolutionTableBuilderFactory<? extends SolutionTableBuilder> simpleFactory(final int[] theKey, int initCapacity) {
        return new SimpleBuilderFactory(theKey, initCapacity);
    }

    public static SolutionTableBuilderFactory<? extends SolutionTableBuilder> simpleFactory(final int[] theKey) {
        // A hint of -1 halves to 0, which is below the default, so the array starts at
        // DEFAULT_INITIAL_CAPACITY (16384 slots).
        return new SimpleBuilderFactory(theKey, -1);
    }

    public static SolutionTableBuilderFactory<? extends SolutionTableBuilder> distinctFactory() {
        // Hashes on every variable and drops solutions that the duplicate-free inserter finds
        // already present.
        return new UniqueBuilderFactory(SolutionTable.ALL, -1);
    }

    public static SolutionTableBuilderFactory<? extends SolutionTableBuilder> uniqueOnKeyCheckTableBuilder(final int[] theKey) {
        return new UniqueOnKeyCheckBuilderFactory(theKey, -1);
    }

    public static SolutionSet.SolutionSetBuilderFactory setBuilderFactory(int initialCapacity) {
        // The tracker is ignored; every call yields a fresh duplicate-free builder sized from the
        // same hint.
        return theTracker -> new SetBuilder(initialCapacity);
    }

    public static SolutionSet.SolutionSetBuilder setBuilder(final Set<Integer> theKeyVars) {
        return new SetBuilder(theKeyVars, -1);
    }

    public static SolutionTableBuilder uniqueOnKeyCheckTableBuilder(final boolean theCopySolution, final int[] theKey) {
        // When copying is requested, the factory is wrapped by SolutionTables.copyingFactory
        // before a builder is drawn with the default tracker.
        return theCopySolution ? SolutionTables.copyingFactory(uniqueOnKeyCheckTableBuilder(theKey)).get(OperationTracker.DEFAULT) : uniqueOnKeyCheckTableBuilder(theKey).get(OperationTracker.DEFAULT);
    }

    public static DistinctSolutionsFilterFactory distinctFilterFactory(final boolean theCopySolutions, final int theInitCapacitiy) {
        // Duplicate elimination here is backed by the set builders from setBuilderFactory,
        // optionally wrapped to copy each solution.
        return DistinctSolutionsFilterFactory.of(theCopySolutions ? SolutionSets.copyingFactory(setBuilderFactory(theInitCapacitiy)) : setBuilderFactory(theInitCapacitiy));
    }

    /**
     * Holds the key and the capacity hint shared by the three concrete factories; -1 as the hint
     * means the default capacity.
     */
    static abstract class AbstractLinkedSolutionBuilderFactory<B extends SolutionTableBuilder> implements SolutionTableBuilderFactory<B> {

        protected final int[] mKey;

        protected final int mInitCapacity;

        AbstractLinkedSolutionBuilderFactory(final int[] theKey, final int theInitCapacity) {
            mKey = theKey;
            mInitCapacity = theInitCapacity;
        }
    }

    private static class SimpleBuilderFactory extends AbstractLinkedSolutionBuilderFactory<SimpleBuilder> {
        SimpleBuilderFactory(final int[] theKey, int initCapacity) {
            super(theKey, initCapacity);
        }

        @Override
        public SimpleBuilder get(final OperationTracker theTracker) {
            // Compares by reference with SolutionTable.ALL, so a different array with the same
            // contents takes the keyed path. On the ALL path the capacity hint is not used.
            if (mKey == SolutionTable.ALL) {
                return new SimpleBuilder();
            }
            else {
                return new SimpleBuilder(mKey, mInitCapacity);
            }
        }
    }

    private static class UniqueBuilderFactory extends AbstractLinkedSolutionBuilderFactory<UniqueBuilder> {
        UniqueBuilderFactory(final int[] theKey, int theInitCapacity) {
            super(theKey, theInitCapacity);
        }

        @Override
        public UniqueBuilder get(final OperationTracker theTracker) {
            if (mKey == SolutionTable.ALL) {
                // Unlike the simple factory, the ALL path here still passes the capacity hint
                // through.
                return new UniqueBuilder(mInitCapacity);
            }
            else {
                return new UniqueBuilder(mKey, mInitCapacity);
            }
        }
    }

    private static class UniqueOnKeyCheckBuilderFactory extends AbstractLinkedSolutionBuilderFactory<UniqueOnKeyCheckBuilder> {
        UniqueOnKeyCheckBuilderFactory(final int[] theKey, int initCapacity) {
            super(theKey, initCapacity);
        }

        @Override
        public UniqueOnKeyCheckBuilder get(final OperationTracker theTracker) {
            if (mKey == SolutionTable.ALL) {
                return new UniqueOnKeyCheckBuilder();
            }
            else {
                // A single key variable gets the single-key indexer and a one-element key for the
                // uniqueness check; longer keys use the multi-key indexer.
                return mKey.length == 1 ? new UniqueOnKeyCheckBuilder(mKey[0]) : new UniqueOnKeyCheckBuilder(mKey);
            }
        }
    }

    /**
     * Shared builder logic. It keeps mSize (solutions accepted) separate from mHeadSize (occupied
     * slots), and growth is driven only by mHeadSize, so long chains in few slots never trigger a
     * resize.
     */
    static abstract class LinkedSolutionTableBuilder<T extends Solution> implements SolutionTableBuilder {

        Solution[] mData;

        int mSize = 0;
        int mHeadSize = 0;

        /**
         * Count of occupied slots at which the next add doubles the array; for the default 16384
         * slots at 0.75 it is 12288.
         */
        int mThreshold;

        final float mLoadFactor;

        /**
         * Decides acceptance and chain placement for caller adds, for example appending or
         * rejecting a duplicate.
         */
        final SolutionInserter<T, T> mSolutionInserter;

        /**
         * Used only when rehashing during growth; the solutions being moved were already accepted,
         * so they only need relinking without another uniqueness check.
         */
        final SimpleInserter mStretcher;

        final SolutionIndexer mSolutionIndexer;


        LinkedSolutionTableBuilder(final SolutionIndexer theIndexer, final SolutionInserter<T, T> theAdder) {
            // The default capacity also passes through the halving below: 16384 / 2 = 8192, which
            // is under the default and is clamped back to 16384.
            this(theIndexer, theAdder, DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
        }

        LinkedSolutionTableBuilder(final SolutionIndexer theIndexer, final SolutionInserter<T, T> theAdder, int initialCapacity, final float theLoadFactor) {
            // Checked only when assertions are enabled; a load factor outside (0, 1] otherwise
            // passes silently.
            assert theLoadFactor > 0 && theLoadFactor <= 1;

            // Example: a hint of 100000 halves to 50000, divides by 0.75 to 66666, and is then
            // handed to Utilities.ceilingNextPowerOfTwo. Any hint under 32768 halves below the
            // default and ends at 16384.
            initialCapacity /= 2;

            if (initialCapacity < DEFAULT_INITIAL_CAPACITY) {
                initialCapacity = DEFAULT_INITIAL_CAPACITY;
            } else {
                initialCapacity = (int) (initialCapacity / theLoadFactor);
                initialCapacity = Utilities.ceilingNextPowerOfTwo(initialCapacity);
            }

            mData = table(initialCapacity);
            // The threshold is taken from the same capacity used for the array, so it scales with
            // the array.
            mThreshold = (int) (initialCapacity * theLoadFactor);

            mSolutionInserter = theAdder;
            mStretcher = SolutionInserters.simple();
            mSolutionIndexer = theIndexer;
            mLoadFactor = theLoadFactor;
        }

        private static Solution[] table(final int theSize) {
            return new Solution[theSize];
        }

        /**
         * Nulls only the builder's reference; a table already built keeps using the same array.
         */
        public void close() throws OperatorException {
            mData = null;
        }

        @Override
        public long size() {
            // Counts accepted adds, including solutions sharing a slot, not array length or
            // occupied slots.
            return mSize;
        }

        private void assertNotDisposed() {
            Preconditions.checkState(mData != null, "The table has been disposed");
        }

        @Override
        public boolean add(final Solution theSolution) throws OperatorException {
            assertNotDisposed();
            if (mHeadSize >= mThreshold) {
                stretch();
            }

            if (addSolution(theSolution, mData, mSolutionInserter)) {
                mSize++;
                return true;
            }

            return false;
        }

        /**
         * Doubles the array and rehashes every stored solution into it. When the length is already
         * MAXIMUM_CAPACITY it throws instead of overflowing the shift.
         */
        private void stretch() throws OperatorException {
            int oldCapacity = mData.length;

            if (oldCapacity == MAXIMUM_CAPACITY) {
                throw new IllegalArgumentException("The set cannot grow beyond the capacity: " + MAXIMUM_CAPACITY);
            }

            // Reset because addSolution increments mHeadSize again for each slot it fills in the
            // new array.
            mHeadSize = 0;

            Solution[] oldData = mData;

            int newCapacity = (oldCapacity << 1);
            Solution[] newData = table(newCapacity);

            // we need to re-add all of the existing solutions
            try (CloseableIterator<Solution> aIteration = new FullIteration(oldData)) {
                // FullIteration reads a solution's successor before returning it. Relinking that
                // solution into the new array therefore does not cut off the rest of the old
                // chain. The boolean result is ignored and mSize stays unchanged.
                aIteration.forEachRemaining(s -> addSolution(s, newData, mStretcher));
            }

            mData = newData;
            // Recomputed from the new length, for example 32768 * 0.75 = 24576 occupied slots.
            mThreshold = (int) (mData.length * mLoadFactor);
        }

        /**
         * Indexes against the length of the array passed in, so the same code fills either mData
         * or the larger array built during growth.
         */
        private boolean addSolution(final Solution theSoln, final Solution[] theData, final SolutionInserter theInserter) {
            int i = mSolutionIndexer.getIndex(theSoln, theData.length);
            T aExisting = (T) theData[i];

            // if there isn't a value for this key, this will be the head of a new linked list
            if (aExisting == null) {
                mHeadSize++;
                // Clears any link left from a previous chain, so a new head never drags old
                // solutions along with it.
                theSoln.setNext(null);
                // Stores whatever the inserter returns for a head, which need not be the same
                // object as the one passed in.
                theData[i] = theInserter.head(theSoln);

                return true;
            }
            else {
                // A null result means the inserter rejected the solution. Otherwise the result
                // becomes the slot's new head, which lets inserters prepend or replace.
                final Solution aInserted = theInserter.insert(theSoln, aExisting);

                if (aInserted != null) {
                    theData[i] = aInserted;
                    return true;
                }
            }

            return false;
        }

        @Override
        public SolutionTable build() throws OperatorException {
            // Passes the live array and indexer, not copies, so the table and the builder share
            // slots until the builder next grows.
            assertNotDisposed();
            return new LinkedSolutionLookupTable<T>(mData, mSize, mSolutionIndexer);
        }

        @Override
        public void reset() {
            // Empties the slots but keeps the current length and threshold, so a builder that grew
            // stays large. A table built from this array sees the cleared slots too.
            assertNotDisposed();
            mHeadSize = 0;
            mSize = 0;
            Arrays.fill(mData, null);
        }

        @Override
        public SolutionTable buildFlyweight() {
            // An empty builder yields the shared empty table rather than wrapping an array of
            // nulls.
            return mSize == 0 ? SolutionTables.empty() : build();
        }
    }

    // ============================ builder implementations

    private static class SimpleBuilder extends LinkedSolutionTableBuilder<Solution> {
        /**
         * The simple inserter never rejects, so identical solutions are stored repeatedly and all
         * count toward size.
         */
        SimpleBuilder() {
            super(SolutionIndexers.allKeys(), SolutionInserters.<Solution>simple());
        }

        SimpleBuilder(final int[] theKey, int initCapacity) {
            super(SolutionIndexers.create(theKey), SolutionInserters.<Solution>simple(), initCapacity, DEFAULT_LOAD_FACTOR);
        }
    }

    /**
     * <p>A solution table builder which ensures uniqueness - i.e., solutions that are identical for every variable are only stored once.</p>
     */
    private static class UniqueBuilder extends LinkedSolutionTableBuilder<Solution> implements UniqueSolutionTableBuilder {
        /**
         * Hashes on all variables and relies on the duplicate-free inserter to reject a solution
         * already present in its chain.
         */
        UniqueBuilder(int initCapacity) {
            super(SolutionIndexers.allKeys(), SolutionInserters.<Solution>duplicateFree(), initCapacity, DEFAULT_LOAD_FACTOR);
        }

        UniqueBuilder(final int[] theKey, int initCapacity) {
            super(SolutionIndexers.create(theKey), SolutionInserters.<Solution>duplicateFree(), initCapacity, DEFAULT_LOAD_FACTOR);
        }

        @Override
        public LinkedSolutionLookupTable<?> build() throws OperatorException {
            // The cast holds because the parent build() always constructs a
            // LinkedSolutionLookupTable.
            return (LinkedSolutionLookupTable) super.build();
        }
    }

    /**
     * Adapts a duplicate-free table builder to the set-builder contract; the built set answers
     * contains through key compatibility.
     */
    private static class SetBuilder implements SolutionSet.SolutionSetBuilder {
        private final UniqueBuilder mTableBuilder;

        SetBuilder(int estimatedSize) {
            mTableBuilder = new UniqueBuilder(estimatedSize);
        }

        SetBuilder(final Set<Integer> theKeyVars, int estimatedSize) {
            // The key order follows the set's iteration order.
            int[] keys = Ints.toArray(theKeyVars);
            mTableBuilder = new UniqueBuilder(keys, estimatedSize);
        }

        @Override
        public void add(Solution theSolution) throws OperatorException {
            // The accept/reject result is discarded here, and addIfAbsent exposes it.
            mTableBuilder.add(theSolution);
        }

        @Override
        public SolutionSet build() throws OperatorException {
            // Closing the returned set closes the underlying table, not this builder.
            return mTableBuilder.build().asSet();
        }

        @Override
        public long size() {
            return mTableBuilder.size();
        }

        @Override
        public void close() {
            mTableBuilder.close();
        }

        @Override
        public boolean addIfAbsent(Solution theSolution) throws OperatorException {
            return mTableBuilder.add(theSolution);
        }

        @Override
        public void reset() {
            mTableBuilder.reset();
        }
    }

    /**
     * A table builder which indexes solutions on the key variables and inserts them with a uniqueness check on those keys.
     */
    private static class UniqueOnKeyCheckBuilder extends LinkedSolutionTableBuilder<Solution> implements SolutionTableBuilder {
        UniqueOnKeyCheckBuilder() {
            // Pairs the all-variable indexer with an empty key list for the inserter's uniqueness
            // check.
            super(SolutionIndexers.<Solution>allKeys(), SolutionInserters.<Solution>uniqueOnKeyCheck(new int[0]));
        }

        UniqueOnKeyCheckBuilder(int theKey) {
            super(SolutionIndexers.singleKey(theKey), SolutionInserters.<Solution>uniqueOnKeyCheck(new int[]{theKey}));
        }

        UniqueOnKeyCheckBuilder(final int[] theKey) {
            super(SolutionIndexers.<Solution>multiKey(theKey), SolutionInserters.<Solution>uniqueOnKeyCheck(theKey));
        }
    }

    // ======================= iteration implementations

    /**
     * Abstract base class for table iterations to avoid unnecessary duplicate code
     */
    static class AbstractTableIteration {

        /**
         * The array scanned, taken at construction; the table or builder field may later change
         * without affecting it.
         */
        final Solution[] mTable;

        /**
         * Index of the next slot to inspect, so it always sits one past the slot of the current
         * head.
         */
        int mIndex = 0;

        Solution mNext = null;

        AbstractTableIteration(final Solution[] theTable) {
            mTable = theTable;
        }

        /**
         * Skips empty slots and loads the next chain head into mNext. It returns false once every
         * slot has been scanned, leaving mIndex at the array length.
         */
        boolean nextHead() {
            do {
                if (mIndex >= mTable.length) {
                    return false;
                }

                mNext = mTable[mIndex++];
            }
            while (mNext == null);

            return true;
        }
    }

    /**
     * Performs a lazy-evaluating, full iteration by walking through the constituent mapElements of the table,
     * then returning the appropriate solutions from the linked list entry for that hash.
     */
    private static final class FullIteration extends AbstractTableIteration implements CloseableIterator<Solution> {

        /**
         * Disposables.markCreated here pairs with markReleased in close().
         */
        FullIteration(final Solution[] theTable) {
            super(theTable);
            Disposables.markCreated(this);
        }

        @Override
        public void close() throws RuntimeException {
            Disposables.markReleased(this);
        }

        @Override
        public Solution next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            Solution aTmp = mNext;

            // The successor is read before the caller gets the solution, so callers may relink the
            // returned solution without breaking the walk.
            mNext =  mNext.getNext();

            return aTmp;
        }

        @Override
        public boolean hasNext() {
            // Finishes the current chain before scanning for the next non-empty slot.
            return mNext != null || nextHead();
        }
    }

    /**
     * Iterates over the chain heads in the table
     */
    private class HeadIteration implements Iterator<T> {
        private int mIndex = 0;
        private T mNext;

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            T aTmp = mNext;

            // Cleared so the next hasNext call scans forward instead of returning the same head
            // again.
            mNext = null;

            return aTmp;
        }

        @Override
        public boolean hasNext() {
            if (mNext != null) {
                return true;
            }

            do {
                if (mIndex >= mTable.length) {
                    return false;
                }

                mNext = get(mIndex++);
            }
            while (mNext == null);

            return true;
        }
    }
}
