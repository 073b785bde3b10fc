/*
 * Merges hash-table inputs with a heap, ordering elements by partition hash, then hash code, then
 * the supplied comparator on element data. Ties between equal elements are broken by input id, and
 * the chosen input is flagged in mSegmentMarkers. Emitting an input passes its data inputs to the
 * aggregator collector, and emitting a segment passes the header hashes and a record count.
 * Separate left and right factories are created so that the two inputs built in compare0 come from
 * different factories.
 */
package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.ConventionalHashTableMultiInputIterator;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.TapeElementInput;

import shadow.com.google.common.google.common.base.Preconditions;

public final class HashTableHeapSorter
        extends BaseHashTableHeapSorter<ConventionalHashTableMultiInputIterator, AggregatorOutputCollector> {
    private final Comparator mComparator;
    private final HashTableTapeElementInputFactory mLeftTapeElementInputFactory;
    private final HashTableTapeElementInputFactory mRightTapeElementInputFactory;

    public HashTableHeapSorter(final MemoryContext theMemoryContext, final Comparator theComparator, boolean theUniquesMode) {
        super(theMemoryContext, theUniquesMode);
        Preconditions.checkNotNull(theComparator, "comparator cannot be null");
        mComparator = theComparator;
        mLeftTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        mRightTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        mLeftTapeElementInputFactory.setUniquenessMode(theUniquesMode);
        mRightTapeElementInputFactory.setUniquenessMode(theUniquesMode);
        mLeftTapeElementInputFactory.setElementHeader(true);
        mRightTapeElementInputFactory.setElementHeader(true);
    }

    @Override
    public void dispose() {
        super.dispose();
        mLeftTapeElementInputFactory.dispose();
        mRightTapeElementInputFactory.dispose();
    }

    @Override
    public void resetTo(final ConventionalHashTableMultiInputIterator theInput, final AggregatorOutputCollector theOutputCollector) {
        super.resetTo(theInput, theOutputCollector);
        mLeftTapeElementInputFactory.reset();
        mRightTapeElementInputFactory.reset();
    }

    @Override
    protected int compare0(final int theLeftInputId, final int theRightInputId) {
        TapeElementInput aLeftTapeElementInput = mInput.createInput(theLeftInputId, mLeftTapeElementInputFactory);
        TapeElementInput aRightTapeElementInput = mInput.createInput(theRightInputId, mRightTapeElementInputFactory);

        // The header holds the hash code as an int at offset Long.BYTES, followed directly by the
        // partition hash code.
        final int aLeftHashCode = aLeftTapeElementInput.readInt(Long.BYTES);
        final int aLeftPartitionHashCode = aLeftTapeElementInput.readInt();

        final int aRightHashCode = aRightTapeElementInput.readInt(Long.BYTES);
        final int aRightPartitionHashCode = aRightTapeElementInput.readInt();

        // The partition hash takes precedence over the hash. For example, a left partition hash of
        // 3 against a right one of 5 returns -1, whatever the hash codes are.
        int aCmpResult = Integer.compare(aLeftPartitionHashCode, aRightPartitionHashCode);
        if (aCmpResult != 0) {
            return aCmpResult;
        }

        aCmpResult = Integer.compare(aLeftHashCode, aRightHashCode);
        if (aCmpResult != 0) {
            return aCmpResult;
        }

        // Only when both hashes match is the comparator run on the full element data.
        return compareElements(theLeftInputId, theRightInputId);
    }

    @Override
    protected BaseHeapSorter.IndexDirection getIndexDirection(final int theNextInputId, final int theHeapInputId) {
        final int aResult = compare(theNextInputId, theHeapInputId);

        if (aResult != 0) {
            return handleDirection(aResult);
        }
        // For equal elements, the direction comes from the input ids alone; for example, ids 2 and
        // 5 give -1. The input on the side chosen is then marked in mSegmentMarkers.
        IndexDirection aIndexDirection = handleDirection(Long.compare(theNextInputId, theHeapInputId));

        if (aIndexDirection == IndexDirection.LEFT) {
            mSegmentMarkers[theNextInputId] = true;
        } else {
            mSegmentMarkers[theHeapInputId] = true;
        }

        return aIndexDirection;
    }

    @Override
    protected void emitInput(final int theInputId) {
        // The first data input is emitted, then the following data inputs are drained until
        // hasNextDataInput returns false.
        mOutput.collect(mInput.getDataInput(theInputId));

        while (mInput.hasNextDataInput()) {
            mOutput.collect(mInput.getNextDataInput());
        }
    }

    @Override
    protected void emitSegment(final int theInputId, final long theRecordsCount) {
        final TapeElementInput aHeaderInput = mInput.getInput(theInputId);

        // Uses the same header offsets as compare0.
        int aHashCode = aHeaderInput.readInt(Long.BYTES);
        int aPartitionHashCode = aHeaderInput.readInt();

        mOutput.collectSegment(aHashCode, aPartitionHashCode, theRecordsCount);
    }

    @Override
    protected long getInputRecordsCount(final int theInputId) {
        // Input 0 reads its count as a long at byte offset 16 of its header; every other input
        // asks its data input for the segment element count.
        if (theInputId == 0) {
            return mInput.getInput(theInputId).readLong(Long.BYTES * 2);
        } else {
            return mInput.getDataInput(theInputId).getSegmentElementsCount();
        }
    }

    private int compareElements(final int theLeftInputId, final int theRightInputId) {
        final TapeElementInput aLeftTapeElementInput = mInput.getDataInput(theLeftInputId);
        final TapeElementInput aRightTapeElementInput = mInput.getDataInput(theRightInputId);

        return mComparator.compare(aLeftTapeElementInput, aRightTapeElementInput);
    }
}
