/*
 * Backs a block with one native allocation of HEADER_SIZE plus blockSize bytes, header first.
 * Every data accessor shifts its offset past the header through a(), while the nested NativeRegion
 * exposes the first HEADER_SIZE bytes at their own offsets 0 to 39. All reads, writes and copies
 * go through the shared native SystemMemoryAccessor, and no offset is bounds-checked here. dispose
 * frees the allocation once and zeroes the stored address.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * A memory block in native memory: one native region holds the header (first HEADER_SIZE bytes)
 * and then the data. The region is freed by dispose.
 */
final class NativeMemoryBlock extends BaseMemoryBlock {

    /**
     * Shared by all blocks and by NativeRegion; every call to it passes an absolute native
     * address.
     */
    private static final SystemMemoryAccessor MEMORY = SystemMemoryAccessor.NATIVE_MEMORY;

    /**
     * Base of the whole allocation, header included. It is not final because dispose sets it to 0.
     */
    private long mAddress;
    /**
     * Created with the same base, so header offset 0 is the allocation's first byte.
     */
    private final NativeRegion mHeader;

    NativeMemoryBlock(int theBlockSize) {
        super(theBlockSize);
        // Allocates header and data in one call; for a 32768-byte block that is 32808 bytes.
        mAddress = MEMORY.allocate(MemoryBlock.computeTotalBlockSize(theBlockSize));
        mHeader = new NativeRegion(mAddress);
        // Only the header is zeroed; the data bytes keep whatever the allocation left there.
        MEMORY.setMemory(mAddress, HEADER_SIZE, (byte) 0);
    }

    /**
     * Turns a data offset into an absolute address: with base B, offset 100 maps to B + 40 + 100.
     * Nothing limits the offset to the block size.
     */
    private long a(long theAddress) {
        return mAddress + HEADER_SIZE + theAddress;
    }

    @Override
    public MemoryAccessor getHeader() {
        return mHeader;
    }

