/*
 * Writes spilled hash table keys to an index file and a data file. mSpilledBytesCount, shared with
 * the caller, is used as the running write address: every header and value adds its size to it.
 * The caller must call collectSegment before that key's values. IOExceptions are rethrown through
 * Utilities.rethrow, and the bytes written are reported to the tracker.
 */
package com.selrobex.memory.structure.impl.hashtable.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * Writes the spilled segments of a hash table. The data file gets, per key, a 16-byte header (hash
 * code, partition hash code, value count) and the values (a long length, then the bytes); the index
 * file gets a 24-byte entry per key (the header's address in the data file, hash code, partition
 * hash code, value count). The spilled bytes count is the data file's length, which is the next
 * header's address; the partition count is the entries written for the partition.
 */
public final class HashTableSpillingOutputCollector implements AggregatorOutputCollector {

    private final FileWriter mIndexWriter;
    private final FileWriter mDataWriter;
    private final MutableLong mSpilledBytesCount;
    private final MutableLong mPartitionSpilledElementsCount;
    private final OperationTracker mOperationTracker;

    public HashTableSpillingOutputCollector(FileWriter theIndexWriter, FileWriter theDataWriter, MutableLong theSpilledBytesCount,
                                            MutableLong thePartitionSpilledElementsCount, OperationTracker theOperationTracker) {
        mIndexWriter = theIndexWriter;
        mDataWriter = theDataWriter;
        mSpilledBytesCount = theSpilledBytesCount;
        mPartitionSpilledElementsCount = thePartitionSpilledElementsCount;
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }

    @Override
    public void collectSegment(int theHashCode, int thePartitionHashCode, long theRecordsCount) {
        try {
            // The address is written before the header, so it points at the start of the header in
            // the data file.
            mIndexWriter.writeLong(mSpilledBytesCount.getValue());
            mIndexWriter.writeInt(theHashCode);
            mIndexWriter.writeInt(thePartitionHashCode);
            mIndexWriter.writeLong(theRecordsCount);
            mDataWriter.writeInt(theHashCode);
            mDataWriter.writeInt(thePartitionHashCode);
            mDataWriter.writeLong(theRecordsCount);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        // For example, a first key at address 0 with two 5-byte values moves the count to 16 + 13
        // + 13 = 42. The next key's index entry then holds 42.
        mSpilledBytesCount.add(2L * Long.BYTES);
        mPartitionSpilledElementsCount.increment();
        // 40 bytes are reported: 24 for the index entry and 16 for the data header.
        mOperationTracker.onSpilling(5L * Long.BYTES);
    }

    @Override
    public void collect(TapeElementInput theElement) {
        final long aLength = theElement.getElementLength();
        try {
            // The element is rewound so that all of it is written, whatever was read from it
            // before. The length comes from getElementLength, so a hash table view writes no tail.
            theElement.setPosition(0);
            mDataWriter.writeLong(aLength);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        mDataWriter.writeByteReader(theElement);
        // Each value adds its 8-byte length prefix plus its bytes. A 5-byte value adds 13.
        mSpilledBytesCount.add(Long.BYTES + aLength);
        mOperationTracker.onSpilling(Long.BYTES + aLength);
    }
}
