/*
 * Presents a chain of fixed-size memory blocks as one seekable stream with a single cursor,
 * mPosition. Every read and write turns the cursor into a block and an offset through block and
 * offset. A value that fits in one block uses that block's own typed access. Any other value goes
 * through the eight-byte scratch buffer and the copyOut or copyIn loops, which cross block edges.
 * Every call moves the cursor past the bytes it touched, so a run of writes lays values end to
 * end. The cursor and the scratch buffer are shared by all calls, so calls on one instance must
 * not overlap.
 */
package com.selrobex.memory.structure.impl.aggregator.accessor;

import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Charsets;

/**
 * Reads and writes the blocks of the chain the supplier gives (looked up on every access, so the
 * chain may change) as one byte range. Position p is byte p & mask of block p >> shift. Values that
 * straddle two blocks are split and joined in the system byte order.
 */
public final class MemoryBlockChainByteReaderWriterImpl extends AbstractByteReader implements MemoryBlockChainByteReaderWriter {

    private final Supplier<MemoryBlockChain> mMemoryBlockChainSupplier;
    private final int mBlockSize;
    private final int mBlockSizeMask;
    private final int mBlockSizeBitPosition;
    /**
     * Scratch space for values split across two blocks and for shorts and chars; eight bytes holds
     * the largest value, a long.
     */
    private final byte[] mBuffer = new byte[Long.BYTES];
    /**
     * Absolute byte position in the chain; only read clamps it against length().
     */
    private long mPosition;

    public MemoryBlockChainByteReaderWriterImpl(Supplier<MemoryBlockChain> theMemoryBlockChainSupplier, MemoryContext theMemoryContext) {
        mMemoryBlockChainSupplier = theMemoryBlockChainSupplier;
        // The block size, mask and shift are copied once from the context, so every block of the
        // chain is taken to have this one size.
        mBlockSize = theMemoryContext.getBlockSize();
        mBlockSizeMask = theMemoryContext.getBlockSizeMask();
        mBlockSizeBitPosition = theMemoryContext.getBlockSizeBitPosition();
    }

    private MemoryBlock block(long thePosition) {
        return mMemoryBlockChainSupplier.get().get(Utilities.getIndex(thePosition, mBlockSizeBitPosition));
    }

    private int offset(long thePosition) {
        return Utilities.getOffset(thePosition, mBlockSizeMask);
    }

    /**
     * Copies theLength bytes at the position into the array and moves the position past them.
     */
    private void copyOut(byte[] theData, int theOffset, int theLength) {
        // Each pass copies up to the end of the current block: with 4096-byte blocks, position
        // 4090 and length 10, it copies 6 bytes from block 0, then 4 bytes from offset 0 of block
        // 1. A zero length copies nothing and leaves the position as it is.
        int aCopied = 0;
        while (aCopied < theLength) {
            final int aOffset = offset(mPosition);
            final int aCount = Math.min(theLength - aCopied, mBlockSize - aOffset);
            block(mPosition).copyToByteArray(aOffset, theData, theOffset + aCopied, aCount);
            aCopied += aCount;
            mPosition += aCount;
        }
    }

    /**
     * Mirror of copyOut that writes into the blocks, splitting at block edges in the same way.
     */
    private void copyIn(byte[] theData, int theOffset, int theLength) {
        int aCopied = 0;
        while (aCopied < theLength) {
            final int aOffset = offset(mPosition);
            final int aCount = Math.min(theLength - aCopied, mBlockSize - aOffset);
            block(mPosition).copyFromByteArray(theData, theOffset + aCopied, aOffset, aCount);
            aCopied += aCount;
            mPosition += aCount;
        }
    }

    /**
     * True when theBytes starting at the position stay in one block: with 4096-byte blocks an
     * eight-byte value fits at offset 4088 (4096 <= 4096) but not at offset 4092 (4100 > 4096).
     */
    private boolean fits(int theBytes) {
        return offset(mPosition) + theBytes <= mBlockSize;
    }

    @Override
    public long getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(long thePosition) {
        mPosition = thePosition;
    }

    /**
     * @return the bytes of the chain's blocks
     */
    @Override
    public long length() {
        // Chain size times block size, so three blocks of 4096 bytes give 12288.
        return Utilities.multiplyIntPowerOfTwoAsLong(mMemoryBlockChainSupplier.get().size(), mBlockSizeBitPosition);
    }

