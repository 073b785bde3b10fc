/*
 * Appends elements to an in-memory chain of blocks and spills them to disk when memory runs out.
 * Each element comes from a ByteReader or from an object and its ObjectWriterFactory, and is
 * written through the MemoryBlocksDataArea accessor. When a write throws OutOfMemoryException, the
 * chain is rewound to where the element started, every block is written to a file in the spilling
 * directory, and the write is tried again. If it still fails, the element goes to the subclass's
 * spillBlob. Two reusable appender objects hold the element only for the duration of one append
 * call.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * A specialized tape implementation that supports writing data into memory
 * blocks and spilling that data to disk when needed.
 * </p>
 * @param <T> element type which extends {@link Collection} interface.
 */
public abstract class ConventionalSpillingSupportedTape<T extends Collection> extends DataAreaSpillingSupportedTape<T> {
  /**
   * an accessor the {@link MemoryBlockChain} of this tape.
   * Data write and read operations will be forwarded to this accessor.
   */
  protected final MemoryBlocksDataArea mDataAreaAccessor;

  /**
   * an appender to handle elements written through an {@link ObjectWriterFactory}.
   */
  private final ByteWriterElementAppender mElementByteWriterAppender = new ByteWriterElementAppender();

  /**
   * an appender to handle {@link ByteReader} elements write operation.
   */
  private final ByteReaderElementAppender mElementByteReaderAppender = new ByteReaderElementAppender();

  /**
   * The data area is built from mMemoryBlockChainFactory, which the superclass constructor
   * provides.
   */
  protected ConventionalSpillingSupportedTape(final int theSpillingBufferSize, final MemoryContext theMemoryContext, final CollectionFactory<T> theCollectionFactory, final OperationTracker theOperationTracker) {
    super(theSpillingBufferSize, theMemoryContext, theCollectionFactory, theOperationTracker);
    mDataAreaAccessor = new MemoryBlocksDataArea(mMemoryBlockChainFactory);
  }

  /**
   * The chain position is saved first so a partly written element can be rewound before spilling.
   */
  protected void append(final ElementAppender theElementAppender) throws IOException {
    int aStartOffset = mDataMemoryBlockChain.currentBlockOffset();
    int aLastBlock = mDataMemoryBlockChain.currentIndex();

    try {
      theElementAppender.appendElement();
    } catch (OutOfMemoryException theEx) {

      // Rewinding drops the bytes of the half-written element, so the spill below writes only
      // whole elements.
      mDataMemoryBlockChain.setCurrentBlock(aLastBlock);
      mDataMemoryBlockChain.setCurrentBlockOffset(aStartOffset);

      // After the spill the memory is empty. The hook lets subclasses set up again anything they
      // prepared for this element before the retry.
      spillTapeToTheDisk(); // Spill all available data to disk do not append element yet.
      onSpilledBeforeAppend();

      try {
        theElementAppender.appendElement();
      } catch (OutOfMemoryException theE) {

        // The retry may also have written part of the element. The chain is reset once more, with
        // false rather than the true used after a full spill, before the subclass writes the
        // element straight to disk.
        mDataMemoryBlockChain.resetMemoryAfterSpill(false);

        theElementAppender.spillElement();

        // A directly spilled element is counted on the chain itself and the method returns, so
        // incrementElementsCount below is skipped.
        mDataMemoryBlockChain.incrementTotalElementsCount();

        // The element does not fit into memory even after spilling, so it was written
        // directly to the disk instead.

        return;
      }

    }
    // Reached only when one of the two in-memory writes succeeded.
    incrementElementsCount();
  }

  /**
   * Called when the memory was spilled to make room for the element being appended, before it is
   * appended again: subclasses that prepared a place for it in memory prepare it again.
   */
  protected void onSpilledBeforeAppend() {
  }

  /**
   * The shared appender holds the reader only during this call, and the finally block clears it
   * even when the append throws. Calls must therefore not overlap, because a nested call would
   * overwrite the field.
   */
  public void append(final ByteReader theDataReader) throws IOException {
    mElementByteReaderAppender.mByteReader = theDataReader;
    try {
      append(mElementByteReaderAppender);
    } finally {
      mElementByteReaderAppender.reset();
    }
  }

  /**
   * Same pattern as the ByteReader overload, using the appender that stores the object and its
   * factory.
   */
  public <TT> void append(final TT theObject, final ObjectWriterFactory<TT> theFactory) throws IOException {
    mElementByteWriterAppender.mObject = theObject;
    mElementByteWriterAppender.mFactory = theFactory;
    try {
      append(mElementByteWriterAppender);
    } finally {
      mElementByteWriterAppender.reset();
    }
  }

  @Override
  protected MemoryBlocksDataArea getDataArea() {
    return mDataAreaAccessor;
  }

  protected void appendByte(final byte theValue) {
    mDataAreaAccessor.appendByte(theValue);
  }

  /**
   * Two ways to address a byte: a single long address, or a block index plus an offset inside that
   * block. Both are resolved by the data area.
   */
  protected byte readByte(final long theAddress) {
    return mDataAreaAccessor.readByte(theAddress);
  }

