/*
 * Looks up a key among a partition's spilled index entries with a lower-bound binary search. Each
 * 24-byte entry is read from the index source; it holds the data address, the hash, the partition
 * hash and a value count. Entries are ordered first by partition hash, then by hash, using signed
 * int comparison. Only when both hashes match is the first value read from the data file and
 * passed to the comparator with the context's key. The DiskInput that read that value is kept, so
 * after a successful search it is the found key's first value.
 */
package com.selrobex.memory.structure.search;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.impl.ByteReaderInput;
import com.selrobex.memory.structure.input.impl.DiskInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Binary search over the spilled index entries of a partition: [data address][hash][partition
 * hash][value count]; the first value of an entry's key is at its data address plus 16.
 */
public final class HashTableDiskBinarySearcher implements ConventionalHashTableBinarySearcher {

    /**
     * The entry is a long address, an int hash, an int partition hash and a value count in the
     * last eight bytes; only the first sixteen bytes are read here.
     */
    private static final int ENTRY_SIZE = 24;

    private final FileReader mDataReader;
    private final Comparator mComparator;
    private final DiskInput mValue;
    private final ByteReaderInput mKey = new ByteReaderInput();
    private BinaryIndex mBinaryIndex;

    public HashTableDiskBinarySearcher(MemoryContext theMemoryContext, FileReader theDataReader, ByteReader theMemoryIndex,
                                       Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier, MemoryBlockChainFactory theMemoryBlockChainFactory,
                                       Comparator theComparator) {
        mDataReader = theDataReader;
        mComparator = theComparator;
        mValue = new DiskInput(theMemoryContext);
    }

    @Override
    public void init(BinaryIndex theBinaryIndex) {
        mBinaryIndex = theBinaryIndex;
    }

    /**
     * The partition's entries start at the long stored at offset 16 of its block header. With no
     * partition block, entries are taken from offset 0.
     */
    private static long indexStart(ConventionalHashTableContext theHashTableContext) {
        final MemoryBlock aPartition = theHashTableContext.getPartition();
        return aPartition == null ? 0L : aPartition.getHeader().getLong(16L);
    }

    /**
     * @return the order of the entry's key against the context's key
     */
    private int compare(ConventionalHashTableContext theHashTableContext, long theSlotNumber) {
        try {
            final ByteReader aIndex = mBinaryIndex.getSource();
            // Entry n lies n * 24 bytes after the partition's start; for example slot 3 starts 72
            // bytes in.
            aIndex.setPosition(indexStart(theHashTableContext) + theSlotNumber * ENTRY_SIZE);
            final long aAddress = aIndex.readLong();
            final int aHashCode = aIndex.readInt();
            final int aPartitionHashCode = aIndex.readInt();
            // A negative result means the entry sorts before the key. The search relies on entries
            // being stored in this same signed order of partition hash, then hash.
            int aResult = Integer.compare(aPartitionHashCode, theHashTableContext.getPartitionHashCode());
            if (aResult != 0) {
                return aResult;
            }
            aResult = Integer.compare(aHashCode, theHashTableContext.getHashCode());
            if (aResult != 0) {
                return aResult;
            }
            // The data file is read only when both hashes tie, so entries that differ in hash cost
            // no disk read.
            readValue(aAddress);
            mKey.init(theHashTableContext.getKeyReader());
            aResult = mComparator.compare(mValue, mKey);
            // The key reader was read by the comparison through mKey, so it is reset here; the
            // next compare and the caller then see it from its start.
            Utilities.resetByteReader(theHashTableContext.getKeyReader());
            return aResult;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    private void readValue(long theAddress) throws IOException {
        // The first value follows two longs at the entry's data address; DiskInput.init then reads
        // that value's length and bytes, leaving the reader just past it.
        mDataReader.setPosition(theAddress + 2L * Long.BYTES);
        mValue.init(mDataReader, null);
    }

    @Override
    public long search(ConventionalHashTableContext theHashTableContext, long theSlotsCount) {
        long aLow = 0;
        long aHigh = theSlotsCount;
        while (aLow < aHigh) {
            // The unsigned shift halves the sum without a sign problem even if aLow + aHigh
            // exceeds Long.MAX_VALUE.
            final long aMiddle = (aLow + aHigh) >>> 1;
            if (compare(theHashTableContext, aMiddle) < 0) {
                aLow = aMiddle + 1;
            } else {
                aHigh = aMiddle;
            }
        }
        // The loop ends at the first entry not before the key, which may still be a greater one,
        // so equality is checked again. For results [-1, -1, 0, 0, 1] the middles are 2 and then
        // 1, aLow ends at 2, and equal(2) returns 2. That second compare also reloads mValue with
        // entry 2's first value.
        if (aLow < theSlotsCount && equal(theHashTableContext, aLow)) {
            return aLow;
        }
        return -1L;
    }

    @Override
    public boolean equal(ConventionalHashTableContext theHashTableContext, long theSlotNumber) {
        return compare(theHashTableContext, theSlotNumber) == 0;
    }

    @Override
    public TapeElementInput getActualTapeElementInput() {
        // Rewinds the buffered value so the caller reads it from its first byte, whatever the
        // comparator consumed.
        mValue.reset();
        return mValue;
    }

    @Override
    public void dispose() {
        mBinaryIndex = null;
    }
}
