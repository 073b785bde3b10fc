/*
 * Shared base for open-addressing tables whose slots have a fixed byte length and live in memory
 * reached through a swappable MemoryAccessor at mTableAddress. The capacity is fixed at
 * construction and must be a power of two, so probing wraps with a mask. compactTable walks every
 * slot once and uses two CompactionContext runs, one of used slots and one of free slots, to slide
 * used slots down over the gaps, so they end up contiguous from slot 0. Subclasses supply slot
 * layout, table creation and used-slot detection.
 */
package com.selrobex.memory.structure.impl.hashtable.openaddressing;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Base hash table implementation abstracts the core functionality of internal hash table.  Provides ability to perform hash table operations
 * in memory areas
 */
public abstract class BaseOpenAddressingTable<M extends MemoryAccessor>
    implements OpenAddressingTable<M> {

  /**
   * Current table address
   */
  protected int mTableAddress;

  /**
   * Initial table capacity (dimension)
   */
  protected final int mInitialCapacity;

  /**
   * Initial table mask
   */
  protected final int mInitialCapacityMask;

  /**
   * Slots expansion threshold
   */
  protected final int mExpansionThreshold;

  /**
   * Slot length in bytes
   */
  protected final int mSlotBytesLength;

  /**
   * Tracks the current run of used slots waiting to be moved during compaction.
   */
  private final CompactionContext mSourceContext;

  /**
   * Tracks the free gap that the next run of used slots is copied into.
   */
  private final CompactionContext mTargetContext;

  /**
   * Memory Accessor
   */
  protected M mMemoryAccessor;

  protected BaseOpenAddressingTable(final int theSlotBytesLength, final int theInitialCapacity) {

    // A power of two lets capacity - 1 serve as a wrap mask; for example, 16 gives mask 15.
    Preconditions.checkArgument(Utilities.isPositivePowerOfTwo(theInitialCapacity));

    mInitialCapacity = theInitialCapacity;
    mSlotBytesLength = theSlotBytesLength;
    mSourceContext = new CompactionContext();
    mTargetContext = new CompactionContext();
    mInitialCapacityMask = mInitialCapacity - 1;

    // With load factor 1 the threshold equals the capacity, for example 16 for 16 slots, but never
    // less than 2.
    mExpansionThreshold = maxSizeForCapacity(mInitialCapacity, 1f);
  }

  /**
   * Rounds capacity * loadFactor up and floors the result at 2; for example, capacity 1 at 0.75
   * gives ceil(0.75) = 1, which is raised to 2.
   */
  protected static int maxSizeForCapacity(int capacity, float loadFactor) {
    return Math.max(2, (int) Math.ceil(capacity * loadFactor));
  }

  @Override
  public final int baseTableAddress() {
    return mTableAddress;
  }

  @Override
  public final void switchToAddress(final int theAddress) {
    mTableAddress = theAddress;
  }

  @Override
  public final long switchToNew() {
    createTable(mInitialCapacity);
    // createTable is expected to leave the new table's address in mTableAddress, and that address
    // is what gets returned.
    return (baseTableAddress());
  }

  protected abstract void setSlotCount(final int theSlotsCount);

  protected abstract void createTable(final int theCapacity);

  /**
   * Asserts that the table has been initiated
   */
  protected final void checkTableInitiated() {
    assert mTableAddress != -1 : "HashTable hasn't been yet initiated";
  }

  /**
   * Base address of probing slot
   * @param theBaseAddress - base address of the table
   * @param theSlot - Initial slot
   * @return slot address
   */
  protected final int slotBase(final int theBaseAddress, final int theSlot) {
    // For example, with 24-byte slots, slot 3 of a table at address 0 starts at byte 72.
    return theBaseAddress + mSlotBytesLength * theSlot;
  }

  /**
   * Next probe location
   * @param theSlot - Probing slot
   * @return location of next probe
   */
  protected final int nextProbe(final int theSlot) {
    final long aMask = mask();
    // Masking slot + 1 with capacity - 1 wraps the probe; with capacity 8, the probe after slot 7
    // is slot 0.
    return Utilities.maskIntPowerOfTwoAsInt(theSlot + 1, (int) aMask);
  }

  public final int mask() {
    return mInitialCapacityMask;
  }

  protected abstract boolean isSlotUsed(final int theSlotNumber);

  @Override
  public final void setMemoryAccessor(final M theMemoryAccessor) {
    mMemoryAccessor = theMemoryAccessor;
  }

  @Override
  public final M getMemoryAccessor() {
    return mMemoryAccessor;
  }

  @Override
  public final void initOpenAddressing(final M theMemoryAccessor) {
    setMemoryAccessor(theMemoryAccessor);
    // Points the table at offset 0 of the new accessor, so the table starts at the beginning of
    // that memory.
    switchToAddress(0);
  }

  @Override
  public int getTableCapacity() {
    return mInitialCapacity;
  }

  @Override
  public int getExpansionThreshold() {
    return mExpansionThreshold;
  }

  @Override
  public void compactTable() {
    long aSlotsCount = getSlotsCount();
    // Nothing to move when no slot is used, and a full table has no gaps to close either.
    if (aSlotsCount == 0) {
      return;
    }

    long aCapacity = getTableCapacity();
    if (aCapacity == aSlotsCount) {
      return;
    }

    mSourceContext.reset();
    mTargetContext.reset();

    for (int aSlotNumber = 0; aSlotNumber < aCapacity; aSlotNumber++) {

      boolean aIsAssigned = isSlotUsed(aSlotNumber);
      CompactionContext aCompactionContext = aIsAssigned ? mSourceContext : mTargetContext;
      // Used slots before the first free slot are already in place, so they are never added to the
      // source run.
      boolean aNeedToUpdateContext = !aIsAssigned || mTargetContext.mSlotsCount > 0;
      // A free slot that follows both a pending gap and a pending used run triggers moving that
      // run down into the gap. Example: for slots U,F,U,U,F, slot 1 opens the gap, slots 2 and 3
      // form the run, and slot 4 copies both down to slots 1 and 2.
      boolean aNeedToCopy = !aIsAssigned && mTargetContext.mSlotsCount > 0 && mSourceContext.mSlotsCount > 0;

      if (isLastSlot(aSlotNumber)) {

        aNeedToCopy = true;

        // The last slot is added to its run before the forced copy, so a trailing used slot is
        // moved along with its run.
        updateContext(aSlotNumber, aCompactionContext);
        aNeedToUpdateContext = false;
      }

      if (aNeedToCopy) {
        copySlots();
      }

      // The context update comes after the copy, so the free slot that triggered the copy is
      // counted in the gap that copySlots has just shifted.
      if (aNeedToUpdateContext) {
        updateContext(aSlotNumber, aCompactionContext);
      }
    }
  }

  private void updateContext(int slotNumber, CompactionContext theCompactionContext) {
    // A chunk address of -1 marks an empty run, and the first slot added fixes where that run
    // starts.
    if (theCompactionContext.mChunkAddress == -1) {
      theCompactionContext.mChunkAddress = slotBase(mTableAddress, slotNumber);
      theCompactionContext.mSlotNumber = slotNumber;
    }

    theCompactionContext.mSlotsCount++;
  }

  private void copySlots() {
    int aSlotsCount = mSourceContext.mSlotsCount;
    // With no used run pending there is nothing to move, so both runs start over.
    if (aSlotsCount == 0) {
      mTargetContext.reset();
      mSourceContext.reset();
      return;
    }

    mMemoryAccessor.copyMemory(mSourceContext.mChunkAddress, mTargetContext.mChunkAddress, aSlotsCount * mSlotBytesLength);

    // The gap now begins right after the moved slots. In the U,F,U,U,F example, two slots moved
    // into a gap at slot 1, so the gap now starts at slot 3.
    int aNewTargetSlotNumber = mTargetContext.mSlotNumber + aSlotsCount;

    mTargetContext.mChunkAddress = slotBase(mTableAddress, aNewTargetSlotNumber);
    mTargetContext.mSlotNumber = aNewTargetSlotNumber;
    mTargetContext.mSlotsCount = Math.abs(aSlotsCount - mTargetContext.mSlotsCount);

    mSourceContext.reset();
  }

  /*
   Last slot of table
    */
  private boolean isLastSlot(final long slotNumber) {
    return slotNumber == getTableCapacity() - 1;
  }

  private static final class CompactionContext {
    int mSlotsCount;
    int mSlotNumber;
    long mChunkAddress;

    void reset() {
      mSlotsCount = 0;
      mSlotNumber = 0;
      // -1 signals that no run has started, which updateContext checks.
      mChunkAddress = -1;
    }
  }
}
