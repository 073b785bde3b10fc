/*
 * Keeps a set of nonzero long values in hashed in-memory partitions, each with an open addressing
 * table, and moves values to disk when a partition cannot take more. For each value the tape picks
 * a partition through initContext. initAndCheck then confirms there is room, resizes the table, or
 * reports failure, in which case put0 spills the partition or the single value. The
 * spilling-supported table answers contains and must be started before lookups and stopped before
 * anything is spilled. Memory, total and spilled element counts are kept in the partitions area.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.LongHashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.spilling.LongSpillingSupportedHashSet;
import com.selrobex.memory.structure.impl.hashtable.spilling.impl.LongSpillingSupportedHashSetImpl;
import com.selrobex.memory.structure.impl.tape.BaseSpillingSupportedTape;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.LongMemoryHashTape;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.HashTableUtil;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.LongMemoryHashTapeImpl;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A hash set which contains all unique elements without duplicates.
 */
public class LongHashSetImpl extends BaseSpillingSupportedTape<LongHashSet> implements LongHashSet {
    private final LongMemoryHashTape mMemoryHashTape;

    private final LongSpillingSupportedHashSet mSpillingSupportHashTable;

    /**
     * The tape is built on this area, and the overflow area below comes from the same instance.
     */
    protected final PartitionsArea mPartitionsArea = new PartitionsArea(mMemoryBlockChainFactory);
    protected final MemoryBlockAddressArea mOverFlowPartitionsArea = mPartitionsArea.getOverFlowPartitionsArea();

    public LongHashSetImpl(int theSpillingBufferSize,
                    MemoryContext theMemoryContext,
                    int theEstimatedKeysCount,
                    OperationTracker theOperationTracker) {
        this(theSpillingBufferSize, theMemoryContext, null, theEstimatedKeysCount, theOperationTracker);
    }

    LongHashSetImpl(int theSpillingBufferSize,
                    MemoryContext theMemoryContext,
                    CollectionFactory<LongHashSet> theCollectionFactory,
                    int theEstimatedKeysCount,
                    OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theCollectionFactory, theOperationTracker);

        // The partition count is derived from the memory context and the estimated key count.
        mMemoryHashTape = new LongMemoryHashTapeImpl(mPartitionsArea, mMemoryContext,
                HashTableUtil.calculatePartitionCount(theMemoryContext, theEstimatedKeysCount, 8),
                mMemoryBlockChainFactory);
        mSpillingSupportHashTable = new LongSpillingSupportedHashSetImpl(theSpillingBufferSize, mDiskDataBlocksWriter,
                mDiskDataBlocksReader, mMemoryHashTape, theMemoryContext, mMemoryBlockChainFactory, theOperationTracker);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createLongHashSet() {
        // On any failure the set is disposed and the same throwable is rethrown, so a half-built
        // set is released.
        try {
            mSpillingSupportHashTable.setActive();
            mMemoryHashTape.createTape();
        } catch (Throwable t) {
            dispose();
            throw t;
        }
    }

