/*
 * Removes duplicate rows from a range of a batch's selection vector, comparing only the values of
 * a fixed set of variables. It keeps every distinct value tuple seen so far in an open-addressing
 * hash table with linear probing. filter copies the input selection range, grows the table through
 * resize when free slots run low, and hands off to probeUniqueRows, which advances all pending
 * rows one probe step per round and writes first occurrences into the read-write selection. The
 * table persists across filter calls and is cleared only by reset, which mayReset always calls.
 */
package com.selrobex.drasator.plan.eval.vector.collection;

import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.eval.vector.SolutionBatchUtils;

import java.util.Arrays;
import java.util.Set;

/**
 * A distinct filter for batches.
 */
public final class FastDistinctBatchFilter implements DistinctBatchFilter {

    /**
     * Fill limit of the table: free slots start at 75% of the slot count, so 16384 slots allow
     * 12288 entries before a resize.
     */
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Smallest table size; any requested capacity below it still gets 16384 slots.
     */
    private static final int INIT_CAPACITY = 16384;
    // implementation of open addressing hash table with linear probing
    // on the row values of the variables of interest

    /**
     * Determines the pattern of interest.
     */
    private final int[] mVars;
    /**
     * The table used to hold inserted row values.
     * The table's size must be a power of two.
     */
    private long[][] mTable;
    /**
     * Bitmask for accessing slots.
     */
    private int mCapacityMask = INIT_CAPACITY - 1;
    /**
     * The number of free slots in the backing hash table.
     * Based on this we decide to perform a {@link #resize(int)} operation.
     */
    private int mFreeSlots;

    /**
     * Scratch arrays reused by every probeUniqueRows call instead of being allocated per batch,
     * which caps one filter call at MAX_BATCH_SIZE rows. They are indexed by position in the
     * copied rowIndexes, not by batch row.
     */
    private final int[] mTmpProbeSlot = new int[SolutionBatch.MAX_BATCH_SIZE];
    private final int[] mTmpRowsSlot = new int[SolutionBatch.MAX_BATCH_SIZE];
    private final int[] mTmpToCheck = new int[SolutionBatch.MAX_BATCH_SIZE];

    /**
     * Sizes the table so initCapacity entries fit under the load factor. Example: 20000 is scaled
     * to 26666, then rounded up to the power of two 32768 (the assertion requires a power of two),
     * giving mask 32767 and 24576 free slots. A request of 1000 gets the 16384-slot default.
     */
    public FastDistinctBatchFilter(final Set<Integer> inputVars, int initCapacity) {
        mVars = SolutionBatchUtils.toVariableArray(inputVars);
        if (initCapacity < INIT_CAPACITY) {
            mTable = new long[INIT_CAPACITY][];
        } else {
            initCapacity = (int) (initCapacity / DEFAULT_LOAD_FACTOR);
            int ceilPowerTwo = Utilities.ceilingNextPowerOfTwo(initCapacity);
            mTable = new long[ceilPowerTwo][];
            mCapacityMask = ceilPowerTwo - 1;
        }
        mFreeSlots = (int) (mTable.length * DEFAULT_LOAD_FACTOR);
        assert Utilities.isPositivePowerOfTwo(mTable.length);
    }

    /**
     * Linear probing step; the mask wraps the last slot back to slot 0.
     */
    private int nextSlot(int slot) {
        return (slot + 1) & mCapacityMask;
    }


    @Override
    public short filter(final SolutionBatch theBatch, short startInclusive, short uptoExclusive, short initOutIdx)
            throws OperatorException {
        // Rows are addressed by position startInclusive..uptoExclusive in the read-only selection
        // vector, so numLookup counts the selected rows to test and must be positive.
        final int numLookup = uptoExclusive - startInclusive;
        assert numLookup > 0;
        // here we make a conservative assumption, that all rows are unique
        // this could be changed to a lower bound number of misses
        if (mFreeSlots <= numLookup + 1) {
            // Grows the table before probing when the free slots might not hold every row of this
            // range as a new entry. The probe loops then always find an empty slot. Example: with
            // 12288 free slots, a range of 12287 rows triggers resize(12287).
            resize(numLookup);
        }
        // Copying the range first keeps the input row indexes intact while probeUniqueRows writes
        // output entries starting at initOutIdx.
        final short[] rowIndexes = new short[numLookup];
        System.arraycopy(theBatch.getROSelection(), startInclusive, rowIndexes, 0, numLookup);
        final int numAdded = probeUniqueRows(theBatch, rowIndexes, numLookup, initOutIdx);
        return (short) numAdded;
    }

