package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.vector.mm.Spooler;

import java.util.Arrays;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 *
 * A wrapper over a {@code BatchOperator} that can buffer its output, avoiding repeated invocations of the
 * root operator, so that the same data can be processed multiple times.
 *
 */
final class BufferedInput implements AutoCloseable {

    private final BatchOpContext mContext;
    private final BatchOperator mInput;
    private SolutionBatch[] mHeapBatches = new SolutionBatch[4];
    private int mHeapSize = 0;
    private int mBufferedLength = 0;
    /**
     * Row count above which buffered data moves to the spooler. It is unbounded when memory
     * management is off, so the null spooler is never used then.
     */
    private final int mMaxHeapBufferedLength;
    private final Spooler mSpooler;
    private boolean mUseMMSpooling = false;


    BufferedInput(BatchOpContext context, BatchOperator op, Supplier<OperationTracker> metrics) {
        mContext = context;
        mInput = op;
        ExecutionContext ctx = mContext.getExecutionContext();
        if (ctx != null && ctx.isMemoryManagementEnabled()) {
            this.mSpooler = new Spooler(ctx.getMemoryContext(), metrics.get(), mInput.getVars());
            // At least two batches stay on heap, even with a small spool limit.
            this.mMaxHeapBufferedLength = Math.max(ctx.get(ExecutionContext.SPOOL_LIMIT).intValue(), context.batchSize() * 2);
        } else {
            mSpooler = null;
            mMaxHeapBufferedLength = Integer.MAX_VALUE;
        }
    }

    /**
     * Fetches and stores the next batch, returning the unmodified result of `next()` from the input operator,
     * additionally storing it in the buffered input.
     *
     * Note that the buffered length trackers are updated only after a successful fetch from the underlying input.
     *
     * @return the result of {@code mInput.next()}
     */
    public SolutionBatch fetchNext() {
        SolutionBatch batch = mInput.next();
        if (batch == null) {
            return null;
        }

        mBufferedLength += batch.size();

        if (mUseMMSpooling) {
            mSpooler.spool(batch);
            // While spooling, only the most recent batch is kept on heap in mHeapBatches[0]
            mContext.releaseBatch(mHeapBatches[0]);

            mHeapBatches[0] = batch;
            assert mSpooler.getSpooledLength() == mBufferedLength;
        }
        else if (mBufferedLength > mMaxHeapBufferedLength) {
            mUseMMSpooling = true;
            for (int i = 0; i < mHeapSize; i++) {
                mSpooler.spool(mHeapBatches[i]);
            }

            mSpooler.spool(batch);
            releaseOnHeapBatches();
            assert mSpooler.getSpooledLength() == mBufferedLength;

            mHeapBatches[0] = batch;
            mHeapSize = 1;
        }
        else {
            if (mHeapSize == mHeapBatches.length) {
                // Growth is capped at 16 slots per step: 4, 8, 16, 32, 48.
                mHeapBatches = Arrays.copyOf(mHeapBatches, Math.min(mHeapSize * 2, mHeapSize + 16));
            }
            mHeapBatches[mHeapSize++] = batch;
        }

        return batch;
    }

    public boolean skipTo(int key, long value) {
        // Skipping the input after rows were buffered would leave a gap between buffered and new
        // data.
        Preconditions.checkState(!mUseMMSpooling && mBufferedLength == 0 && mHeapSize == 0, "Cannot skip on buffered input data");

        return mInput.skip(key, value);
    }

    private void releaseOnHeapBatches() {
        for (int i = 0; i < mHeapSize; i++) {
            mContext.releaseBatch(mHeapBatches[i]);
            mHeapBatches[i] = null;
        }

        mHeapSize = 0;
    }

    public void clear() {
        releaseOnHeapBatches();
        mBufferedLength = 0;

        if (mUseMMSpooling) {
            mSpooler.clear();
            mUseMMSpooling = false;
            assert mSpooler.getSpooledLength() == mBufferedLength;
        }
    }

