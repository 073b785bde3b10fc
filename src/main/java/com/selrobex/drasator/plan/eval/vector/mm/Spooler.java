package com.selrobex.drasator.plan.eval.vector.mm;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;

import java.util.Arrays;
import java.util.Set;

/**
 * Class used to 'spool' rows from a {@link SolutionBatch} into columnar byte blocks.
 *
 */
public final class Spooler implements AutoCloseable {

    /**
     * The strategy for getting blocks
     */
    private final MemoryContext mMemoryContext;

    /**
     * Memory for every block must be reserved here before it is taken from the pool, and reported
     * back when released.
     */
    private final OperationTracker mOperationTracker;

    /**
     * The variables, in order, that we will spool
     */
    private final int[] mVariables;

    /**
     * A lookup table for variables to their offset in the block.
     */
    private final long[] mConversionTable;

    /**
     * The maximum number of rows allowed within a single block.
     */
    private final int mBlockRowCapacity;

    /**
     * The number of bytes for a single column in a block. (block stores multiple columns)
     */
    private final int mBlockColumnLengthBytes;

    /**
     * The list of blocks in the chain.
     */
    private MemoryBlock[] mChain;

    /**
     * The total used portion of the chain.
     */
    private int mChainSize = 0;

    /**
     * The current block we are copying to.
     */
    private MemoryBlock mCurrentBlock;

    /**
     * The total length spooled so far.
     */
    private int mSpooledLength = 0;

    /**
     * Each block stores whole columns one after another. Column i starts at byte i *
     * mBlockColumnLengthBytes, and row r of it is a further r * 8 bytes in. Header int 0 holds the
     * block's row count.
     */
    public Spooler(MemoryContext memoryContext,
                   OperationTracker theOperationTracker,
                   Set<Integer> variables) {
        this.mMemoryContext = memoryContext;
        mOperationTracker = theOperationTracker;
        mChain = new MemoryBlock[4];

        mVariables = new int[variables.size()];
        short i = 0;
        int aMaxVar = -1;
        for (int var : variables) {
            mVariables[i++] = var;
            aMaxVar = Math.max(aMaxVar, var);
        }
        Arrays.sort(mVariables);

        // The variables set must not be empty, since an empty set divides by zero here. With a
        // 4096-byte block and 4 variables, this gives 128 rows and 1024-byte columns, at offsets
        // 0, 1024, 2048 and 3072.
        this.mBlockRowCapacity = memoryContext.getBlockSize() / (variables.size() * 8);
        this.mBlockColumnLengthBytes = mBlockRowCapacity * 8;
        // Indexed directly by variable id, so ids must be non-negative. Ids with no column stay
        // -1, which the check in copy treats as unknown.
        mConversionTable = new long[1 + aMaxVar];
        Arrays.fill(mConversionTable, -1);
        i = 0;
        for (int var : mVariables) {
            assert mVariables[i] >= 0;
            mConversionTable[var] = i * mBlockColumnLengthBytes;
            ++i;
        }
    }

    /**
     * Release the entire chain.
     *
     */
    public void clear() {
        // Each block goes back to the pool and its size is reported as released. Afterwards the
        // spooler can be reused from empty.
        for (int i = 0; i < mChainSize; ++i) {
            long bytes = mChain[i].getTotalBlockSize();
            mMemoryContext.getMemoryBlockPool().releaseMemoryBlock(mChain[i]);
            mOperationTracker.onMemoryReleased(bytes);
            mChain[i] = null;
        }
        mSpooledLength = 0;
        mCurrentBlock = null;
        mChainSize = 0;
    }

    @Override
    public void close() {
        clear();
    }

    /**
     * Returns null when the tracker refuses the reservation or the pool has no block. The
     * reservation is kept only when a block is handed out.
     */
    private MemoryBlock fetchNextFromPool() {
        long totalBlockSize = MemoryBlock.computeTotalBlockSize(mMemoryContext.getBlockSize());
        if (!mOperationTracker.onAcquiringMemory(totalBlockSize)) {
            return null;
        }
        MemoryBlock block = mMemoryContext.getMemoryBlockPool().getNextMemoryBlock();
        if (block == null) {
            // the pool had no block, give back the reserved memory
            mOperationTracker.onMemoryReleased(totalBlockSize);
        }
        else {
            mOperationTracker.onMemoryAcquired(totalBlockSize);
        }
        return block;
    }

    /**
     * Throws OutOfMemoryException rather than returning without a block.
     */
    private void acquireNext() {
        mCurrentBlock = fetchNextFromPool();
        if (mCurrentBlock == null) {
            throw new OutOfMemoryException("Out of memory exception");
        }
        // Grows by doubling up to 16 slots at a time: 4, 8, 16, 32, 48, 64.
        if (mChainSize == mChain.length) {
            // resize the chain
            mChain = Arrays.copyOf(mChain,
                                   Math.min(mChainSize * 2, mChainSize + 16));
        }
        mChain[mChainSize++] = mCurrentBlock;
        // init the row count to zero
        mCurrentBlock.getHeader().putInt(0, 0);
    }

