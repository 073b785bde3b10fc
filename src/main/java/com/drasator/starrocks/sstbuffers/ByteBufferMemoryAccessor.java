/*
 * Adapts a ByteBuffer to ByteAccessor with absolute get and put, leaving the buffer's position and
 * limit untouched.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.memory.accessor.ByteAccessor;

import java.nio.ByteBuffer;

/**
 * Reads and writes the bytes of a buffer at absolute offsets; the buffer's position does not move.
 */
public final class ByteBufferMemoryAccessor implements ByteAccessor<ByteBuffer> {

    public static final ByteBufferMemoryAccessor INSTANCE = new ByteBufferMemoryAccessor();

    private ByteBufferMemoryAccessor() {
    }

    @Override
    public byte getByte(final ByteBuffer theResource, final long theOffset) {
        // The long offset is narrowed to int because ByteBuffer indexes by int; an offset outside
        // the limit throws IndexOutOfBoundsException.
        return theResource.get((int) theOffset);
    }

    @Override
    public void putByte(final ByteBuffer theResource, final long theOffset, final byte theValue) {
        theResource.put((int) theOffset, theValue);
    }
}
