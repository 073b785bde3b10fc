/*
 * Adapts a ByteBuffer to ByteAccessor as a stream: each byte is written to or read from the
 * current position.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.memory.accessor.ByteAccessor;

import java.nio.ByteBuffer;

/**
 * Reads and writes the bytes of a buffer at its position, which moves past each byte; the offsets
 * given are ignored, so multi-byte values are streamed in the order they are produced.
 */
public final class StreamingByteBufferMemoryAccessor implements ByteAccessor<ByteBuffer> {

    public static final StreamingByteBufferMemoryAccessor INSTANCE = new StreamingByteBufferMemoryAccessor();

    private StreamingByteBufferMemoryAccessor() {
    }

    @Override
    public byte getByte(final ByteBuffer theResource, final long theOffset) {
        // Ignores theOffset and advances the position by one; at the limit it throws
        // BufferUnderflowException.
        return theResource.get();
    }

    @Override
    public void putByte(final ByteBuffer theResource, final long theOffset, final byte theValue) {
        // Throws BufferOverflowException once the position reaches the limit.
        theResource.put(theValue);
    }
}
