/*
 * Gives read-only access to the native index as it stood at one snapshot transaction. The index
 * state and the index data for that transaction are captured once in the constructor, and every
 * reader handed out is built over them. Closing the connection only sets a flag; readers are
 * closed one at a time through close(reader), which delegates to the reader.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexState;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

import java.util.concurrent.atomic.AtomicBoolean;

public class NativeSnapshotIndexConnection extends SnapshotIndexConnection implements ReaderWriterManagingConnection<MvccIndexReader, MvccIndexWriter> {
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final NativeIndex mIndex;
    /**
     * Captured at construction; the statistics and mappings passed to every reader come from here,
     * not from the index's state at the time the reader is made.
     */
    private final IndexState snapshotState;
    private final MvccIndexData snapshotIdxData;
    private final CancelCheck cancelCheck;

    NativeSnapshotIndexConnection(final NativeIndex theIndex, final Txn theSnapshotTxn, final CancelCheck theCheck) throws IndexException {
        super(theSnapshotTxn);
        mIndex = theIndex;
        snapshotState = theIndex.getState();
        snapshotIdxData = mIndex.newIndexData(theSnapshotTxn);
        cancelCheck = theCheck;
    }

    @Override
    public boolean isOpen() {
        return !closed.get();
    }

    @Override
    public IndexReader getReader() {
        // Returns a fresh reader on each call rather than a shared one.
        return newReader();
    }

    @Override
    public IndexReader newReader() {
        return MvccIndexReader.forWriteTx(this, snapshotIdxData, snapshotState.getStatistics(), snapshotState.getMappings(), cancelCheck);
    }

    @Override
    public PlanCache getPlanCache() {
        return mIndex.getPlanCache();
    }

    @Override
    public void close() throws IndexException {
        // Idempotent: a second call leaves the flag set and does nothing else, and readers already
        // handed out are not closed by it.
        closed.compareAndSet(false, true);
    }

    @Override
    public void close(MvccIndexReader reader) throws IndexException {
        reader.close();
    }

    @Override
    public void close(MvccIndexWriter writer) throws IndexException {
        throw new IllegalStateException("This is a read-only connection");
    }

    @Override
    public Metadata getOptions() {
        return snapshotIdxData.getOptions();
    }

    @Override
    public Index getIndex() {
        return mIndex;
    }
}