  protected byte readByte(final int theBlockIndex, final int theBlockOffset) {
    return mDataAreaAccessor.readByte(theBlockIndex, theBlockOffset);
  }

  protected void appendLong(final long theValue) {
    mDataAreaAccessor.appendLong(theValue);
  }

  protected void writeLong(final int theBlockIndex, final int theBlockOffset, final long theValue) {
    mDataAreaAccessor.writeLong(theBlockIndex, theBlockOffset, theValue);
  }

  protected long readLong(final int theBlockIndex, final int theBlockOffset) {
    return mDataAreaAccessor.readLong(theBlockIndex, theBlockOffset);
  }

  protected long readLong(final long theAddress) {
    return mDataAreaAccessor.readLong(theAddress);
  }

  protected void writeLong(final long theAddress, final long theValue) {
    mDataAreaAccessor.writeLong(theAddress, theValue);
  }

  protected void writeBytes(final ByteReader theReader) throws IOException {
      mDataAreaAccessor.appendBytes(theReader);
  }

  protected <TT> void writeBytes(final TT theObject, final ObjectWriterFactory<TT> theFactory) throws IOException {
    mDataAreaAccessor.appendBytes(theObject, theFactory);
  }

  /**
   * Advances the chain by theSizeInBytes and moves forward at most one block. If the new offset
   * reaches the block size, the index is incremented and the offset is masked. For example, if
   * blockSizeMask() is blockSize()-1 with a block size of 1024, offset 1020 plus 8 becomes the
   * next block at offset 4.
   */
  protected void stepToNextOffset(final MemoryBlockChain theMemoryBlockChain, final int theSizeInBytes) {
    final int aNextOffset = theMemoryBlockChain.currentBlockOffset() + theSizeInBytes;
    if (aNextOffset >= blockSize()) {
      theMemoryBlockChain.incrementCurrentBlockIndex();
      theMemoryBlockChain.setCurrentBlockOffset(Utilities.maskIntPowerOfTwoAsInt(aNextOffset, blockSizeMask()));
    } else {
      theMemoryBlockChain.setCurrentBlockOffset(aNextOffset);
    }
  }

  /**
   * These overloads default to the tape's own chain and disk reader. The writer overloads below do
   * the same, and the writer targets the memory context's spilling directory.
   */
  protected void openDiskReader() {
    openDiskReader(mDataMemoryBlockChain);
  }

  protected void openDiskReader(final MemoryBlockChain theDataMemoryBlockChain) {
    openDiskReader(mDiskDataBlocksReader, theDataMemoryBlockChain);
  }

  protected void openDiskReader(final FileReader theDefaultFileReader, final MemoryBlockChain theDataMemoryBlockChain) {
    SpillingUtil.openDiskReader(theDefaultFileReader, theDataMemoryBlockChain);
  }

  protected void openDiskWriter() {
    openDiskWriter(mDataMemoryBlockChain);
  }

  protected void openDiskWriter(final MemoryBlockChain theDataMemoryBlockChain) {
    openDiskWriter(mDiskDataBlocksWriter, theDataMemoryBlockChain);
  }

  protected void openDiskWriter(final FileWriter theDefaultFileWriter, final MemoryBlockChain theDataMemoryBlockChain) {
    SpillingUtil.openDiskWriter(mMemoryContext.getSpillingDirectory(), theDefaultFileWriter, theDataMemoryBlockChain);
  }

  /**
   * Creates a file in the spilling directory and makes it the writer's output. An IOException is
   * rethrown unchecked through Utilities.rethrow.
   */
  protected File openDiskWriter(final DefaultFileWriter theDefaultFileWriter) {
    File aFile = ensureFile();
    try {
      theDefaultFileWriter.setOutput(aFile);
      return aFile;
    } catch (IOException theE) {
      throw Utilities.rethrow(theE);
    }
  }