    @Override
    public void close() {
        // Closes the input too; closeNonRecursively releases only the buffers.
        AutoCloser.close(new AutoCloseable[]{mInput, this::closeNonRecursively});
    }

    void closeNonRecursively() {
        AutoCloser.close(new AutoCloseable[]{this::clear, this.mSpooler});
    }

    public int bufferedLength() {
        assert !mUseMMSpooling || mSpooler.getSpooledLength() == mBufferedLength;
        return mBufferedLength;
    }

    public boolean isEmpty() {
        // While spooling, the heap holds only the latest batch, so the spooled length is the one
        // that counts.
        return mUseMMSpooling ? mSpooler.getSpooledLength() == 0 : mHeapSize == 0;
    }

    /**
     * Selects only the last `remain` elements from the last batch in the input.
     *
     * Note: we must have already moved one batch forwards when this is called. So there must
     * be at least one element in the heap, and all elements other than the last are discarded.
     *
     * @param remain the number of elements to preserve
     */
    void selectRemaining(short remain) {
        assert mHeapSize >= 1 : "There must be one batch stored";

        // Spooled rows are dropped; the last batch, kept on heap by fetchNext, is all that is
        // needed.
        if (mUseMMSpooling) {
            mSpooler.clear();
            mUseMMSpooling = false;
            assert mHeapSize == 1 : "The last batch should have been saved";
        }

        if (mHeapSize > 1) {
            for (int i = 0; i < mHeapSize - 1; i++) {
                mContext.releaseBatch(mHeapBatches[i]);
                mHeapBatches[i] = null;
            }

            mHeapBatches[0] = mHeapBatches[mHeapSize - 1];
            mHeapBatches[mHeapSize - 1] = null;
            mHeapSize = 1;
        }

        SolutionBatch batch = mHeapBatches[0];
        assert batch.size() >= remain : "Illegal buffer size computation";
        // Keeps the tail: for a 100-row batch with remain 30, this is select(70, 30).
        batch.select((short)(batch.size() - remain), remain);
        mBufferedLength = remain;
    }

    /**
     * fromIdx counts rows across all buffered batches: with two 100-row batches, fromIdx 150
     * starts at row 50 of the second. fromIdx + length must stay within bufferedLength.
     */
    void copy(int var, int fromIdx, long[] dst, int toIdx, int length) {
        if (mUseMMSpooling) {
            mSpooler.copy(var, fromIdx, dst, toIdx, length);
            return;
        }

        // Move to the correct batch first
        int copyBatchIdx = 0;
        SolutionBatch batch = mHeapBatches[copyBatchIdx];
        while (batch.size() <= fromIdx) {
            fromIdx -= batch.size();
            batch = mHeapBatches[++copyBatchIdx];
        }
        // Copy loop
        for (;;) {
            // The condition above means fromIdx is now guaranteed to be a valid index
            assert fromIdx < batch.size();
            int len = length;
            if (fromIdx + len > batch.size()) {
                len = batch.size() - fromIdx;
            }
            long[] srcCol = batch.getROColumn(var);
            // A mutated selection maps positions to column rows, so values are gathered one at a
            // time.
            if (batch.isSelectionMutated()) {
                short[] sel = batch.getROSelection();
                for (int i = fromIdx; i < fromIdx + len; i++) {
                    dst[toIdx++] = srcCol[sel[i]];
                }
            } else {
                System.arraycopy(srcCol, fromIdx, dst, toIdx, len);
                toIdx += len;
            }

            // Everything left fitted in this batch; otherwise copying continues from row 0 of the
            // next one.
            if (len == length) {
                break;
            }

            length -= len;
            fromIdx = 0;
            batch = mHeapBatches[++copyBatchIdx];
            assert batch != null;
        }
    }

    /**
     * While spooling, this is the most recent batch, not the oldest.
     */
    SolutionBatch first() {
        return mHeapBatches[0];
    }

    public BatchOperator getOperator() {
        return mInput;
    }
}