    /**
     * Each round compares every pending row with its current slot. A slot holding an equal value
     * tuple marks a duplicate, which is dropped; a mismatch moves the row on to the next slot; an
     * empty slot makes it a candidate. Candidates insert in order, so a later candidate whose slot
     * was just filled in the same round is rechecked against that entry in the next round and
     * dropped if equal. Returns the number of rows written.
     */
    private int probeUniqueRows(
            final SolutionBatch theBatch, final short[] rowIndexes, final int numLookup,
            short initOutIdx) {
        final int[] probeSlot = mTmpProbeSlot;
        final int[] rowsToAdd = mTmpRowsSlot;
        final int[] toCheck = mTmpToCheck;
        // toCheck lists the positions still pending; at first that is every row.
        for (short i = 0; i < numLookup; i++) {
            toCheck[i] = i;
        }
        short outIdx = initOutIdx;

        short[] selection = theBatch.getRWSelection();
        computeStartSlots(theBatch, probeSlot, rowIndexes, numLookup);

        int numRemain = numLookup;

        while (numRemain > 0) {
            int numToAdd = 0;
            int numMisses = 0;
            // Misses are compacted in place to the front of toCheck; numMisses never passes cIdx,
            // so no entry is overwritten before it is read.
            for (short cIdx = 0; cIdx < numRemain; cIdx++) {
                final int idx = toCheck[cIdx];
                long[] slot = mTable[probeSlot[idx]];
                if (slot != null) {
                    final short rowIdx = rowIndexes[idx];
                    // Getting through all variables without a break means a full match: the row is
                    // a duplicate and joins neither list.
                    for (int varIdx = 0; varIdx < mVars.length; varIdx++) {
                        long[] col = theBatch.getROColumn(mVars[varIdx]);
                        // cell mismatch -> match fail
                        if (col[rowIdx] != slot[varIdx]) {
                            assert numMisses <= cIdx;
                            toCheck[numMisses++] = idx;
                            break;
                        }
                    }
                } else {
                    rowsToAdd[numToAdd++] = idx;
                }
            }
            // update the slot to check locations for next round
            for (short cIdx = 0; cIdx < numMisses; cIdx++) {
                // Only rows that failed a comparison advance; colliding candidates are appended
                // afterwards, so they keep their slot and are compared with its new entry.
                final int idx = toCheck[cIdx];
                probeSlot[idx] = nextSlot(probeSlot[idx]);
            }

            // fill the output selection vector
            for (int cIdx = 0; cIdx < numToAdd; cIdx++) {
                final int idx = rowsToAdd[cIdx];
                if (mTable[probeSlot[idx]] != null) {
                    // another hash collision
                    toCheck[numMisses++] = idx;
                } else {
                    // The output stores the batch row index, and the slot gets a fresh copy of the
                    // row's values, in mVars order, for later rows to compare against.
                    selection[outIdx++] = rowIndexes[idx];
                    long[] slot = mTable[probeSlot[idx]] = new long[mVars.length];
                    for (int varIdx = 0; varIdx < mVars.length; varIdx++) {
                        long[] col = theBatch.getROColumn(mVars[varIdx]);
                        slot[varIdx] = col[rowIndexes[idx]];
                    }
                }
            }
            // The loop ends once every row has been either dropped as a duplicate or inserted.
            numRemain = numMisses;
        }
        final int numInserted = outIdx - initOutIdx;
        // Each inserted tuple uses one free slot; the resize check in filter budgets for every row
        // of the range being inserted.
        mFreeSlots -= numInserted;
        assert mFreeSlots >= 0 : "number of free slots needs to be positive";
        return numInserted;
    }