    @Override
    public void calculatePartitionCount(int theEstimatedKeysCount) {
        mMemoryHashTape.calculateDefaultPartitionCount(theEstimatedKeysCount);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(long theValue) throws IOException {
        // Writes are not allowed while iterating; this is only checked when assertions are
        // enabled.
        assert !mSpillingSupportHashTable.isIterating();

        isValidLong(theValue);

        // put0 runs without a containment lookup, so duplicates are filtered only by the open
        // addressing table's putIfAbsent on the in-memory path.
        put0(theValue, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean putIfAbsent(long theValue) throws IOException {
        assert !mSpillingSupportHashTable.isIterating();
        isValidLong(theValue);

        // Fast path while nothing has spilled: if the value has no partition, or the header shows
        // no overflow block (negative id), put0 does its own check and the full lookup is skipped.
        if (mPartitionsArea.get().getTotalSpilledBytes() == 0) {
            mMemoryHashTape.initContext(theValue);
            MemoryBlock aMemoryBlock = mMemoryHashTape.getPartition();
            if (aMemoryBlock == null) {
                return put0(theValue, true);
            }

            MemoryAccessor aPartitionHeader = aMemoryBlock.getHeader();
            // offset of the first overflow block id in the partition header
            int aFirstOverFlowBlockId = aPartitionHeader.getInt(32L);

            if (aFirstOverFlowBlockId < 0) {
                return put0(theValue, true);
            }
        }

        // Otherwise a full lookup runs first, so put0 is then called without a second check.
        if (checkContains(theValue)) {
            return false;
        } else {
            put0(theValue, false);
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(long theValue) {
        return mSpillingSupportHashTable.contains(theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        if (!mSpillingSupportHashTable.isOpened()) {
            mSpillingSupportHashTable.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        if (mSpillingSupportHashTable.isOpened()) {
            mSpillingSupportHashTable.stop();
        }
    }

    /**
     * Resets the set.
     */
    @Override
    public void reset() {
        mSpillingSupportHashTable.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Disposal of the base, the partitions area and the spilling table is handed to AutoCloser
        // in one call.
        AutoCloser.close(() -> super.dispose(), mPartitionsArea::dispose, mSpillingSupportHashTable::dispose);
    }

    @Override
    protected LongHashSet getCollection() {
        return this;
    }

    private void isValidLong(long theValue) {
        // Zero is rejected with IllegalArgumentException, so it is never stored.
        Preconditions.checkArgument(theValue != 0, "LongHashSet can't handle long element which equal to 0");
    }

    /**
     * Returns true when the value was stored in memory or spilled, and false when it was found
     * already present. With room in memory, the value goes into the partition's open addressing
     * table. With no partition at all, the value alone is spilled. Otherwise the partition is
     * spilled to disk and room is checked again. If there is still none, the value alone is
     * spilled. doCheck adds a containment lookup before these writes.
     */
    private boolean put0(long theValue, boolean doCheck) {
        if (initAndCheck(theValue)) {
            // The extra lookup runs only when overflow partitions hold blocks and the caller asked
            // for a check.
            if (mOverFlowPartitionsArea.getMemoryBlocksCount() > 0 && doCheck && checkContains(theValue)) {
                return false;
            }

            if (mMemoryHashTape.getInitiatedOpenAddressingTable().putIfAbsent(theValue)) {
                // Both counters move only when the value was newly added.
                mPartitionsArea.get().incrementMemoryElementsCount();
                mPartitionsArea.get().incrementTotalElementsCount();
                return true;
            } else {
                return false;
            }
        }

        if (mMemoryHashTape.getPartition() == null) {
            // The spilling table must be closed before anything is spilled.
            if (mSpillingSupportHashTable.isOpened()) {
                mSpillingSupportHashTable.stop();
            }

            spillLong(theValue);
            return true;
        }

        if (doCheck && checkContains(theValue)) {
            return false;
        }

        if (mSpillingSupportHashTable.isOpened()) {
            mSpillingSupportHashTable.stop();
        }

        // After the partition is written to disk, initAndCheck is tried once more in case room was
        // freed.
        mSpillingSupportHashTable.spillToTheDisk();

        if (initAndCheck(theValue)) {
            if (mMemoryHashTape.getInitiatedOpenAddressingTable().putIfAbsent(theValue)) {
                mPartitionsArea.get().incrementMemoryElementsCount();
                mPartitionsArea.get().incrementTotalElementsCount();
                return true;
            }
            return false;
        }

        spillLong(theValue);
        return true;
    }

    private boolean checkContains(long theValue) {
        // Lookups need the spilling table opened. It is left open afterwards, and put0 closes it
        // before spilling.
        if (!mSpillingSupportHashTable.isOpened()) {
            mSpillingSupportHashTable.start();
        }
        if (contains(theValue)) {
            return true;
        }
        return false;
    }

    private void spillLong(long theValue) {
        mSpillingSupportHashTable.spillLong(theValue);

        // The spilled count is set to the total before this value plus one, and 8 bytes are added
        // per value. For example, with 10 elements and 80 spilled bytes, the spilled count becomes
        // 11, the bytes 88 and the total 11.
        mPartitionsArea.get().setTotalSpilledElementsCount(mPartitionsArea.get().getTotalElementsCount() + 1);
        mPartitionsArea.get().setTotalSpilledBytes(mPartitionsArea.get().getTotalSpilledBytes() + 8L);
        mPartitionsArea.get().incrementTotalElementsCount();
    }

    private boolean initAndCheck(long theValue) {
        mMemoryHashTape.initContext(theValue);
        // With no partition, success depends on resizeHashTable alone.
        if (mMemoryHashTape.getPartition() == null) {
            return HashTableUtil.resizeHashTable(mPartitionsArea, mPartitionsArea.get(), mMemoryHashTape);
        }
        return mMemoryHashTape.getPartition() != null && checkAvailableAddressSpace();
    }

    private boolean checkAvailableAddressSpace() {
        // Short-circuit: the table is resized only when checkExpansionThreshold returns false.
        return mMemoryHashTape.checkExpansionThreshold() ||
                HashTableUtil.resizeHashTable(mPartitionsArea, mPartitionsArea.get(), mMemoryHashTape);
    }

}
