package com.selrobex.memory.accessor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Byte-wise access to a resource of type R (an array, a memory accessor, a reader), addressed by
 * byte offset. The multi-byte helpers of ByteOrderUtil are written on top of it.
 *
 * @param <R> the resource type
 */
public interface ByteAccessor<R> {

    ByteAccessor<byte[]> BYTE_ARRAY_BYTE_ACCESSOR = ByteArrayAccessor.INSTANCE;

    /**
     * Addresses are absolute addresses of the memory accessor.
     */
    ByteAccessor<MemoryAccessor> MEMORY_ACCESSOR_BYTE_ACCESSOR = new ByteAccessor<MemoryAccessor>() {
        @Override
        public byte getByte(MemoryAccessor theResource, long theOffset) {
            return theResource.getByte(theOffset);
        }

        @Override
        public void putByte(MemoryAccessor theResource, long theOffset, byte theValue) {
            theResource.putByte(theOffset, theValue);
        }
    };

    /**
     * Reads a reader at an absolute position; the reader's position is moved to that byte.
     */
    ByteAccessor<ByteReader> BYTE_READER_BYTE_ACCESSOR = new ByteAccessor<ByteReader>() {
        @Override
        public byte getByte(ByteReader theResource, long theOffset) {
            try {
                theResource.setPosition(theOffset);
                return theResource.readByte();
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }

        @Override
        public void putByte(ByteReader theResource, long theOffset, byte theValue) {
            throw new UnsupportedOperationException();
        }
    };

    byte getByte(R theResource, long theOffset);

    void putByte(R theResource, long theOffset, byte theValue);
}
