/*
 * Stores aggregation results on a tape that keeps recent elements in memory blocks and spills
 * older ones to a disk file, and reads them back in write order by byte address. Addresses below
 * the chain's total spilled bytes are read from disk; the addresses after them are read from
 * memory, covering the bytes counted since the last spill. The storage has one addressable
 * iterator, and it shares the disk reader and disk input iterator with the storage. Before
 * writing, blocks are taken with acquireBlocks, or a spill file is taken over from another chain
 * with passSpilledFile.
 */
package com.selrobex.memory.structure.impl.aggregator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableDiskMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.tape.ConventionalSpillingSupportedTape;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Implementation of {@code ConventionalSpillingSupportedTape} that does not support blobs.
 * Provides the default random iterator based on address.
 *
 * @see DefaultHashTableTapeElementInputFactory
 */
public final class AggregatorResultStorage extends ConventionalSpillingSupportedTape<Array> implements Array {
  /**
   * Bytes of the elements held in memory since the last spill, counting 8 bytes per element on top
   * of its length. Together with the spilled byte total it marks the end of the readable
   * addresses.
   */
  private long mMemoryElementsBytesCount;
  private final ConventionalAddressableTapeIterator<HashTableTapeElementInput> mIterator;
  /**
   * Reads disk records in sequence from the base class's disk reader, so its position has to match
   * the iterator's current address.
   */
  private final HashTableMultiInputIterator mDiskInputIterator;

  public AggregatorResultStorage(int spillingBufferSize,
                                 MemoryContext theMemoryContext,
                                 OperationTracker theOperationTracker) {
    super(spillingBufferSize, theMemoryContext, null, theOperationTracker);

    mDiskInputIterator = new HashTableDiskMultiInputIterator(mMemoryBlockChainFactory,
                                                             mDiskDataBlocksReader,
                                                             theMemoryContext);
    mIterator = new DefaultAddressableTapeIterator();
  }

  @Override
  public void createArray() {
    super.createTape();
  }

  @Override
  protected void writeBytes(ByteReader theReader) throws IOException {
    super.writeBytes(theReader);
    // The extra 8 bytes per element match the step taken in setNextAddress, so memory addresses
    // stay in line with what was written.
    mMemoryElementsBytesCount += theReader.length() + 8L;
  }

  @Override
  protected void spillTapeToTheDisk() {
    // A spill moves the in-memory elements to disk, so none are left in memory to count.
    mMemoryElementsBytesCount = 0;
    super.spillTapeToTheDisk();
  }

  boolean acquireBlocks(int theAcquiredBlocksCount) {
    // Rewinds the chain so that the blocks obtained below are counted from its first block.
    mDataMemoryBlockChain.reset();
    //acquire blocks and prepare for the usage
    for (int i = 0; i < theAcquiredBlocksCount; i++) {
      if (!mDataMemoryBlockChain.obtainNext()) {
        // !No more available memory blocks, operation cannot be performed.
        mDataMemoryBlockChain.dispose();
        // On failure the whole chain is disposed, including the blocks obtained earlier in this
        // loop.
        return false;
      }
    }

    // Rewinds again so that writing starts at the first acquired block.
    mDataMemoryBlockChain.reset();
    return true;
  }

  void passSpilledFile(MemoryBlockChain theDataMemoryBlockChain) {
    mMemoryElementsBytesCount = 0;
    //now pass the spilled file
    mDataMemoryBlockChain.reset();
    mDataMemoryBlockChain.setSpilledFile(theDataMemoryBlockChain.getSpilledFile());
    // Clears the source chain's reference, so only this chain holds the file from here on.
    theDataMemoryBlockChain.setSpilledFile(null);
    mDataMemoryBlockChain.setTotalSpilledBytes(theDataMemoryBlockChain.getTotalSpilledBytes());
    mDataMemoryBlockChain.setActualBlocksCount(theDataMemoryBlockChain.getActualBlocksCount());
    mDataMemoryBlockChain.setTotalElementsCount(theDataMemoryBlockChain.getTotalElementsCount());
  }

  public void releaseUnUsedBlocks() {
    mDataMemoryBlockChain.releaseUnusedBlocks();
  }

  @Override
  public ConventionalAddressableTapeIterator<HashTableTapeElementInput> getTapeIterator() {
    // Every call restarts the one shared iterator, so a caller must finish with one pass before
    // asking for another.
    mIterator.reset();
    return mIterator;
  }

