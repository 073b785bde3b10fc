/*
 * Drives one pass over a segmented iterator that yields both spilled and in-memory segments,
 * probing the dependent iterator for each spilled key. resetTo must come before assembleAll, and
 * the mode and functor setters before both, since assembleAll reads them when it starts. When
 * merge writes a matched key, the dependent address is recorded, so the same key is skipped when
 * it later turns up as an in-memory segment. Subclasses supply only fold, which changes the
 * dependent's current element in place.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Merges the keys of an aggregator's spill file with those it holds elsewhere (the dependent
 * iterator: its memory, or an element too large for it) into one segment per key: a spilled key
 * also held by the dependent gets the dependent's elements after its own (its first element only
 * in unique keys mode; the two folded into one with an associative functor), and the dependent's
 * key is then not written again.
 */
public abstract class BaseAggregatorAssembler implements AggregatorAssembler {

    protected final ConventionalSegmentedTapeIterator mDependentIterator;
    /**
     * Dependent segment addresses already written by merge during the current pass; cleared on
     * reset, on dispose and at the end of every pass.
     */
    private final Set<Long> mMerged = new HashSet<>();
    protected boolean mKeyUniqueness;
    protected Functor mFunctor;
    protected long mValuePosition;
    private ConventionalSegmentedTapeIterator mIterator;
    private AggregatorOutputCollector mOutputCollector;

    protected BaseAggregatorAssembler(ConventionalSegmentedTapeIterator theDependentIterator) {
        mDependentIterator = theDependentIterator;
    }

    /**
     * Folds theSpilled into the dependent's current element; the dependent then gives the result.
     */
    protected abstract void fold(HashTableTapeElementInput theSpilled) throws IOException;

    /**
     * Folding needs both a functor and associativity, so a non-associative functor is treated here
     * as no functor at all.
     */
    protected final boolean isFolding() {
        return mFunctor != null && mFunctor.isAssociative();
    }

    @Override
    public void resetTo(ConventionalSegmentedTapeIterator theIterator, AggregatorOutputCollector theOutputCollector) {
        mIterator = theIterator;
        mOutputCollector = theOutputCollector;
        // Both iterators and the merged set start afresh, so addresses from an earlier pass are
        // never used.
        mIterator.reset();
        mDependentIterator.reset();
        mMerged.clear();
    }

    @Override
    public void assembleAll() {
        // When true, every key is written with one element: a key with 5 values gets a header
        // count of 1 and only its first value.
        final boolean aOne = mKeyUniqueness || isFolding();
        try {
            while (mIterator.nextSegment()) {
                // An empty segment is dropped, and no header is written for it.
                if (!mIterator.hasNext()) {
                    continue;
                }
                final HashTableTapeElementInput aFirst = mIterator.next();
                final int aHashCode = mIterator.getHashCode();
                final int aPartitionHashCode = mIterator.getPartitionHashCode();
                if (mIterator.isSpilledSegment()) {
                    // A match leaves the dependent standing at that key, which merge relies on.
                    if (mDependentIterator.seekKey(aHashCode, aPartitionHashCode, aFirst)) {
                        mMerged.add(mDependentIterator.getSegmentAddress());
                        merge(aFirst, aHashCode, aPartitionHashCode);
                        continue;
                    }
                }
                else if (!mMerged.isEmpty() && mDependentIterator.seekKey(aHashCode, aPartitionHashCode, aFirst)
                         && mMerged.contains(mDependentIterator.getSegmentAddress())) {
                    // This in-memory key was already written by merge together with its spilled
                    // twin, and writing it again would duplicate the key. The isEmpty test saves
                    // the seek when nothing has been merged yet.
                    continue;
                }
                mOutputCollector.collectSegment(aHashCode, aPartitionHashCode, aOne ? 1L : mIterator.getRecordsCount());
                mOutputCollector.collect(aFirst);
                while (!aOne && mIterator.hasNext()) {
                    mOutputCollector.collect(mIterator.next());
                }
            }
        }
        catch (IOException theE) {
            // An IOException leaves as an unchecked exception through Utilities.rethrow.
            throw Utilities.rethrow(theE);
        }
        finally {
            // Cleared even on failure, so a broken pass leaves no addresses behind.
            mMerged.clear();
        }
    }

    /**
     * Writes the segment of a spilled key the dependent also holds, at which it stands.
     */
    private void merge(HashTableTapeElementInput theFirst, int theHashCode, int thePartitionHashCode) throws IOException {
        // With folding, fold rewrites the dependent's element, and that one result is written
        // under a count of 1; the spilled element itself is not written.
        if (isFolding()) {
            fold(theFirst);
            mOutputCollector.collectSegment(theHashCode, thePartitionHashCode, 1L);
            // This call is what sets up the element that next returns, as hasNext0 does in the
            // iterators here; its result is not checked.
            mDependentIterator.hasNext();
            mOutputCollector.collect(mDependentIterator.next());
            return;
        }
        // With unique keys only the spilled first element goes out, and the dependent's element is
        // not written.
        if (mKeyUniqueness) {
            mOutputCollector.collectSegment(theHashCode, thePartitionHashCode, 1L);
            mOutputCollector.collect(theFirst);
            return;
        }
        // The count is the sum of both sides, for example 3 spilled plus 2 in memory gives 5. The
        // spilled elements come first, then the dependent's.
        mOutputCollector.collectSegment(theHashCode, thePartitionHashCode, mIterator.getRecordsCount() + mDependentIterator.getRecordsCount());
        mOutputCollector.collect(theFirst);
        while (mIterator.hasNext()) {
            mOutputCollector.collect(mIterator.next());
        }
        while (mDependentIterator.hasNext()) {
            mOutputCollector.collect(mDependentIterator.next());
        }
    }

    @Override
    public void aggregateUniqueKeys(boolean theKeyUniqueness) {
        mKeyUniqueness = theKeyUniqueness;
    }

    @Override
    public void setFunctor(Functor theFunctor, long theValuePosition) {
        mFunctor = theFunctor;
        mValuePosition = theValuePosition;
    }

    @Override
    public boolean containsInMemory(int theHashCode, int thePartitionHashCode, ByteReader theElement) {
        // Moves the dependent iterator to the found key, the same seek assembleAll uses.
        return mDependentIterator.seekKey(theHashCode, thePartitionHashCode, theElement);
    }

    @Override
    public void dispose() {
        // The dependent iterator is kept, and it is not disposed here.
        mIterator = null;
        mOutputCollector = null;
        mMerged.clear();
    }
}
