/*
 * Stores ContextCount entries through the shared SST writer base as two longs each. Filled memory
 * buffers are flushed with the native context routine against this index's native address.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.ContextCount;

import java.io.IOException;

public class NativeSstContextIndexWriter extends BaseSstIndexWriter<ContextCount> {

    public NativeSstContextIndexWriter(String theSstDirectory, long theIndexNativeAddress,
                                       Txn theTxn,
                                       NativeDatabase theNativeDatabase,
                                       long theSstChunkSize) throws IOException {
        // 16 bytes per entry matches write: context and count at 8 bytes each.
        super(theSstDirectory, theIndexNativeAddress, 16, theTxn, theNativeDatabase, theSstChunkSize);
    }

    @Override
    protected String prefix() {
        return "c_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getContextIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(ContextCount theValue) {
        putLong(theValue.getContext());
        putLong(theValue.getCount());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer, long theSstFileWriterHandle, long theTxId, int theCount) {
        // Unlike the binary writer, there is no exception wrapping here, so whatever flushContext
        // throws reaches the caller unchanged.
        theMemoryBuffer.flushContext(theSstFileWriterHandle, theTxId, theCount, mIndexNativeAddress);
    }

    private native long getContextIndexCfHandler(long theNativeIndexAddress);
}
