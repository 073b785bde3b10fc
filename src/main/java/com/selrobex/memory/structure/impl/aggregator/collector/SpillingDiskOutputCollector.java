/*
 * Callers send collectSegment once per key, then exactly as many collect calls as the header's
 * count. A reader of this layout, such as AggregatorDiskTapeIterator, takes that count as the
 * number of elements to read before the next header.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * Writes the segments of an aggregator's spill file: per key a 16-byte header (hash code,
 * partition hash code, element count), then the elements (a long length, then the bytes). The
 * bytes written are added to the spilled bytes count.
 */
public class SpillingDiskOutputCollector implements AggregatorOutputCollector {

    protected final FileWriter mDataWriter;
    /**
     * Shared counter, added to for every header and every element.
     */
    protected final MutableLong mSpilledBytesCount;
    protected final OperationTracker mOperationTracker;

    public SpillingDiskOutputCollector(FileWriter theDataWriter, MutableLong theSpilledBytesCount, OperationTracker theOperationTracker) {
        mDataWriter = theDataWriter;
        mSpilledBytesCount = theSpilledBytesCount;
        // The tracker goes through SpillingUtil.resolveTracker, and onSpilling then gets every
        // byte count that is added to the counter.
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }

    @Override
    public void collectSegment(int theHashCode, int thePartitionHashCode, long theRecordsCount) {
        try {
            mDataWriter.writeInt(theHashCode);
            mDataWriter.writeInt(thePartitionHashCode);
            mDataWriter.writeLong(theRecordsCount);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        // Two ints and a long make 16 bytes, counted as 2 * 8.
        mSpilledBytesCount.add(2L * Long.BYTES);
        mOperationTracker.onSpilling(2L * Long.BYTES);
    }

    @Override
    public void collect(TapeElementInput theElement) {
        // The length is taken before the rewind to position 0. The rewind lets writeByteReader
        // copy the whole element, however far it was read before.
        final long aLength = theElement.getElementLength();
        try {
            theElement.setPosition(0);
            mDataWriter.writeLong(aLength);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        mDataWriter.writeByteReader(theElement);
        // An element of 40 bytes adds 48: the eight-byte length prefix plus its own bytes.
        mSpilledBytesCount.add(Long.BYTES + aLength);
        mOperationTracker.onSpilling(Long.BYTES + aLength);
    }
}