  protected void logTapeSpilling() {
    // The guard avoids building the message string when debug logging is off.
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Collection " + this.getClass() + " started spilling process ... ");
    }
  }

  protected void logBlobSpilling() {
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("Not enough memory to write element. Collection " + this.getClass() + " writes it directly to the disk ... ");
    }
  }

  protected File ensureFile() {
    return SpillingUtil.ensureFile(mMemoryContext.getSpillingDirectory());
  }

  @Override
  protected void spillTapeToTheDisk() {
    // Nothing is spilled when the chain holds no in-memory elements. The finally block closes the
    // writer and reports SPILLING done even if writing fails.
    if (mDataMemoryBlockChain.getMemoryElementsCount() > 0) {
      try {
        mOperationTracker.onStart(OperationType.SPILLING);
        logTapeSpilling();
        openDiskWriter();
        spillTapeToTheDisk(mDataMemoryBlockChain);
      } finally {
        AutoCloser.close(mDiskDataBlocksWriter);
        mOperationTracker.onDone(OperationType.SPILLING);
      }
    }
  }
  private void spillTapeToTheDisk(final MemoryBlockChain theDataMemoryBlockChain) {
    spillTapeToTheDisk(theDataMemoryBlockChain, false);
  }

  /**
   * Writes every block up to the last actual one in full, and the last one only up to its used
   * length. Zero lengths are skipped. For example, with 3 actual blocks, current index 2, offset
   * 100 and block size 1024, it writes 1024, 1024 and then 100 bytes.
   */
  private void spillTapeToTheDisk(final MemoryBlockChain theDataMemoryBlockChain, final boolean theSpillHeader) {
    try {
      final int aLastBlockIndex = theDataMemoryBlockChain.getActualBlocksCount() - 1;
      final int aBlockSize = blockSize();
      final int aLastBlockSize = lastBlockSize(theDataMemoryBlockChain);

      for (int idx = 0; idx <= aLastBlockIndex && idx < theDataMemoryBlockChain.size(); idx++) {
        int length = idx < aLastBlockIndex ? aBlockSize : aLastBlockSize;
        if (length > 0) {
          spillMemoryBlock(theDataMemoryBlockChain, idx, length, theSpillHeader);
        }
      }
      flushDiskWriter();
    } finally {
      // The memory is reset even when writing fails, so the chain never keeps blocks that may
      // already be partly on disk.
      theDataMemoryBlockChain.resetMemoryAfterSpill(true);
    }
  }

  /**
   * If the current index has moved past the counted blocks, the last counted block is full.
   * Otherwise its used length is the current offset.
   */
  private int lastBlockSize(final MemoryBlockChain theDataMemoryBlockChain) {
    if (theDataMemoryBlockChain.currentIndex() >= theDataMemoryBlockChain.getActualBlocksCount()) {
      return blockSize();
    }
    return theDataMemoryBlockChain.currentBlockOffset();
  }

  private void spillMemoryBlock(final MemoryBlockChain theDataMemoryBlockChain, final int theIdx, final int theLength, final boolean theSpillHeader) {
    final MemoryBlock aMemoryBlock = theDataMemoryBlockChain.get(theIdx);
    if (theSpillHeader) {
      // The header takes five longs, which is 40 bytes. The only caller in this class passes
      // false, so headers are never written here.
      mDiskDataBlocksWriter.writeBlob(aMemoryBlock.getHeader(), 0, Long.BYTES * 5);
    }
    mDiskDataBlocksWriter.writeBlob(aMemoryBlock, 0, theLength);

    // The header bytes are included in the spilled byte totals.
    final long aWrittenBytes = theSpillHeader ? theLength + Long.BYTES * 5 : theLength;

    theDataMemoryBlockChain.incrementTotalSpilledBytes(aWrittenBytes);
    mOperationTracker.onSpilling(aWrittenBytes);
  }

  protected void resetByteReader(final ByteReader theReader) {
    Utilities.resetByteReader(theReader);
  }

  private void flushDiskWriter() {
    try {
      mDiskDataBlocksWriter.flush();
    } catch (IOException theE) {
      // IOException from flush is rethrown unchecked so the callers' signatures stay free of it.
      throw Utilities.rethrow(theE);
    }
  }

  /**
   * Only raises the actual block count, never lowers it. For example, current index 4 with count 3
   * gives count 5.
   */
  protected void refreshActualBlocks(final MemoryBlockChain theDataMemoryBlockChain) {
    if (theDataMemoryBlockChain.currentIndex() >= theDataMemoryBlockChain.getActualBlocksCount()) {
      theDataMemoryBlockChain.setActualBlocksCount(theDataMemoryBlockChain.currentIndex() + 1);
    }
  }

  /**
   * Receives an element that did not fit even into freshly emptied memory, and must write it
   * straight to disk.
   */
  protected abstract <TT> void spillBlob(final TT theObject, final ObjectWriterFactory<TT> theFactory) throws IOException;

  protected abstract void spillBlob(final ByteReader theNextString) throws IOException;

  /**
   * appendElement writes the element into memory and spillElement writes it to disk. reset drops
   * the held references once the append ends.
   */
  interface ElementAppender {
    void appendElement() throws IOException;

    void spillElement() throws IOException;

    void reset();
  }

  class ByteReaderElementAppender implements ElementAppender {
    ByteReader mByteReader;

    @Override
    public void appendElement() throws IOException {
      writeBytes(mByteReader);
    }

    @Override
    public void spillElement() throws IOException {
      spillBlob(mByteReader);
    }

    @Override
    public void reset() {
      mByteReader = null;
    }
  }

  /**
   * Raw types let one instance carry an object of any type together with its matching factory.
   */
  class ByteWriterElementAppender implements ElementAppender {
    Object mObject;
    ObjectWriterFactory mFactory;

    @Override
    public void appendElement() throws IOException {
      writeBytes(mObject, mFactory);
    }

    @Override
    public void spillElement() throws IOException {
      spillBlob(mObject, mFactory);
    }

    @Override
    public void reset() {
      mObject = null;
      mFactory = null;
    }
  }

}
