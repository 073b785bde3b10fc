/*
 * Stores Quad entries through the shared SST writer base as four longs each. The transactional and
 * delete flags chosen at construction stay fixed for the writer's lifetime and are passed to every
 * native ternary flush.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.Quad;

import java.io.IOException;

public class NativeSstTernaryIndexWriter extends BaseSstIndexWriter<Quad> {
    private final boolean mIsTransactional;
    private final boolean mIsDelete;

    /**
     * Entries are 4 longs (x, y, z, context) = 32 bytes
     */
    public NativeSstTernaryIndexWriter(String theSstDirectory, long theIndexNativeAddress,
                                       Txn theTxn,
                                       NativeDatabase theNativeDatabase,
                                       long theSstChunkSize, boolean isTransactional, boolean isDelete) throws IOException {
        // 32 bytes per entry: x, y, z and context at 8 bytes each, matching write.
        super(theSstDirectory, theIndexNativeAddress, 32, theTxn, theNativeDatabase, theSstChunkSize);
        // Stored final so that every buffer flushed by this writer carries the same two flags.
        mIsTransactional = isTransactional;
        mIsDelete = isDelete;
    }

    @Override
    protected String prefix() {
        return "t_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getTernaryIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(Quad theValue) {
        // Unlike the count-carrying writers, there is no count field here; the fourth long is the
        // context.
        putLong(theValue.getX());
        putLong(theValue.getY());
        putLong(theValue.getZ());
        putLong(theValue.getContext());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer, long theSstFileWriterHandle, long theTxId, int theCount) {
        theMemoryBuffer.flushTernary(theSstFileWriterHandle, theTxId, theCount, mIndexNativeAddress, mIsTransactional, mIsDelete);
    }

    @Override
    public void dispose() {
        super.dispose();
    }
    private native long getTernaryIndexCfHandler(long theNativeIndexAddress);
}
