/*
 * Merges hash table inputs by key with a linear scan instead of the base class's heap. Each step
 * finds the smallest current key among all inputs and marks every input holding it. It then emits
 * the segment header and those inputs' values, and advances exactly the marked inputs. The chunk
 * size counts segments, not values. The merge starts on the first assemble after resetTo, which
 * rewinds the input and reads each input's first key.
 */
package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.ConventionalHashTableMultiInputIterator;
import com.selrobex.memory.structure.sort.SortOrder;

/**
 * Merges the segments of hash table inputs. The inputs whose current keys are equal form one
 * segment: its header, then the values of each of them (in uniques mode, one segment of one value:
 * the first input's).
 *
 * @param <I> the input iterator type
 * @param <O> the output collector type
 */
public abstract class BaseHashTableHeapSorter<I extends ConventionalHashTableMultiInputIterator, O extends AggregatorOutputCollector>
        extends BaseHeapSorter<I, O> {

    protected final MemoryContext mMemoryContext;
    protected final boolean mUniquesMode;
    /**
     * Set for the inputs of the segment being emitted, so subclasses can see them while
     * emitSegment and emitInput run; all are false again before the next segment.
     */
    protected boolean[] mSegmentMarkers = new boolean[0];
    /**
     * Whether each input still has a current key; it turns false once that input's next returns
     * false.
     */
    private boolean[] mHasSegment = new boolean[0];
    /**
     * Kept apart from the base class's start flag, which this class's assemble never uses; resetTo
     * clears it so the next assemble restarts.
     */
    private boolean mStarted;
    /**
     * Segments per assemble call, kept here because the base class's chunk size is private;
     * Long.MAX_VALUE means no limit.
     */
    private long mChunk = Long.MAX_VALUE;

    protected BaseHashTableHeapSorter(MemoryContext theMemoryContext, boolean theUniquesMode) {
        super(SortOrder.ASC);
        mMemoryContext = theMemoryContext;
        mUniquesMode = theUniquesMode;
    }

    /**
     * Emits the header of the segment of the key of theInputId, of theRecordsCount values.
     */
    protected abstract void emitSegment(int theInputId, long theRecordsCount);

    /**
     * @return the number of values of the current key of theInputId
     */
    protected abstract long getInputRecordsCount(int theInputId);

    /**
     * Passes on to the base reset, then clears the start flag so the next assemble rewinds the
     * input and rereads every first key.
     */
    public void resetTo(I theInput, O theOutputCollector) {
        super.resetTo(theInput, (OutputCollector) theOutputCollector);
        mStarted = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void resetTo(I theInput, OutputCollector theOutputCollector) {
        // Overload resolution picks resetTo(I, O) as the more specific method, so calls through
        // the Sorter interface also clear the start flag; the cast to O is unchecked.
        resetTo(theInput, (O) theOutputCollector);
    }

    @Override
    public void setChunkSize(long theChunkSize) {
        super.setChunkSize(theChunkSize);
        // Zero or a negative size means no limit, as in the base class.
        mChunk = theChunkSize <= 0 ? Long.MAX_VALUE : theChunkSize;
    }

    @Override
    public void assembleAll() {
        // Lifts the limit for this one call and restores it even if assemble throws.
        final long aChunk = mChunk;
        mChunk = Long.MAX_VALUE;
        try {
            assemble();
        } finally {
            mChunk = aChunk;
        }
    }

    /**
     * Emits up to the chunk size of segments.
     *
     * @return true if there was nothing left
     */
    @Override
    public boolean assemble() {
        // Sizes both arrays to the current input count, so inputs added since the last merge are
        // covered.
        if (!mStarted) {
            mStarted = true;
            mInput.reset();
            final int aCount = mInput.getInputsCount();
            mHasSegment = new boolean[aCount];
            mSegmentMarkers = new boolean[aCount];
            for (int aInputId = 0; aInputId < aCount; aInputId++) {
                mHasSegment[aInputId] = mInput.next(aInputId);
            }
        }
        long aEmitted = 0;
        while (aEmitted < mChunk) {
            // Finds the input with the smallest current key; the strict comparison keeps the
            // lowest id among equal keys. Example: keys 7, 3, 3 for inputs 0, 1, 2 give aFirst 1.
            int aFirst = -1;
            for (int aInputId = 0; aInputId < mHasSegment.length; aInputId++) {
                if (mHasSegment[aInputId] && (aFirst < 0 || compare(aInputId, aFirst) < 0)) {
                    aFirst = aInputId;
                }
            }
            // No input has a key left, so the merge is done.
            if (aFirst < 0) {
                break;
            }
            long aRecords = 0;
            // Starting at aFirst is enough: a lower input with a key compares greater, or it would
            // have been chosen. In the example, inputs 1 and 2 are marked and their record counts
            // are summed.
            for (int aInputId = aFirst; aInputId < mHasSegment.length; aInputId++) {
                mSegmentMarkers[aInputId] = mHasSegment[aInputId] && (aInputId == aFirst || compare(aInputId, aFirst) == 0);
                if (mSegmentMarkers[aInputId]) {
                    aRecords += getInputRecordsCount(aInputId);
                }
            }
            // In uniques mode the header always announces one value, whatever the sum.
            emitSegment(aFirst, mUniquesMode ? 1L : aRecords);
            for (int aInputId = aFirst; aInputId < mHasSegment.length; aInputId++) {
                if (mSegmentMarkers[aInputId]) {
                    // In uniques mode only the first input's values are emitted. The other marked
                    // inputs are still advanced below, so their equal keys are dropped.
                    if (!mUniquesMode || aInputId == aFirst) {
                        emitInput(aInputId);
                    }
                }
            }
            // Clearing each marker before advancing keeps the markers all false between segments.
            for (int aInputId = aFirst; aInputId < mHasSegment.length; aInputId++) {
                if (mSegmentMarkers[aInputId]) {
                    mSegmentMarkers[aInputId] = false;
                    mHasSegment[aInputId] = mInput.next(aInputId);
                }
            }
            // A whole segment counts as one towards the chunk.
            aEmitted++;
        }
        // True only when this call emitted no segment.
        return aEmitted == 0;
    }
}
