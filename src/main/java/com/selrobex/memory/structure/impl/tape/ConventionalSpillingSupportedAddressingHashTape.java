/*
 * Hash-addressed tape that groups values under keys. put hands the key reader to the memory hash
 * tape, which picks the partition and hash code, and then appends the data. When the data's
 * address is written into the address space, putIfAbsent on the partition's open-addressing table
 * decides the next step. A new key gets a fresh element tail; an existing key gets the new value
 * linked into its element. In unique mode, ensureUnique looks for the key in the overflow
 * partition blocks and then in the partition, and appends only when no match is found. After a
 * spill, onSpilledBeforeAppend rebuilds the key context that the spill reset.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.ConventionalMemoryHashTapeImpl;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public abstract class ConventionalSpillingSupportedAddressingHashTape<T extends Collection> extends ConventionalSpillingSupportedAddressingTape<T> {

  protected final ConventionalMemoryHashTapeImpl mMemoryHashTape;

  protected final PartitionsArea mPartitionsArea;

  protected final MemoryBlockAddressArea mOverFlowPartitionsArea;

  protected ConventionalSpillingSupportedAddressingHashTape(int theSpillingBufferSize,
                                                            MemoryContext theMemoryContext,
                                                            int theDefaultPartitionCount,
                                                            Comparator theDefaultComparator,
                                                            CollectionFactory<T> theCollectionFactory,
                                                            OperationTracker theOperationTracker) {
    super(theSpillingBufferSize, theMemoryContext, theCollectionFactory, theOperationTracker);

    mPartitionsArea = new PartitionsArea(mMemoryBlockChainFactory);
    try {
      mOverFlowPartitionsArea = mPartitionsArea.getOverFlowPartitionsArea();
      mMemoryHashTape = new ConventionalMemoryHashTapeImpl(mPartitionsArea,
          mMemoryContext,
          theDefaultPartitionCount,
          theDefaultComparator,
          mDataAreaAccessor,
          mMemoryBlockChainFactory);
    } catch (Throwable t) {
      // If the partitions area or hash tape fails to build, whatever was created is disposed
      // before the error is rethrown.
      dispose();
      throw t;
    }
  }

  public void put(ByteReader theReader) throws IOException {
    mMemoryHashTape.initContext(theReader);
    append(theReader);
  }

  protected void handleOpenAddressingPut(MemoryBlock theAddressBlock, long theSegmentDataAddress, int theHashCodeCellAddress) {
    // A negative cell address means the key was already in the table, so the value joins its
    // existing element; otherwise a new element is started.
    if (theHashCodeCellAddress < 0) {
      // data appended
      appendElement(theAddressBlock, theSegmentDataAddress, theHashCodeCellAddress);
    } else {
      addNewElement(theAddressBlock, theSegmentDataAddress, theHashCodeCellAddress);
    }
  }

  @Override
  protected boolean checkAvailableAddressSpace() {
    // Address space counts as available while the expansion threshold holds; otherwise a resize is
    // attempted.
    return mMemoryHashTape.checkExpansionThreshold() || resize();
  }

  //-------------------- methods specific for the unique hash collection -----------------------------

  protected boolean putUnique(ByteReader theReader) throws IOException {
    try {
      return ensureUnique(theReader);
    } finally {
      // The slot payload is cleared to -1 in finally so a slot found for this key is not reused by
      // the next put.
      mMemoryHashTape.getInitiatedOpenAddressingTable().setPayLoad(-1L);
    }
  }

  @Override
  public void dispose() {
    AutoCloser.close(
        () -> super.dispose(),
        Disposables.asCloseable(mPartitionsArea),
        Disposables.asCloseable(mMemoryHashTape)
    );
  }

  protected boolean isKeyUnique() {
    return false;
  }

  public void calculateDefaultPartitionCount(int theEstimatedKeysCount) {
    mMemoryHashTape.calculateDefaultPartitionCount(theEstimatedKeysCount);
  }

  protected boolean ensureUnique(ByteReader theReader) throws IOException {

    // Without a partition there is nothing to compare against, so the key is unique by default.
    if (mMemoryHashTape.getPartition() == null) {
      super.append(theReader);
      return true;
    }

    ConventionalOpenAddressingTable<MemoryBlock> oaTable = mMemoryHashTape.getOpenAddressingTable();

    MemoryBlock partition = mMemoryHashTape.getPartition();
    int hashCode = mMemoryHashTape.getHashCode();

    // The partition header int at 32 holds the id of the first overflow block; a negative id ends
    // the chain.
    int overFlowBlockId = partition.getHeader().getInt(32L);

    if (searchOverflowBlocks(theReader, overFlowBlockId, oaTable, hashCode))
      return false;

    oaTable.setMemoryAccessor(partition);

    int aSlotHashCodeAddress = searchSlot(oaTable, theReader, hashCode);

    // A positive slot address means a free slot was found, so the key is new; zero or negative
    // means it matched an existing key.
    if (aSlotHashCodeAddress > 0) {

      // Past the threshold the table is resized, or the tape is spilled if that fails. The
      // partition may change either way, so the reader is rewound, the context rebuilt and, when a
      // partition exists, the slot searched again to refresh the payload.
      if (!oaTable.checkExpansionThreshold()) {
        if (!resize()) {
          spillTapeToTheDisk();
        }

        Utilities.resetByteReader(theReader);
        mMemoryHashTape.initContext(theReader);
        if (mMemoryHashTape.getPartition() != null) {
          oaTable.setMemoryAccessor(mMemoryHashTape.getPartition());
          searchSlot(oaTable, theReader, hashCode);
        }
      }

      super.append(theReader);
      return true;
    }

    return false;
  }

  private boolean searchOverflowBlocks(ByteReader theReader, int overFlowBlockId, ConventionalOpenAddressingTable<MemoryBlock> oaTable, int hashCode) {
    while (overFlowBlockId >= 0) {
      MemoryBlock block = mOverFlowPartitionsArea.getMemoryBlock(overFlowBlockId);
      oaTable.setMemoryAccessor(block);
      int aSlotHashCodeAddress = searchSlot(oaTable, theReader, hashCode);

      // A non-positive result means the key already exists in this overflow block.
      if (aSlotHashCodeAddress <= 0) {
        return true;
      }

      overFlowBlockId = block.getHeader().getInt(32L);
    }

    return false;
  }

  private void addNewElement(MemoryBlock theAddressBlock, long theSegmentAddress, int theHashCodeCellAddress) {
    if (!isKeyUnique()) {
      // The stored element length grows by 25 for the tail written below: a 24-byte head plus the
      // sign byte.
      writeLong(theSegmentAddress, readLong(theSegmentAddress) + 24L + 1L); // tail is updated + value positioned + sign byte
      appendLong(-1L); // next address of linked-list

      // new head-element info
      appendLong(theSegmentAddress);
      appendLong(1L); // elements count
      appendByte((byte) 1); // positive elements sign
    }
    updatePartitionHashCode(theAddressBlock, theHashCodeCellAddress);
  }

  private void appendElement(MemoryBlock theAddressBlock, long theSegmentAddress, int theHashCodeAddress) {
    // The cell address arrives negated for an existing key, so its absolute value locates the
    // segment cell.
    long aSegmentCellAddress = ConventionalOpenAddressingTable.getSegmentCellAddress(Math.abs(theHashCodeAddress));

    long aElementLength = readLong(theSegmentAddress);

    long aHeadElementCountElementAddress = mMemoryHashTape.mergeElements(theSegmentAddress, theAddressBlock, aSegmentCellAddress, aElementLength);

    // mergeElements returns where the head's element count is stored; that count is incremented
    // for the new value.
    long aNewValueCount = readLong(aHeadElementCountElementAddress) + 1L;
    writeLong(aHeadElementCountElementAddress, aNewValueCount);
    // The element length grows by 9 for the next-address long and the sign byte appended after it.
    writeLong(theSegmentAddress, readLong(theSegmentAddress) + 8L + 1L); // next address + sign byte
    appendLong(-1L); // next address in segment
    appendByte((byte) 0);
  }

  //---------------------------------------------------------------------------------

  public void setComparator(Comparator theComparator) {
    mMemoryHashTape.setComparator(theComparator);
  }

  protected void create() {
    mMemoryHashTape.createTape();
    // The hash tape is created before the data tape.
    super.createTape();
  }

  protected boolean resize() {
    return mMemoryHashTape.resize();
  }

  /**
   * The spill reset the partitions the key's context and slot were taken from: both are taken
   * again for the key, which the element appended next belongs to.
   */
  @Override
  protected void onSpilledBeforeAppend() {
    final ByteReader aKeyReader = mMemoryHashTape.getHashTableContext().getKeyReader();
    // Without a key reader there is no key context to rebuild.
    if (aKeyReader == null) {
      return;
    }
    Utilities.resetByteReader(aKeyReader);
    mMemoryHashTape.initContext(aKeyReader);
    final MemoryBlock aPartition = mMemoryHashTape.getPartition();
    if (isKeyUnique() && aPartition != null) {
      final ConventionalOpenAddressingTable<MemoryBlock> aTable = mMemoryHashTape.getOpenAddressingTable();
      aTable.setMemoryAccessor(aPartition);
      searchSlot(aTable, aKeyReader, mMemoryHashTape.getHashCode());
    }
    // The reader is rewound again because initContext and the slot search consumed it, and the
    // append that follows reads the key from the start.
    Utilities.resetByteReader(aKeyReader);
  }

  private int searchSlot(ConventionalOpenAddressingTable<MemoryBlock> theOA, ByteReader theReader, int hashCode) {
    int aSlotHashCodeAddress = theOA.searchSlot(theReader, hashCode);
    // The found slot is kept as the table's payload for later steps of the same put.
    theOA.setPayLoad(aSlotHashCodeAddress);
    return aSlotHashCodeAddress;
  }

  protected void updatePartitionHashCode(MemoryBlock theAddressBlock, int theHashCodeCellAddress) {
    mMemoryHashTape.updatePartitionHashCode(theAddressBlock, theHashCodeCellAddress);
  }

  @Override
  protected void writeDataAddressToAddressSpace(int theBlockIndex, int theOffset) throws IOException {
    ConventionalOpenAddressingTable<MemoryBlock> aOpenAddressingTable = mMemoryHashTape.getInitiatedOpenAddressingTable();
    long aElementAddress = Utilities.calculateAddress(theBlockIndex, theOffset, blockSizeBitPosition());

    if (!isKeyUnique()) {
      // memory related to hash and comparator code is not taken into account.
      checkBytesAvailable(25L); // the element tail occupies 25 bytes (tail address + value address + 64-bits count + sign (0-positive value / 1-negative value))
    }
    boolean aUniqueness = mMemoryHashTape.getHashComparator().getUniquenessMode();
    try {
      // Uniqueness mode is forced on during putIfAbsent and restored in finally, even if the put
      // throws.
      mMemoryHashTape.getHashComparator().setRightUniquenessMode(true);
      int aHashCodeCellAddress = aOpenAddressingTable.putIfAbsent(aElementAddress, mMemoryHashTape.getHashCode());
      handleOpenAddressingPut(mMemoryHashTape.getPartition(), aElementAddress, aHashCodeCellAddress);
    } finally {
      mMemoryHashTape.getHashComparator().setRightUniquenessMode(aUniqueness);
    }
  }

  @Override
  protected <TT> void spillBlob(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  protected void spillBlob(ByteReader theDataReader) throws IOException {
    throw new UnsupportedOperationException("not implemented");
  }

  protected void checkBytesAvailable(long theBytesCount) {
    int aDstOffset = mDataMemoryBlockChain.currentBlockOffset();
    // Bytes left in the current block; when no block is current the value is -offset.
    int aAvailable = mDataMemoryBlockChain.current() == null ? -aDstOffset : blockSize() - aDstOffset;

    if (aAvailable >= theBytesCount)
      return;

    long aRemaining = theBytesCount - aAvailable;

    // Each checkNext must secure one more block until the shortfall is covered; otherwise
    // OutOfMemoryException is thrown. With 1024-byte blocks, offset 1010 and 25 bytes needed, 14
    // are available, so one extra block covers the remaining 11.
    do {
      if (!mDataMemoryBlockChain.checkNext()) {
        throw new OutOfMemoryException("not enough memory");
      }
      aRemaining -= blockSize();
    } while (aRemaining > 0L);
  }
}
