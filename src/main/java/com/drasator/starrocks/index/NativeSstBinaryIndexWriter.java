/*
 * Stores BinaryCount entries through the shared SST writer base. Each value is written as four
 * longs. A filled memory buffer is flushed by the native binary routine against this index's
 * native address.
 */
package com.drasator.starrocks.index;

import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryCount;

import java.io.IOException;

public class NativeSstBinaryIndexWriter extends BaseSstIndexWriter<BinaryCount> {
    /**
     * Entries are 4 longs (x, y, context, count) = 32 bytes
     */
    public NativeSstBinaryIndexWriter(String theSstDirectory, long theIndexNativeAddress,
                                      Txn theTxn,
                                      NativeDatabase theNativeDatabase,
                                      long theSstChunkSize) throws IOException {
        // 32 must equal the bytes that write emits: 4 longs of 8 bytes each.
        super(theSstDirectory, theIndexNativeAddress, 32, theTxn, theNativeDatabase, theSstChunkSize);
    }

    @Override
    protected String prefix() {
        return "b_";
    }

    @Override
    protected long getCfHandler(long theNativeIndexAddress) {
        return getBinaryIndexCfHandler(theNativeIndexAddress);
    }

    @Override
    protected void write(BinaryCount theValue) {
        // The field order x, y, context, count fixes the layout of each 32-byte entry in the
        // buffer.
        putLong(theValue.getX());
        putLong(theValue.getY());
        putLong(theValue.getContext());
        putLong(theValue.getCount());
    }

    @Override
    protected void flushBuffer(SSTMemoryBuffer theMemoryBuffer,long theSstFileWriterHandle, long theTxId, int theCount) {
        try {
            theMemoryBuffer.flushBinary(theSstFileWriterHandle, theTxId, theCount, mIndexNativeAddress);
        } catch (Throwable e) {
            // Any Throwable from the native flush, checked ones included, goes through
            // Utilities.rethrow and its result is thrown, so this override needs no throws clause.
            throw Utilities.rethrow(e);
        }
    }

    private native long getBinaryIndexCfHandler(long theNativeIndexAddress);
}