  /**
   * The storage has one iterator, as its iterators share the spill file's reader: this is the
   * iterator {@link #getTapeIterator()} gives, restarted.
   */
  @Override
  public ConventionalAddressableTapeIterator<HashTableTapeElementInput> createTapeIterator() {
    return getTapeIterator();
  }

  @Override
  protected <TT> void spillBlob(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  protected void spillBlob(ByteReader theDataReader) throws IOException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void dispose() {
    // Tears down in this order: the base tape, then the iterator, then the disk input iterator,
    // and last it clears the memory byte count.
    AutoCloser.close(() -> super.dispose(),
                     Disposables.asCloseable(mIterator),
                     Disposables.asCloseable(mDiskInputIterator),
                     () -> mMemoryElementsBytesCount = 0);
  }

  @Override
  protected Array getCollection() {
    return this;
  }

  private final class DefaultAddressableTapeIterator extends BaseConventionalTapeIterator<HashTableTapeElementInput> implements ConventionalAddressableTapeIterator<HashTableTapeElementInput> {
    private boolean mActive;
    private long mCurrentAddress;
    private final HashTableTapeElementInputFactory mTapeElementInputFactory;

    private DefaultAddressableTapeIterator() {
      reset();
      mTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(mMemoryContext, mMemoryBlockChainFactory);
    }

    @Override
    public boolean hasNext0() {
      if (!mActive) {
        activate();
      }

      // For example, with 1000 spilled bytes and 500 in memory, addresses 0 to 999 are read from
      // disk and 1000 to 1499 from memory.
      if (mCurrentAddress < mDataMemoryBlockChain.getTotalSpilledBytes()) {
        // Reads the next disk record at the reader's current position, which gotoAddress or
        // earlier reads have moved to mCurrentAddress.
        mDiskInputIterator.next(0);
        mTapeElementInput = mDiskInputIterator.getInput(0);
        setNextAddress();
        return true;
      }
      if (mCurrentAddress < mDataMemoryBlockChain.getTotalSpilledBytes() + mMemoryElementsBytesCount) {
        final long aMemoryAddress = mCurrentAddress - mDataMemoryBlockChain.getTotalSpilledBytes();
        // With a block size of 2^16, memory address 70000 gives block index 1 and offset 4464.
        final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(aMemoryAddress, blockSizeMask());
        final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(aMemoryAddress, mMemoryContext.getBlockSizeBitPosition());
        mTapeElementInput = mTapeElementInputFactory.createMemoryInput(mDataMemoryBlockChain, aSrcBlockOffset, aSrcBlockIndex);
        setNextAddress();
        return true;
      }

      return false;
    }

    @Override
    public HashTableTapeElementInput next0() {
      return mTapeElementInput;
    }

    @Override
    public void reset0() {
      // Clearing the flag and closing the reader below make the next activation reopen the disk
      // reader at its start.
      mActive = false;
      mCurrentAddress = 0;

      mDiskInputIterator.reset();
      AutoCloser.close(mDiskDataBlocksReader);
    }

    @Override
    public void gotoAddress(long theElementAddress) {
      //first reset all state
      setInitialState();
      // A target in memory only needs the address; hasNext0 works out its block and offset.
      if (theElementAddress < mDataMemoryBlockChain.getTotalSpilledBytes()) {
        //target is located inside disk file, whose reader opens (at its start) on activation
        if (!mActive) {
          // Activation comes before setPosition because it opens the reader that setPosition
          // moves.
          activate();
        }
        try {
          mDiskDataBlocksReader.setPosition(theElementAddress);
        } catch (IOException theE) {
          throw Utilities.rethrow(theE);
        }
        //reset the prepared record
        mDiskInputIterator.reset();
      }
      mCurrentAddress = theElementAddress;
    }

    @Override
    protected void close0() {
      reset0();
    }

    @Override
    public void dispose0() {
      reset0();
      // The input factory lives as long as the iterator, so it is freed here and not in reset0.
      mTapeElementInputFactory.dispose();
    }

    private void activate() {
      openDiskReader();
      mActive = true;
    }

    private void setNextAddress() {
      // For example, at address 1200 with an element of length 12, the next address is 1220.
      mCurrentAddress += 8L + mTapeElementInput.getElementLength();
    }
  }
}