    /**
     * Spool the given batch into byte array columns.
     *
     * @param batch the batch to copy into the block chain
     */
    public void spool(SolutionBatch batch) {
        // Rows are appended in selection order. Blocks are filled in turn, and new ones are
        // chained as each one fills.
        short remain = batch.size();
        final short[] sel = batch.getROSelection();
        final boolean useSel = batch.isSelectionMutated();
        mSpooledLength += remain;
        if (mCurrentBlock == null) {
            acquireNext();
        }
        int currentRows = mCurrentBlock.getHeader().getInt(0);
        assert currentRows < mBlockRowCapacity : "Current Block is " +
                                                 "already full";

        short rowOffset = 0;

        while (remain > 0) {
            short toCopy = remain;
            // Copy no more rows than the current block has room for.
            if (currentRows + toCopy > mBlockRowCapacity) {
                toCopy = (short) (mBlockRowCapacity - currentRows);
            }
            final int totalRows = currentRows + toCopy;
            mCurrentBlock.getHeader().putInt(0, totalRows);
            final long addressOffset = ((long) currentRows) * 8;
            for (int var : mVariables) {
                long colAddress = addressOffset + mConversionTable[var];

                long[] col = batch.getROColumn(var);
                if (useSel) {
                    for (int i = rowOffset; i < rowOffset + toCopy; ++i) {
                        mCurrentBlock.putLong(colAddress, col[sel[i]]);
                        colAddress += 8;
                    }
                }
                else {
                    // Without a mutated selection, the batch rows are contiguous, so a bulk copy
                    // of rowOffset * 8 bytes onward is used.
                    mCurrentBlock.copyFromLongArray(col, rowOffset * 8, colAddress, toCopy * 8);
                }
            }

            // The block filled up with rows still left, so the next block is taken right away.
            if (toCopy != remain) {
                assert totalRows == mBlockRowCapacity :
                    "block must be at capacity";

                // we are at capacity, start again
                acquireNext();
                currentRows = 0;
                assert remain > toCopy : "most do another loop";
            }
            else {
                // Exactly full with nothing left: the block is dropped, so the next spool acquires
                // a block only when it has rows to write.
                if (totalRows == mBlockRowCapacity) {
                    // we are at capacity, remove
                    mCurrentBlock = null;
                }
            }

            rowOffset += toCopy;
            remain -= toCopy;
        }
    }

    /**
     * Copy the variable from the block chain, into the destination, without
     * physically removing it.
     * @param variable the column to copy
     * @param fromOffset start
     * @param dst where to copy to
     * @param dstOffset offset into the destination
     * @param length max length
     * @throws AssertionError if asserts are on and the requested copy index
     * is greater than the spooled length.
     */
    public void copy(int variable,
                     int fromOffset,
                     long[] dst,
                     int dstOffset,
                     int length) {
        assert fromOffset + length <= mSpooledLength : "Cannot copy more " +
                                                           "than is spooled";
        assert dstOffset + length <= dst.length : "Destination is not " +
                                                      "large enough";
        // Relies on every block but the last being full. With 128 rows per block, row 300 is block
        // 2, row 44.
        int blockIdx = fromOffset / mBlockRowCapacity;
        int blockRowOffset = fromOffset - blockIdx * mBlockRowCapacity;
        long colAddress = mConversionTable[variable];
        assert colAddress >= 0 : "Unknown variable";

        while (length > 0) {
            assert blockIdx < mChainSize : "copying from illegal chain " +
                                               "index";
            MemoryBlock block = mChain[blockIdx++];
            int numRows = block.getHeader().getInt(0);
            assert blockRowOffset < numRows;

            int toCopy = length;
            if (blockRowOffset + toCopy > numRows) {
                toCopy = numRows - blockRowOffset;
            }

            block.copyToLongArray(dst,
                                  colAddress + blockRowOffset * 8,
                                  ((long) dstOffset) * 8,
                                  ((long) toCopy) * 8);

            dstOffset += toCopy;
            length -= toCopy;
            blockRowOffset = 0; // after first copy there will be no offset...
        }
    }


    /**
     * Counts rows from every spool call since the last clear.
     */
    public int getSpooledLength() {
        return mSpooledLength;
    }

    /**
     * The same block and row arithmetic as in copy; var must be one of the spooled variables.
     */
    public long getLong(int var, int fromIdx) {
        final int copyBatchIdx = fromIdx / mBlockRowCapacity;
        MemoryBlock block = mChain[copyBatchIdx];
        // row index within the block
        fromIdx -= copyBatchIdx * mBlockRowCapacity;
        assert fromIdx >= 0 && fromIdx < block.getHeader().getInt(0);
        return block.getLong(mConversionTable[var] + fromIdx * 8L);
    }
}