    /**
     * One step of the 31-multiplier polynomial hash, folding together the long's high and low
     * halves. Chained from 1 over mVars, it gives the same value as java.util.Arrays.hashCode on
     * the stored slot array, and resize relies on that to rehash entries.
     */
    static int hashLong(final int accHash, final long element) {
        final int elementHash = (int) (element ^ (element >>> 32));
        return ((31 * accHash) + elementHash);
    }

    private void computeStartSlots(
            final SolutionBatch theBatch,
            final int[] probeSlot, // for each row, compute where to start probing
            final short[] rowIndexes,
            final int numLookup) {
        assert numLookup <= probeSlot.length && numLookup <= rowIndexes.length;
        // Seeds each hash with 1 and folds in the columns in mVars order. Example with one
        // variable whose value is 5: 31 * 1 + 5 = 36, and with mask 16383 the start slot is 36.
        java.util.Arrays.fill(probeSlot, 0, numLookup, 1);
        for (final int var : mVars) {
            final long[] col = theBatch.getROColumn(var);
            for (short pIdx = 0; pIdx < numLookup; pIdx++) {
                probeSlot[pIdx] = hashLong(probeSlot[pIdx], col[rowIndexes[pIdx]]);
            }
        }
        // trim to capacity
        for (short pIdx = 0; pIdx < numLookup; pIdx++) {
            probeSlot[pIdx] &= mCapacityMask;
        }
    }

    @Override
    public void reset() {
        // Clears the entries but keeps the current, possibly grown, table size.
        java.util.Arrays.fill(mTable, null);
        mFreeSlots = (int) (mTable.length * DEFAULT_LOAD_FACTOR);
    }

    /**
     * Always clears, so duplicates are only detected among the rows filtered since the last call.
     */
    @Override
    public void mayReset() {
        reset();
    }

    /**
     * Close this filter and release any acquired resources.
     */
    @Override
    public void close() {
        mTable = null;
    }

    /**
     * Grows to double the size, or to the power of two above size plus addCapacity when that is
     * larger, then reinserts every entry. Sizes above 2^30 are refused, since a further doubling
     * would overflow int. Example: 16384 slots and addCapacity 20000 give 36384, which rounds up
     * to 65536.
     */
    private void resize(int addCapacity) {
        if (mTable.length > (1 << 30)) {
            throw new IllegalStateException("FastDistinctBatchFilter capacity overflow");
        }

        int newSize = mTable.length * 2;
        int tmp = mTable.length + addCapacity;
        if (tmp > newSize) {
            newSize = Utilities.ceilingNextPowerOfTwo(tmp);
        }
        if (newSize > (1 << 30)) {
            throw new IllegalStateException("FastDistinctBatchFilter capacity overflow");
        }
        assert Utilities.isPositivePowerOfTwo(newSize);
        final long[][] oldTable = mTable;

        mTable = new long[newSize][];
        mCapacityMask = newSize - 1;
        // Only the added slots add free capacity, since the existing entries move over. Doubling
        // 16384 to 32768 adds 12288.
        mFreeSlots += ((newSize - oldTable.length) * DEFAULT_LOAD_FACTOR);

        // move everything to new backing array
        rehash:
        for (final long[] oldSlot : oldTable) {
            if (oldSlot != null) {
                // This is the same value computeStartSlots yields for these values, so each entry
                // lands on the probe chain that filter will search.
                final int hash = java.util.Arrays.hashCode(oldSlot);
                int slot = hash & mCapacityMask;
                int inital = slot;
                do {
                    if (mTable[slot] == null) {
                        mTable[slot] = oldSlot;
                        continue rehash;
                    }
                    slot = nextSlot(slot);
                } while (slot != inital);
                // Reached only if a full wrap finds no empty slot.
                throw new IllegalStateException("should not happen");
            }
        }
    }
}