    @Override
    public void copyFromReader(ByteReader theReader, int theOffset, int theLength) {
        try {
            // A single read may deliver fewer bytes than asked, so the loop asks again for the
            // rest. For 100 bytes, a reader that gives 60 and then 40 ends after two calls with
            // aRead = 100.
            int aRead = 0;
            while (aRead < theLength) {
                final int aCount = theReader.readNative(a(theOffset + aRead), theLength - aRead);
                // A zero or negative count means no more data will come; without this check the
                // loop would never end.
                if (aCount <= 0) {
                    throw new IOException("Unexpected end of data");
                }
                aRead += aCount;
            }
        } catch (IOException theE) {
            // Lets the method keep a signature without IOException.
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void copyFromMemoryBlock(MemoryBlock theSource, int theSrcOffset, int theDstOffset, int theLength) {
        // Between two native blocks both addresses are known, so one native copy moves the bytes
        // directly, with the source offset shifted by the source's own a().
        if (theSource instanceof NativeMemoryBlock) {
            MEMORY.copyMemory(((NativeMemoryBlock) theSource).a(theSrcOffset), a(theDstOffset), theLength);
        } else {
            // Any other block type is asked to write into this block's absolute data address, so
            // the copy needs no knowledge of how the source stores its bytes.
            theSource.copyToNativeMemory(theSrcOffset, a(theDstOffset), theLength);
        }
    }

    @Override
    public boolean getBoolean(long theAddress) {
        // Each scalar read and write below passes its offset through a(), so data offset 0 is the
        // first byte after the header.
        return MEMORY.getBoolean(a(theAddress));
    }

    @Override
    public void putBoolean(long theAddress, boolean theValue) {
        MEMORY.putBoolean(a(theAddress), theValue);
    }

    @Override
    public byte getByte(long theAddress) {
        return MEMORY.getByte(a(theAddress));
    }

    @Override
    public void putByte(long theAddress, byte theValue) {
        MEMORY.putByte(a(theAddress), theValue);
    }

    @Override
    public char getChar(long theAddress) {
        return MEMORY.getChar(a(theAddress));
    }

    @Override
    public void putChar(long theAddress, char theValue) {
        MEMORY.putChar(a(theAddress), theValue);
    }

    @Override
    public short getShort(long theAddress) {
        return MEMORY.getShort(a(theAddress));
    }

    @Override
    public void putShort(long theAddress, short theValue) {
        MEMORY.putShort(a(theAddress), theValue);
    }

    @Override
    public int getInt(long theAddress) {
        return MEMORY.getInt(a(theAddress));
    }

    @Override
    public void putInt(long theAddress, int theValue) {
        MEMORY.putInt(a(theAddress), theValue);
    }

    @Override
    public float getFloat(long theAddress) {
        return MEMORY.getFloat(a(theAddress));
    }

    @Override
    public void putFloat(long theAddress, float theValue) {
        MEMORY.putFloat(a(theAddress), theValue);
    }

    @Override
    public long getLong(long theAddress) {
        return MEMORY.getLong(a(theAddress));
    }

    @Override
    public void putLong(long theAddress, long theValue) {
        MEMORY.putLong(a(theAddress), theValue);
    }

    @Override
    public double getDouble(long theAddress) {
        return MEMORY.getDouble(a(theAddress));
    }

    @Override
    public void putDouble(long theAddress, double theValue) {
        MEMORY.putDouble(a(theAddress), theValue);
    }

    @Override
    public void copyMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        // Both offsets are data offsets of this block, so the copy stays inside its data area as
        // long as they and the length fit.
        MEMORY.copyMemory(a(theSrcAddress), a(theDstAddress), theLengthBytes);
    }

    @Override
    public void copyFromByteArray(byte[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength) {
        MEMORY.copyFromByteArray(theSourceArray, theSrcOffset, a(theDstAddress), theLength);
    }

    @Override
    public void copyFromLongArray(long[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength) {
        MEMORY.copyFromLongArray(theSourceArray, theSrcOffset, a(theDstAddress), theLength);
    }

    @Override
    public void copyToByteArray(long theSrcAddress, byte[] theDstArray, int theDstOffset, int theLength) {
        MEMORY.copyToByteArray(a(theSrcAddress), theDstArray, theDstOffset, theLength);
    }

    @Override
    public void copyToLongArray(long[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        // Takes the destination array first, unlike the byte-array variants; only the source
        // offset is shifted.
        MEMORY.copyToLongArray(theDstArray, a(theSrcAddress), theDstOffset, theLength);
    }

    @Override
    public void copyToCharArray(char[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
        MEMORY.copyToCharArray(theDstArray, a(theSrcAddress), theDstOffset, theLength);
    }

    @Override
    public void copyToNativeMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        // The destination is an absolute native address and is passed as given; only the source
        // offset is shifted. This is the call that a native block's copyFromMemoryBlock makes on a
        // non-native source.
        MEMORY.copyMemory(a(theSrcAddress), theDstAddress, theLengthBytes);
    }

    @Override
    public void setMemory(long theAddress, long theLengthBytes, byte theValue) {
        // Fills from a data offset; the pool clears the header through getHeader instead.
        MEMORY.setMemory(a(theAddress), theLengthBytes, theValue);
    }

    @Override
    public void dispose() {
        // Zeroing the address after freeing makes a second dispose do nothing, instead of freeing
        // the same memory twice.
        if (mAddress != 0) {
            MEMORY.free(mAddress);
            mAddress = 0;
        }
    }

    /**
     * The header: native memory at a fixed base address.
     */
    private static final class NativeRegion implements MemoryAccessor {
        /**
         * The allocation's start. Header offsets are added to it without the HEADER_SIZE shift, so
         * they run from 0 to 39.
         */
        private final long mBase;

        NativeRegion(long theBase) {
            mBase = theBase;
        }

        @Override
        public boolean getBoolean(long theAddress) {
            return MEMORY.getBoolean(mBase + theAddress);
        }

        @Override
        public void putBoolean(long theAddress, boolean theValue) {
            MEMORY.putBoolean(mBase + theAddress, theValue);
        }

        @Override
        public byte getByte(long theAddress) {
            return MEMORY.getByte(mBase + theAddress);
        }

        @Override
        public void putByte(long theAddress, byte theValue) {
            MEMORY.putByte(mBase + theAddress, theValue);
        }

        @Override
        public char getChar(long theAddress) {
            return MEMORY.getChar(mBase + theAddress);
        }

        @Override
        public void putChar(long theAddress, char theValue) {
            MEMORY.putChar(mBase + theAddress, theValue);
        }

        @Override
        public short getShort(long theAddress) {
            return MEMORY.getShort(mBase + theAddress);
        }

        @Override
        public void putShort(long theAddress, short theValue) {
            MEMORY.putShort(mBase + theAddress, theValue);
        }

        @Override
        public int getInt(long theAddress) {
            return MEMORY.getInt(mBase + theAddress);
        }

        @Override
        public void putInt(long theAddress, int theValue) {
            MEMORY.putInt(mBase + theAddress, theValue);
        }

        @Override
        public float getFloat(long theAddress) {
            return MEMORY.getFloat(mBase + theAddress);
        }

        @Override
        public void putFloat(long theAddress, float theValue) {
            MEMORY.putFloat(mBase + theAddress, theValue);
        }

        @Override
        public long getLong(long theAddress) {
            return MEMORY.getLong(mBase + theAddress);
        }

        @Override
        public void putLong(long theAddress, long theValue) {
            MEMORY.putLong(mBase + theAddress, theValue);
        }

        @Override
        public double getDouble(long theAddress) {
            return MEMORY.getDouble(mBase + theAddress);
        }

        @Override
        public void putDouble(long theAddress, double theValue) {
            MEMORY.putDouble(mBase + theAddress, theValue);
        }

        @Override
        public void copyMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
            // Both offsets are header offsets, measured from the same base.
            MEMORY.copyMemory(mBase + theSrcAddress, mBase + theDstAddress, theLengthBytes);
        }

        @Override
        public void copyFromByteArray(byte[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength) {
            MEMORY.copyFromByteArray(theSourceArray, theSrcOffset, mBase + theDstAddress, theLength);
        }

        @Override
        public void copyFromLongArray(long[] theSourceArray, int theSrcOffset, long theDstAddress, int theLength) {
            MEMORY.copyFromLongArray(theSourceArray, theSrcOffset, mBase + theDstAddress, theLength);
        }

        @Override
        public void copyToByteArray(long theSrcAddress, byte[] theDstArray, int theDstOffset, int theLength) {
            MEMORY.copyToByteArray(mBase + theSrcAddress, theDstArray, theDstOffset, theLength);
        }

        @Override
        public void copyToLongArray(long[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
            MEMORY.copyToLongArray(theDstArray, mBase + theSrcAddress, theDstOffset, theLength);
        }

        @Override
        public void copyToCharArray(char[] theDstArray, long theSrcAddress, long theDstOffset, long theLength) {
            MEMORY.copyToCharArray(theDstArray, mBase + theSrcAddress, theDstOffset, theLength);
        }

        @Override
        public void copyToNativeMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
            // As in the block, the destination is absolute and only the source offset is shifted.
            MEMORY.copyMemory(mBase + theSrcAddress, theDstAddress, theLengthBytes);
        }

        @Override
        public void setMemory(long theAddress, long theLengthBytes, byte theValue) {
            MEMORY.setMemory(mBase + theAddress, theLengthBytes, theValue);
        }

        /**
         * Does nothing, so disposing the header accessor leaves the block's memory allocated.
         */
        @Override
        public void dispose() {
            // the region belongs to the block
        }
    }
}
