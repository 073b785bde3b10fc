/*
 * Stores UnaryCount entries through the shared SST writer base as three longs each. Filled memory
 * buffers are flushed with the native unary routine against this index's native address.
 */
package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.UnaryCount;

import java.io.IOException;

public class NativeSstUnaryIndexWriter extends BaseSstIndexWriter<UnaryCount> {

    /**
     * Entries are 3 longs (x, context, count) = 24 bytes
     */
    public NativeSstUnaryIndexWriter(String theSstDirectory, long theIndexNativeAddress,
                                     Txn theTxn,
                                     NativeDatabase theNativeDatabase,
                                     long theSstChunkSize) throws IOException {
        // 24 bytes per entry: x, context and count at 8 bytes each, as write emits them.
        super(theSstDirectory, theIndexNativeAddress, 24, theTxn, theNativeDatabase, theSstChunkSize);
    }

    @Override
    protected String prefix() {
        return "u_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getUnaryIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(UnaryCount theValue) {
        // The write order x, context, count defines each entry's layout in the buffer.
        putLong(theValue.getX());
        putLong(theValue.getContext());
        putLong(theValue.getCount());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer, long theSstFileWriterHandle, long theTxId, int theCount) {
        // There are no flags and no exception wrapping; mIndexNativeAddress is inherited from the
        // base class.
        theMemoryBuffer.flushUnary(theSstFileWriterHandle, theTxId, theCount, mIndexNativeAddress);
    }

    private native long getUnaryIndexCfHandler(long theNativeIndexAddress);
}