    @Override
    public boolean isOverflowed() {
        return false;
    }

    @Override
    public byte readByte() {
        final byte aValue = block(mPosition).getByte(offset(mPosition));
        mPosition++;
        return aValue;
    }

    @Override
    public int read(byte[] theData, int theOffset, int theLength) {
        // Clamps the count to the bytes left before length(), and to zero past it: length 8192,
        // position 8000 and a request of 500 copy 192 bytes. At or past the end it returns 0.
        final int aCount = (int) Math.max(Math.min(theLength, length() - mPosition), 0);
        copyOut(theData, theOffset, aCount);
        return aCount;
    }

    @Override
    public long readLong() {
        // The whole-block case uses the block's own long read. Otherwise the eight bytes are
        // gathered from both blocks into mBuffer, and copyOut has already moved the position past
        // them.
        if (fits(Long.BYTES)) {
            final long aValue = block(mPosition).getLong(offset(mPosition));
            mPosition += Long.BYTES;
            return aValue;
        }
        copyOut(mBuffer, 0, Long.BYTES);
        return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public int readInt() {
        if (fits(Integer.BYTES)) {
            final int aValue = block(mPosition).getInt(offset(mPosition));
            mPosition += Integer.BYTES;
            return aValue;
        }
        copyOut(mBuffer, 0, Integer.BYTES);
        return ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public short readShort() {
        // Always goes through mBuffer, even when both bytes lie in one block.
        copyOut(mBuffer, 0, Short.BYTES);
        return ByteOrderUtil.readShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public void write(byte[] theData) {
        copyIn(theData, 0, theData.length);
    }

    @Override
    public void write(byte[] theData, int theOffset, int theLength) {
        copyIn(theData, theOffset, theLength);
    }

    @Override
    public void writeByte(byte theValue) {
        block(mPosition).putByte(offset(mPosition), theValue);
        mPosition++;
    }

    @Override
    public void writeLong(long theValue) {
        // Same split as readLong: a direct put inside one block, or else an encode into mBuffer in
        // the system byte order and a copyIn that spreads the bytes over two blocks.
        if (fits(Long.BYTES)) {
            block(mPosition).putLong(offset(mPosition), theValue);
            mPosition += Long.BYTES;
        } else {
            ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            copyIn(mBuffer, 0, Long.BYTES);
        }
    }

    @Override
    public void writeInt(int theValue) {
        if (fits(Integer.BYTES)) {
            block(mPosition).putInt(offset(mPosition), theValue);
            mPosition += Integer.BYTES;
        } else {
            ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            copyIn(mBuffer, 0, Integer.BYTES);
        }
    }

    @Override
    public void writeShort(short theValue) {
        ByteOrderUtil.writeShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        copyIn(mBuffer, 0, Short.BYTES);
    }

    @Override
    public void writeChar(char theValue) {
        // A char is two bytes and is written like a short, through mBuffer.
        ByteOrderUtil.writeChar(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        copyIn(mBuffer, 0, Character.BYTES);
    }

    @Override
    public void writeVInt(int theValue) {
        // Written as a fixed four-byte int, the same bytes writeInt gives.
        writeInt(theValue);
    }

    @Override
    public void writeVLong(long theValue) {
        // Written as a fixed eight-byte long, the same bytes writeLong gives.
        writeLong(theValue);
    }

    @Override
    public void writeFloat(float theValue) {
        // The raw bits keep NaN payloads unchanged.
        writeInt(Float.floatToRawIntBits(theValue));
    }

    @Override
    public void writeDouble(double theValue) {
        writeLong(Double.doubleToRawLongBits(theValue));
    }

    @Override
    public void writeString(String theValue) {
        // The layout is a four-byte length, then the UTF-8 bytes: "héllo" encodes to 6 bytes, so
        // 10 bytes are written in all.
        final byte[] aBytes = theValue.getBytes(Charsets.UTF_8);
        writeInt(aBytes.length);
        write(aBytes);
    }

    @Override
    public void writeBuffer(long[] theData, int theOffset, int theLength) {
        // theOffset and theLength count bytes. The longs from index theOffset >> 3 up to
        // (theOffset + theLength) >> 3, exclusive, are written, so offset 8 and length 16 write
        // theData[1] and theData[2].
        for (int i = theOffset >> 3; i < (theOffset + theLength) >> 3; i++) {
            writeLong(theData[i]);
        }
    }
}
