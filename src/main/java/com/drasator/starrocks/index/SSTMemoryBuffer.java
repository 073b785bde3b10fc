/*
 * Fixed-size buffer of longs, filled with putLong and handed to native code by one of four flush
 * methods, each given an SST writer handle, a transaction id, an entry count and an index handle.
 * create picks the Unsafe-backed implementation when Unsafe is available and the direct one
 * otherwise.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.unsafe.UnsafeUtil;

public interface SSTMemoryBuffer extends Disposable {
    static SSTMemoryBuffer create(int theBufferSize) {
        return UnsafeUtil.UNSAFE_AVAILABLE ? new UnsafeSSTMemoryBuffer(theBufferSize) : new DirectSSTMemoryBuffer(theBufferSize);
    }

    void flushUnary(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress);

    void flushTernary(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress, final boolean isTransactional, final boolean isDelete);

    void flushContext(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress);

    void flushBinary(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress);

    void putLong(final long theLongValue);

    /**
     * Lets one buffer be refilled after a flush.
     */
    void reset();

    int available();
}
