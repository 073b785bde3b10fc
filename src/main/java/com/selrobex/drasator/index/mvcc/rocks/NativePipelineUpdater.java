/*
 * Buffers quad additions or deletions in memory and writes them in batches to a native pipeline
 * writer inside one transaction. Single updates go through value, which flushes when the buffer's
 * add reports true; batches go through values, which may write straight to the writer when they
 * would overflow the buffer. Every write refreshes the owning NativeWriterDataMap's read caches.
 * finish must come last: it flushes, terminates and closes the writer, and reports the unique
 * write count when the writer tracks counts itself.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerList;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.selrobex.drasator.index.Quad;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativePipelineWriter;
import com.drasator.starrocks.index.NativeWriterOptions;

import java.io.IOException;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Buffers quad updates and writes them through a native pipeline writer.
 */
@ThreadSafe
public class NativePipelineUpdater extends IndexUpdaterBase<Quad> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativePipelineUpdater.class);


    private final Txn txn;
    private final NativeDatabase db;
    private final boolean isDelete;
    private final BufferList<Quad> buffer;
    /**
     * Not final: finish sets it to null, and the next write creates a fresh writer.
     */
    private NativePipelineWriter currWriter;
    private final NativeWriterOptions opts;
    private final CancelCheck mCancelCheck;
    private final NativeWriterDataMap mNativeWriterDataMap;

    NativePipelineUpdater(Txn theTxn, NativeDatabase theDb, NativeWriterOptions theOpts, NativeWriterDataMap theNativeWriterDataMap, boolean theIsDelete, CancelCheck theCancelCheck) {
        isDelete = theIsDelete;
        opts = theOpts;
        mNativeWriterDataMap = theNativeWriterDataMap;
        txn = theTxn;
        db = theDb;
        mCancelCheck = theCancelCheck;
        // The writer is created eagerly, so registered listeners are captured at construction
        // time.
        currWriter = createPipelineWriter();
        final int estimatedSize = Ints.saturatedCast(theOpts.getExpectedSize());
        // Buffer capacity comes from the block size: a 65536-byte block gives 65536 / 32 - 1 =
        // 2047 quads.
        final int maxBufferSize = (int)(opts.getBufferBlockSize() / 32L) - 1;
        buffer = BufferLists.limitedWithExpectedSize(estimatedSize, maxBufferSize);
    }

    private NativePipelineWriter createPipelineWriter() {
        final IndexListenerList<Quad> listeners = mNativeWriterDataMap.getListeners();
        if (!listeners.isEmpty()) {
            IndexListener<Quad> listener = listeners.asListener();
            // Listeners are notified through removed for a delete pipeline and through added
            // otherwise.
            return db.newPipeline(txn, isDelete, opts, isDelete ? listener::removed : listener::added, mCancelCheck);
        } else {
            return db.newPipeline(txn, isDelete, opts, mCancelCheck);
        }
    }

    @Override
    public IndexUpdater.Result value(Quad theUpdate, IndexUpdateFunction<Quad> theFunction) throws IndexException {
        mCancelCheck.check();
        // A true result from add triggers a flush, which also clears the buffer.
        if (buffer.add(theUpdate)) {
            flush();
        }
        return IndexUpdater.Result.UPDATED;
    }

    @Override
    public void values(BufferList<Quad> theUpdates) throws IndexException {
        // Buffered quads are written before the new batch, so writes keep their arrival order.
        // With capacity 2047, a buffer of 2000 and a batch of 100: 2100 > 2047, so the 2000 are
        // written and cleared, and the 100 are then buffered.
        if (buffer.size() + theUpdates.size() > buffer.capacity()) {
            if (!buffer.isEmpty()) {
                flush(buffer);
                mNativeWriterDataMap.dirtyReadCaches();
                buffer.clear();
            }
            // A batch larger than the whole buffer is written directly and never copied into it.
            if (theUpdates.size() > buffer.capacity()) {
                flush(theUpdates);
                mNativeWriterDataMap.dirtyReadCaches();
                return;
            }
        }
        buffer.addAll(theUpdates);
    }

    private void flush(BufferList<Quad> theBuffer) throws IndexException {
        if (theBuffer.isEmpty()) {
            return;
        }
        mCancelCheck.check();
        // This is only null after finish, so writes after finish reopen a pipeline.
        if (currWriter == null) currWriter = createPipelineWriter();
        try {
            currWriter.write(theBuffer);
        } catch (IOException e) {
            throw new IndexException(e);
        }
    }

    @Override
    public void flush() throws IndexException {
        LOGGER.debug("flushing");
        try {
            flush(buffer);
            mNativeWriterDataMap.dirtyReadCaches();
        } finally {
            buffer.clear();
        }
    }

    @Override
    public void finish() throws IndexException {
        flush();
        try {
            if (currWriter != null) {
                currWriter.terminate();
                // Counts are reported to the data map only when the writer tracks them; whether
                // the count goes to the removed or the updated total depends on the delete flag.
                if (opts.isTrackUpdateCountInternally()) {
                    final long writtenCount = currWriter.getTotalUniqueWritten();
                    if (isDelete) {
                        mNativeWriterDataMap.setRemovedCount(writtenCount);
                    } else {
                        mNativeWriterDataMap.setUpdatedCount(writtenCount);
                    }
                }
                currWriter.close();
            }
        } catch (IOException theE) {
            throw new IndexException(theE);
        } finally {
            // Cleared even on failure, so finish never terminates the same writer twice.
            currWriter = null;
        }

    }
}
