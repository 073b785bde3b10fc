/*
 * Implements the long deque as last-in-first-out on top of the spilling queue: fetch always takes
 * the most recently added value. While values remain in memory they are read from the top of the
 * block chain. Once memory is empty they are read backwards through the spilled file, using the
 * chain's payload as the byte position of the current top long. Popping from disk only moves that
 * position back, and truncate later cuts the file down before new bytes are appended. Spilling
 * overrides wrap the base spill in tracker start/done events and recompute the payload afterwards.
 */
package com.selrobex.memory.structure.impl.queue;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.LongDeque;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class LongDequeImpl extends BaseQueue<LongDeque> implements LongDeque {

  public LongDequeImpl(int theSpillingBufferSize,
                       MemoryContext theMemoryContext,
                       CollectionFactory<LongDeque> theCollectionFactory,
                       OperationTracker theOperationTracker) {
    super(theSpillingBufferSize, theMemoryContext, theCollectionFactory, theOperationTracker);
  }

  @Override
  public void add(long theValue) {
    // With nothing in memory, values may have been popped from disk, so the file is cut to its
    // live length first; otherwise a later spill would sit behind stale bytes.
    if (mDataMemoryBlockChain.getMemoryElementsCount() == 0L) {
      truncate();
    }

    super.add(theValue);
  }

  @Override
  public void spillTapeToTheDisk() {

    // Spilling an empty memory range is skipped entirely.
    if (mDataMemoryBlockChain.getMemoryElementsCount() > 0L) {

      try {
        mOperationTracker.onStart(OperationType.SPILLING);
        // Truncating first makes the spilled blocks follow directly after the disk values that are
        // still live.
        truncate();
        super.spillTapeToTheDisk();
        // adjust pay load by subtracting transient 8 bytes long from the size of the spilled part of the tape
        mDataMemoryBlockChain.setPayLoad(mDataMemoryBlockChain.getTotalSpilledBytes() - 8L);
      } finally {
        mOperationTracker.onDone(OperationType.SPILLING);
      }
    }
  }

  @Override
  protected void spillLong(long theValue) {

    try {
      mOperationTracker.onStart(OperationType.SPILLING);
      super.spillLong(theValue);
    } finally {
      mOperationTracker.onDone(OperationType.SPILLING);
    }
    // adjust pay load by subtracting transient 8 bytes long from the size of the spilled part of the tape
    mDataMemoryBlockChain.setPayLoad(mDataMemoryBlockChain.getTotalSpilledBytes() - 8L);
  }

  @Override
  protected int getStartBlockIndex() {
    // The memory range is always spilled from the very start of the chain.
    return 0;
  }

  @Override
  protected int getStartBlockOffset() {
    return 0;
  }

  @Override
  protected int getEndBlockIndex() {
    // The end index and offset come from the byte address of the last long in memory.
    return Utilities.getIndex(getLastMemoryAddress(), mMemoryContext.getBlockSizeBitPosition());
  }

  @Override
  protected int getEndBlockOffset() {
    return Utilities.getOffset(getLastMemoryAddress(), mMemoryContext.getBlockSizeMask());
  }

  @Override
  protected long fetch(boolean theMoveWaterMark) {
    checkSize();

    if (mDataMemoryBlockChain.getMemoryElementsCount() > 0L) {
      // Memory holds the newest values, so they are served before anything on disk.
      return poolFromMemory(getLastMemoryAddress(), theMoveWaterMark);
    }

    // The payload is the file position of the newest long still on disk.
    return poolFromDisk(mDataMemoryBlockChain.getPayLoad(), theMoveWaterMark);
  }

  @Override
  protected LongDeque getCollection() {
    return this;
  }

  //--------------------------------------------- private methods ----------------------------------------------------

  private long getLastMemoryAddress() {
    // Multiplies (memory count - 1) by 8; for 3 values in memory the last one starts at byte 16.
    return Utilities.multiplyLongPowerOfTwoAsLong(mDataMemoryBlockChain.getMemoryElementsCount() - 1L, 3);
  }

  private long poolFromMemory(long theWaterMark, boolean theMoveWaterMark) {
    int aMemoryBlockIndex = Utilities.getIndex(theWaterMark, mMemoryContext.getBlockSizeBitPosition());
    int aMemoryBlockOffset = Utilities.getOffset(theWaterMark, mMemoryContext.getBlockSizeMask());
    MemoryBlock aMemoryBlock = mDataMemoryBlockChain.get(aMemoryBlockIndex);
    long aValue = aMemoryBlock.getLong(aMemoryBlockOffset);

    if (!theMoveWaterMark) {
      return aValue;
    }

    // Popping the last value in memory resets the memory blocks instead of moving the cursor back.
    if (mDataMemoryBlockChain.getMemoryElementsCount() == 1L) {
      mDataMemoryBlockChain.resetMemoryAfterSpill(false);
      mDataMemoryBlockChain.setTotalElementsCount(mDataMemoryBlockChain.getTotalElementsCount() - 1L);

      return aValue;
    }

    mDataMemoryBlockChain.setMemoryElementsCount(mDataMemoryBlockChain.getMemoryElementsCount() - 1L);
    mDataMemoryBlockChain.setTotalElementsCount(mDataMemoryBlockChain.getTotalElementsCount() - 1L);

    // The chain's write cursor moves back 8 bytes so the next add overwrites the popped slot. At
    // offset 0 it steps to the previous block at block size - 8, for example 1016 for 1024-byte
    // blocks.
    if (mDataMemoryBlockChain.currentBlockOffset() > 0) {
      mDataMemoryBlockChain.setCurrentBlockOffset(mDataMemoryBlockChain.currentBlockOffset() - 8);
    } else {
      mDataMemoryBlockChain.setCurrentBlock(mDataMemoryBlockChain.currentIndex() - 1);
      mDataMemoryBlockChain.setCurrentBlockOffset(mMemoryContext.getBlockSize() - 8);
    }

    return aValue;
  }

  private long poolFromDisk(long theWaterMark, boolean theMoveWaterMark) {
    checkReader();

    long aValue;

    try {
      mDiskDataBlocksReader.setPosition(theWaterMark);
      aValue = mDiskDataBlocksReader.readLong();

      if (!theMoveWaterMark) {
        return aValue;
      }
    } catch (IOException theE) {
      throw Utilities.rethrow(theE);
    }

    long aNextWaterMark = theWaterMark - 8L;

    // A negative next position means the long just read was the first one in the file. The reader
    // is closed, the file deleted and the chain reset, since nothing remains on disk.
    if (aNextWaterMark < 0L) {
      AutoCloser.close(new AutoCloseable[]{mDiskDataBlocksReader, () -> SpillingUtil.deleteFile(mDataMemoryBlockChain.getSpilledFile())});
      mDataMemoryBlockChain.setSpilledFile(null);
      mDataMemoryBlockChain.reset();
      return aValue;
    }

    mDataMemoryBlockChain.setTotalElementsCount(mDataMemoryBlockChain.getTotalElementsCount() - 1L);
    // The file is not shrunk here; only the position moves back, and truncate reclaims the tail
    // later.
    mDataMemoryBlockChain.setPayLoad(aNextWaterMark);

    return aValue;
  }

  private void truncate() {

    if (mDataMemoryBlockChain.getTotalSpilledBytes() > 0L) {
      // The live length is the position of the top long plus its 8 bytes. With 80 spilled bytes
      // and two disk pops the payload is 56, so the file is cut to 64.
      long aActualSize = mDataMemoryBlockChain.getPayLoad() + 8L;
      if (aActualSize < mDataMemoryBlockChain.getTotalSpilledBytes()) {
        SpillingUtil.openDiskWriter(mMemoryContext.getSpillingDirectory(), mDiskDataBlocksWriter, mDataMemoryBlockChain);
        try {
          mDiskDataBlocksWriter.truncate(aActualSize);
          mDataMemoryBlockChain.setTotalSpilledBytes(aActualSize);
        } finally {
          AutoCloser.close(mDiskDataBlocksWriter);
        }
      }
    }
  }
}
