/*
 * Stores a queue of long values in a chain of memory blocks and spills them to a disk file when
 * memory runs out. add appends into the memory data area. On OutOfMemoryException it spills the
 * in-memory range to disk and retries, and if that also fails it writes the single value straight
 * to disk. Element and byte counts live on the shared data block chain, which size, subclasses and
 * spilling all read and update. Subclasses supply the in-memory range through the start/end index
 * and offset methods, and implement fetch, which serves both poll and peek.
 */
package com.selrobex.memory.structure.impl.queue;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.LongQueue;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.tape.DataAreaSpillingSupportedTape;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.memory.util.SpillingUtil;

import java.util.NoSuchElementException;

abstract class BaseQueue<T extends LongQueue> extends DataAreaSpillingSupportedTape<T> {

  /**
   * Data area that appends are made through; getDataArea hands it to the base tape.
   */
  protected final MemoryBlocksDataArea mDataAreaAccessor;

  protected BaseQueue(int theSpillingBufferSize,
                      MemoryContext theMemoryContext,
                      CollectionFactory<T> theCollectionFactory,
                      OperationTracker theOperationTracker) {
    super(theSpillingBufferSize, theMemoryContext, theCollectionFactory, theOperationTracker);
    mDataAreaAccessor = new MemoryBlocksDataArea(mMemoryBlockChainFactory);
  }

  public void add(long theValue) {
    try {
      mDataAreaAccessor.appendLong(theValue);
      onSuccess();
    } catch (OutOfMemoryException theE) {
      // The first failure spills everything held in memory, so the retry normally finds free
      // blocks.
      spillTapeToTheDisk();
      try {
        mDataAreaAccessor.appendLong(theValue);
        onSuccess();
      } catch (OutOfMemoryException theEE) {
        // If memory is still short after the spill, the value goes to disk on its own, so add
        // never loses a value to OutOfMemoryException.
        spillLong(theValue);
      }
    }
  }

  public long size() {
    // Counts every element, both those in memory and those on disk.
    return mDataMemoryBlockChain.getTotalElementsCount();
  }

  @Override
  protected MemoryBlocksDataArea getDataArea() {
    return mDataAreaAccessor;
  }

  @Override
  protected void spillTapeToTheDisk() {
    int aStartBlockIndex = getStartBlockIndex();
    int aStartBlockOffset = getStartBlockOffset();

    int aEndBlockIndex = getEndBlockIndex();
    int aEndBlockOffset = getEndBlockOffset();

    // The reader is closed before the file is written; checkReader reopens it when it is not
    // active.
    AutoCloser.close(mDiskDataBlocksReader);
    SpillingUtil.openDiskWriter(mMemoryContext.getSpillingDirectory(), mDiskDataBlocksWriter, mDataMemoryBlockChain);

    try {
      int aCurrentOffset = aStartBlockOffset;
      for (int aBlockIndex = aStartBlockIndex; aBlockIndex <= aEndBlockIndex; aBlockIndex++) {
        // Every block before the last one is written from the current offset to its end. The last
        // block is written up to and including the 8-byte long that starts at the end offset. With
        // block size 1024, a start of block 0 offset 0 and an end of block 2 offset 16, blocks 0
        // and 1 write 1024 bytes each and block 2 writes 24, which is 259 longs.
        int aLength = aEndBlockIndex > aBlockIndex ? mMemoryContext.getBlockSize() - aCurrentOffset : 8 + aEndBlockOffset - aCurrentOffset;
        MemoryBlock aMemoryBlock = mDataMemoryBlockChain.get(aBlockIndex);

        mDiskDataBlocksWriter.writeBlob(aMemoryBlock, aCurrentOffset, aLength);
        mDataMemoryBlockChain.incrementTotalSpilledBytes(aLength);

        mOperationTracker.onSpilling(aLength);
        // Only the first block starts at the start offset; later blocks are written from offset 0.
        aCurrentOffset = 0;
      }
    } finally {
      // The blocks are released in finally, so memory is reset even when a write throws.
      mDataMemoryBlockChain.resetMemoryAfterSpill(true);
      AutoCloser.close(mDiskDataBlocksWriter);
    }
  }

  protected void spillLong(long theValue) {
    AutoCloser.close(mDiskDataBlocksReader);
    SpillingUtil.openDiskWriter(mMemoryContext.getSpillingDirectory(), mDiskDataBlocksWriter, mDataMemoryBlockChain);

    try {
      mDiskDataBlocksWriter.writeLong(theValue);
      // Only the total count grows here, not the memory count, because the value never entered a
      // memory block.
      mDataMemoryBlockChain.incrementTotalElementsCount();
      mDataMemoryBlockChain.incrementTotalSpilledBytes(8L);
      mOperationTracker.onSpilling(8L);
    } finally {
      AutoCloser.close(mDiskDataBlocksWriter);
    }
  }

  /**
   * Both counts are kept on the chain behind the data area; fetch in subclasses relies on the
   * memory count.
   */
  private void onSuccess() {
    MemoryBlockChain aMemoryBlockChain = mDataAreaAccessor.get();
    aMemoryBlockChain.incrementTotalElementsCount();
    aMemoryBlockChain.incrementMemoryElementsCount();
  }

  protected void checkSize() {
    // poll and peek on an empty queue throw here before any block or file is touched.
    if (size() <= 0L) {
      throw new NoSuchElementException();
    }
  }

  //------------------------------------------------------ polling/peeking ----------------------------------------------

  public long poll() {
    return fetch(true);
  }

  public long peek() {
    return fetch(false);
  }

  protected abstract long fetch(boolean theMoveWaterMark);

  //------------------------------------- disposing/resetting resources ----------------------------------------------

  public void reset() {
    AutoCloser.close(new AutoCloseable[]{mDiskDataBlocksWriter, mDiskDataBlocksReader, () -> SpillingUtil.deleteFile(mDataMemoryBlockChain.getSpilledFile())});
    mDataMemoryBlockChain.setSpilledFile(null);
    mDataMemoryBlockChain.reset();
  }

  //------------------------------------- utility methods ----------------------------------------------------------------

  protected abstract int getStartBlockIndex();

  protected abstract int getStartBlockOffset();

  protected abstract int getEndBlockIndex();

  protected abstract int getEndBlockOffset();

  public void createQueue() {
    createTape();
  }

  /**
   * Lazily opens the reader over the spilled file on the first disk read after a spill or close.
   */
  protected void checkReader() {
    if (!mDiskDataBlocksReader.isActive()) {
      SpillingUtil.openDiskReader(mDiskDataBlocksReader, mDataMemoryBlockChain);
    }
  }
}
