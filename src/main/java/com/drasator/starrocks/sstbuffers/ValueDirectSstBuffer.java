/*
 * Packs records into the direct buffer. Each write adds an 8-byte key, a 4-byte length and the
 * value bytes, and increases mCount. flush() hands the buffer and the count to the native
 * bulkLoad.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.memory.accessor.impl.ByteOrderUtil;

import java.nio.ByteBuffer;

public class ValueDirectSstBuffer extends BaseDirectSstBuffer implements ValueSstBuffer {

    public ValueDirectSstBuffer(final int theBufferCapacity, final long theSstFileWriterHandle) {
        super(theBufferCapacity, theSstFileWriterHandle);
    }

    @Override
    public void write(final long theKey, final byte[] theValue, final int theLength) {
        final ByteBuffer bb = mByteBuffer;

        ByteOrderUtil.writeLong(StreamingByteBufferMemoryAccessor.INSTANCE, bb, 0L, theKey, true);

        ByteOrderUtil.writeInt(StreamingByteBufferMemoryAccessor.INSTANCE, bb, 0L, theLength,
                ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);

        // Copies only the first theLength bytes of theValue; ByteBuffer.put throws
        // BufferOverflowException if the buffer lacks room.
        bb.put(theValue, 0, theLength);
        ++mCount;
    }

    @Override
    protected native void bulkLoad(final long theSstFileWriterHandle, final ByteBuffer theByteBuffer, final int theCount);
}
