/*
 * Implements a growable byte tape over a chain of fixed-size memory blocks. Appends go to a cursor
 * made of the chain's current block index and an offset inside that block, and a block is obtained
 * from the chain whenever the cursor has none. A primitive value that does not fit in the rest of
 * a block is encoded into a shared scratch buffer in the configured byte order and split across
 * two blocks; the matching read and in-place write methods reassemble or patch it the same way.
 * Absolute addresses are split into block index and offset with a mask and a shift from the
 * chain's context, and getPosition turns the cursor back into such an address. Both appendBytes
 * methods write an eight-byte length prefix before the payload.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.DataAreaAccessor;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Charsets;

public final class MemoryBlocksDataArea extends BaseBlockArea implements DataAreaAccessor {

    /**
     * Block geometry is copied from the chain factory's context. The mask wraps offsets and the
     * bit position turns an address into a block index: e.g. with 4096-byte blocks, mask 4095 and
     * bit position 12, address 10000 is block 2, offset 1808.
     */
    private final int mBlockSize;
    private final int        mBlockSizeMask;
    /**
     * Byte order used when a value is encoded or decoded through mBuffer. Split writes and split
     * reads both use this flag, so the two halves of a value come back in the order they were
     * written.
     */
    private final boolean    mUseBigEndian;
    private final int        mBlockSizeBitPosition;
    /**
     * Eight bytes of scratch space, enough for the widest primitive, shared by every split read
     * and write. Calls on one instance must therefore not overlap.
     */
    private final byte[] mBuffer = new byte[Long.BYTES];

    /**
     * Optional callback, null when the short constructor is used; it is notified when the chain
     * holds its first block.
     */
    private final BlockListener mListener;


    /**
     * Reads the geometry and byte order once from the factory's context, after the superclass has
     * received the same factory.
     */
    public MemoryBlocksDataArea(MemoryBlockChainFactory theMemoryBlockChainFactory, BlockListener theListener) {
        super(theMemoryBlockChainFactory);
        MemoryContext ctx = theMemoryBlockChainFactory.context();
        mBlockSize = ctx.getBlockSize();
        mUseBigEndian = ctx.isUseBigEndian();
        mBlockSizeMask = ctx.getBlockSizeMask();
        mBlockSizeBitPosition = ctx.getBlockSizeBitPosition();
        mListener = theListener;
    }

    /**
     * Builds an area with no listener, so acquireNextBlockForWrite skips the first-block
     * notification.
     */
    public MemoryBlocksDataArea(MemoryBlockChainFactory theMemoryBlockChainFactory) {
        this(theMemoryBlockChainFactory, null);
    }

    /**
     * Rewinds the reader, writes its length as an eight-byte prefix, then copies the content block
     * by block from the cursor. A zero-length reader leaves only the prefix and does not update
     * the in-use block count.
     */
    @Override
    public void appendBytes(ByteReader theReader) throws IOException {
        theReader.setPosition(0);
        long aRemaining = theReader.length();
        appendLong(aRemaining);
        if (aRemaining <= 0) {
            return;
        }

        // Read after the prefix has been appended, so the payload starts right behind it even when
        // the prefix crossed a block boundary.
        int aDstOffset = mMemoryBlockChain.currentBlockOffset();
        MemoryBlock aMemoryBlock;

        while (aRemaining > 0) {
            aMemoryBlock = mMemoryBlockChain.current();
            // There is no block at the current index, so one is obtained; if the chain cannot
            // supply it, OutOfMemoryException ends the copy part-way.
            if (aMemoryBlock == null) {
                aMemoryBlock = acquireNextBlockForWrite();
            }
            // Copies at most what is left in this block. E.g. with 4096-byte blocks, offset 4000
            // and 200 bytes left, 96 bytes go here and the remaining 104 go at the start of the
            // next block.
            final int aBytesToCopy = (int) Math.min(aRemaining, blockSize() - aDstOffset);
            aMemoryBlock.copyFromReader(theReader, aDstOffset, aBytesToCopy);
            aDstOffset += aBytesToCopy;
            aRemaining -= aBytesToCopy;
            // The offset can reach at most the block size, never exceed it, so masking resets it
            // to zero as the index moves on.
            if (aDstOffset >= blockSize()) {
                aDstOffset = Utilities.maskIntPowerOfTwoAsInt(aDstOffset, blockSizeMask());
                mMemoryBlockChain.incrementCurrentBlockIndex();
            }
        }
        // The cursor offset is stored only once, after the loop; the index was already advanced
        // inside it.
        mMemoryBlockChain.setCurrentBlockOffset(aDstOffset);
        // Marks the blocks up to the cursor's index as in use.
        refreshActualBlocks(mMemoryBlockChain);
    }

    /**
     * Writes a placeholder length, lets the writer serialise the object through this area's own
     * write methods, then patches the placeholder with the byte count. E.g. starting at position
     * 100, a writer that emits 20 bytes leaves the position at 128, so the length is 128 - 100 - 8
     * = 20.
     */
    @Override
    public <T> void appendBytes(T theObject, ObjectWriterFactory<T> theFactory) throws IOException {
        final long aPosition = getPosition();
        appendLong(0);

        ObjectWriter<T> aObjectWriter = theFactory.writer(this);
        aObjectWriter.write(theObject);

        final long elemLength = getPosition() - aPosition - Long.BYTES;
        // Patches through the address form of writeLong, which handles a prefix split across two
        // blocks and leaves the cursor where the writer left it.
        writeLong(aPosition, elemLength);
        refreshActualBlocks(mMemoryBlockChain);
    }

    /**
     * Appends one byte at the cursor, obtaining a new block when there is no current block or no
     * room left in it.
     */
    @Override
    public void appendByte(final byte theValue) {
        final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
        MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
        if (aMemoryBlock == null) {
            // With no current block, the byte goes in at the stored offset of the newly obtained
            // block.
            acquireNextBlockForWrite().putByte(aDstOffset, theValue);
            setAcquiredBlockOffset(1);
            return;
        }

        final int availableForBlock = blockSize() - aDstOffset;
        if (availableForBlock > 0) {
            aMemoryBlock.putByte(aDstOffset, theValue);
            stepToNextOffset(mMemoryBlockChain, 1);
        } else {
            // No room at all: the byte starts the next block at offset 0, and the masked update
            // then gives the offset just past it, e.g. (4096 + 1) & 4095 = 1.
            acquireNextBlockForWrite().putByte(0, theValue);
            setAcquiredBlockOffset(1);
        }
    }

    /**
     * Splits the address into offset (low bits) and block index (high bits) and reads from that
     * block. Nothing is checked against the cursor, so unwritten bytes can be read.
     */
    @Override
    public byte readByte(final long theLocalMemoryAddress) {
        int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theLocalMemoryAddress, blockSizeMask());
        int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theLocalMemoryAddress, blockSizeBitPosition());
        return readByte(aSrcBlockIndex, aSrcBlockOffset);
    }

    /**
     * Reads straight from the indexed block. No block is obtained here, so the index must name a
     * block the chain already holds.
     */
    @Override
    public byte readByte(final int theBlockIndex, final int theBlockOffset) {
        MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);
        return aMemoryBlock.getByte(theBlockOffset);
    }

    /**
     * Appends eight bytes at the cursor. When fewer remain in the block, the value is encoded into
     * mBuffer and split: at offset 4093 of a 4096-byte block, bytes 0 to 2 fill 4093 to 4095,
     * bytes 3 to 7 land at 0 to 4 of the next block, and the offset becomes (4093 + 8) & 4095 = 5.
     */
    @Override
    public void appendLong(final long theValue) {
        final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
        MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
        if (aMemoryBlock == null) {
            acquireNextBlockForWrite().putLong(aDstOffset, theValue);
            setAcquiredBlockOffset(Long.BYTES);
            return;
        }

        final int availableForBlock = blockSize() - aDstOffset;
        if(availableForBlock >= Long.BYTES) {
            aMemoryBlock.putLong(aDstOffset, theValue);
            // Moves the cursor past the value, switching to the next index when the value ends
            // exactly on the block boundary.
            stepToNextOffset(mMemoryBlockChain, Long.BYTES);
        }
        else {
            // Encoded in the configured byte order so the halves match what readLong reassembles.
            ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
            aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, availableForBlock);
            acquireNextBlockForWrite().copyFromByteArray(mBuffer, availableForBlock, 0, Long.BYTES - availableForBlock);
            setAcquiredBlockOffset(Long.BYTES);
        }
    }

    /**
     * Same scheme as appendLong for a two-byte char; a split happens only when one byte is left in
     * the block.
     */
    @Override
    public final void appendChar(final char theValue) {
        final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
        MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
        if (aMemoryBlock == null) {
            acquireNextBlockForWrite().putChar(aDstOffset, theValue);
            setAcquiredBlockOffset(Character.BYTES);
            return;
        }

        final int availableForBlock = blockSize() - aDstOffset;
        if(availableForBlock >= Character.BYTES) {
            aMemoryBlock.putChar(aDstOffset, theValue);
            stepToNextOffset(mMemoryBlockChain, Character.BYTES);
        }
        else {
            ByteOrderUtil.writeChar(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
            aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, availableForBlock);
            acquireNextBlockForWrite().copyFromByteArray(mBuffer, availableForBlock, 0, Character.BYTES - availableForBlock);
            setAcquiredBlockOffset(Character.BYTES);
        }
    }

    /**
     * Overwrites eight bytes at a given block and offset without moving the cursor or obtaining
     * blocks. When the value crosses the boundary, the second part goes to the start of the block
     * at index + 1, which must already be in the chain.
     */
    @Override
    public final void writeLong(final int theBlockIndex, final int theBlockOffset, final long theValue) {
        MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);
        final int availableForBlock = blockSize() - theBlockOffset;
        if (availableForBlock < Long.BYTES) {
            ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
            aMemoryBlock.copyFromByteArray(mBuffer, 0, theBlockOffset, availableForBlock);
            aMemoryBlock = mMemoryBlockChain.get(theBlockIndex + 1);
            aMemoryBlock.copyFromByteArray(mBuffer, availableForBlock, 0, Long.BYTES - availableForBlock);
        } else {
            aMemoryBlock.putLong(theBlockOffset, theValue);
        }
    }

    /**
     * Mirror of writeLong. A value crossing the boundary is gathered from both blocks into mBuffer
     * and decoded with the configured byte order; otherwise it is read directly from the block.
     */
    @Override
    public final long readLong(final int theBlockIndex, final int theBlockOffset) {
        MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);

        final int availableForBlock = blockSize() - theBlockOffset;
        if (availableForBlock < Long.BYTES) {
            aMemoryBlock.copyToByteArray(theBlockOffset, mBuffer, 0, availableForBlock);
            aMemoryBlock = mMemoryBlockChain.get(theBlockIndex + 1);
            aMemoryBlock.copyToByteArray(0, mBuffer, availableForBlock, Long.BYTES - availableForBlock);
            return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, mUseBigEndian);
        } else {
            return aMemoryBlock.getLong(theBlockOffset);
        }
    }

    /**
     * Address form: splits the address with the mask and shift, as readByte does, and delegates.
     */
    @Override
    public final long readLong(final long theAddress) {
        final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theAddress, blockSizeMask());
        final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theAddress, blockSizeBitPosition());
        return readLong(aSrcBlockIndex, aSrcBlockOffset);
    }

    @Override
    public final void writeLong(final long theAddress, final long theValue) {
        final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theAddress, blockSizeMask());
        final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theAddress, blockSizeBitPosition());
        writeLong(aSrcBlockIndex, aSrcBlockOffset, theValue);
    }

    /**
     * Four-byte counterpart of readLong; the split path runs when one to three bytes remain in the
     * block.
     */
    @Override
    public final int readInt(final int theBlockIndex, final int theBlockOffset) {
        MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);

        final int availableForBlock = blockSize() - theBlockOffset;
        if (availableForBlock < Integer.BYTES) {
            aMemoryBlock.copyToByteArray(theBlockOffset, mBuffer, 0, availableForBlock);
            aMemoryBlock = mMemoryBlockChain.get(theBlockIndex + 1);
            aMemoryBlock.copyToByteArray(0, mBuffer, availableForBlock, Integer.BYTES - availableForBlock);
            return ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, mUseBigEndian);
        } else {
            return aMemoryBlock.getInt(theBlockOffset);
        }
    }

    @Override
    public final int readInt(final long theAddress) {
        final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theAddress, blockSizeMask());
        final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theAddress, blockSizeBitPosition());
        return readInt(aSrcBlockIndex, aSrcBlockOffset);
    }

    @Override
    public final void writeInt(final long theAddress, final int theValue) {
        final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theAddress, blockSizeMask());
        final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theAddress, blockSizeBitPosition());
        writeInt(aSrcBlockIndex, aSrcBlockOffset, theValue);
    }

    /**
     * In-place four-byte write. Like writeLong, it puts the part that crosses the boundary in the
     * next block and leaves the cursor unchanged.
     */
    @Override
    public final void writeInt(final int theBlockIndex, final int theBlockOffset, final int theValue) {
        MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);

        final int availableForBlock = blockSize() - theBlockOffset;
        if (availableForBlock < Integer.BYTES) {
            ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
            aMemoryBlock.copyFromByteArray(mBuffer, 0, theBlockOffset, availableForBlock);
            aMemoryBlock = mMemoryBlockChain.get(theBlockIndex + 1);
            aMemoryBlock.copyFromByteArray(mBuffer, availableForBlock, 0, Integer.BYTES - availableForBlock);
        } else {
            aMemoryBlock.putInt(theBlockOffset, theValue);
        }
    }

    /**
     * Ignores the given chain; the area keeps working on the chain it inherited.
     */
    @Override
    public final void set(MemoryBlockChain theMemoryBlockChain) {
        //do nothing
    }

    @Override
    public final void writeByte(final long theAddress, final byte theValue) {
        final int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(theAddress, blockSizeMask());
        final int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(theAddress, blockSizeBitPosition());
        writeByte(aSrcBlockIndex, aSrcBlockOffset, theValue);
    }

    /**
     * A single byte never crosses a block, so no split path is needed. The cursor does not move.
     */
    @Override
    public final void writeByte(final int theBlockIndex, final int theBlockOffset, final byte theValue) {
        MemoryBlock aMemoryBlock = mMemoryBlockChain.get(theBlockIndex);
        aMemoryBlock.putByte(theBlockOffset, theValue);
    }

    //*************************************************************************
    //***************************HELPER******************************
    //*************************************************************************

    private void refreshActualBlocks(MemoryBlockChain theDataMemoryBlockChain) {
        // Only raises the in-use count, to one past the cursor's index. E.g. a cursor at index 3
        // with a count of 3 makes the count 4, while a larger count is left alone. Only the
        // appendBytes methods call it, so primitive appends and write do not update the count.
        if (theDataMemoryBlockChain.currentIndex() >= theDataMemoryBlockChain.getActualBlocksCount()) {
            theDataMemoryBlockChain.setActualBlocksCount(theDataMemoryBlockChain.currentIndex() + 1);
        }
    }

    /**
     * Asks the chain for its next block and returns the chain's current block afterwards. If the
     * chain cannot supply one, OutOfMemoryException is thrown before anything is written to a new
     * block.
     */
    protected MemoryBlock acquireNextBlockForWrite() {
        if (!mMemoryBlockChain.obtainNext()) {
            throw new OutOfMemoryException("Not enough memory");
        } else {
            // Fires only when the chain holds exactly one block after obtaining, that is for its
            // first block.
            if (mListener != null && mMemoryBlockChain.size() == 1) {
                mListener.call(mMemoryBlockChain.current());
            }
            return mMemoryBlockChain.current();
        }
    }

    /**
     * Adds the count to the stored offset and wraps it, without touching the index, which the
     * block acquisition or the copy loop has already moved. E.g. a long started at 4092 of a
     * 4096-byte block gives (4092 + 8) & 4095 = 4, the bytes that spilled into the new block.
     */
    private void setAcquiredBlockOffset(int theAcquiredBytesCount) {
        int aNextOffset = mMemoryBlockChain.currentBlockOffset() + theAcquiredBytesCount;
        mMemoryBlockChain.setCurrentBlockOffset(Utilities.maskIntPowerOfTwoAsInt(aNextOffset, blockSizeMask()));
    }

    /**
     * Called only after a value fitted, so the new offset is at most the block size. Reaching it
     * exactly, e.g. 4088 + 8 = 4096, moves to the next index with offset 0 without obtaining a
     * block; the next write obtains one when the chain returns none.
     */
    private void stepToNextOffset(MemoryBlockChain theMemoryBlockChain, final int theSizeInBytes) {
        int aNextOffset = theMemoryBlockChain.currentBlockOffset() + theSizeInBytes;
        if (aNextOffset >= blockSize()) {
            theMemoryBlockChain.incrementCurrentBlockIndex();
            aNextOffset = Utilities.maskIntPowerOfTwoAsInt(aNextOffset, blockSizeMask());
            theMemoryBlockChain.setCurrentBlockOffset(aNextOffset);
        } else {
            theMemoryBlockChain.setCurrentBlockOffset(aNextOffset);
        }
    }

    private int blockSizeMask() {
        return mBlockSizeMask;
    }

    private int blockSizeBitPosition() {
        return mBlockSizeBitPosition;
    }


    /**
     * The area grows only by appending, so length, overflow checks and repositioning are refused;
     * getPosition is the only position query.
     */
    @Override
    public final long length() throws IOException {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public final boolean isOverflowed() {
        throw new UnsupportedOperationException("unsupported");
    }

    /**
     * Combines the cursor's block index and offset using the same bit position the address methods
     * use, so the result can be passed back to them, as appendBytes does when it patches its
     * length prefix.
     */
    @Override
    public final long getPosition() throws IOException {
        return Utilities.calculateAddress(mMemoryBlockChain.currentIndex(), mMemoryBlockChain.currentBlockOffset(),
                                          mBlockSizeBitPosition);
    }

    @Override
    public void setPosition(long thePosition) throws IOException {
        throw new UnsupportedOperationException("unsupported");
    }

    @Override
    public final void write(final byte[] theData) throws IOException {
        write(theData, 0, theData.length);
    }

    /**
     * Same block-by-block copy as appendBytes with a reader, but without a length prefix and
     * without updating the in-use count. A non-positive length writes nothing.
     */
    @Override
    public final void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
        long aRemaining = theLength;
        if (aRemaining <= 0) {
            return;
        }

        int aSrcOffset = theOffset;
        int aDstOffset = mMemoryBlockChain.currentBlockOffset();
        MemoryBlock aMemoryBlock;

        while (aRemaining > 0) {
            aMemoryBlock = mMemoryBlockChain.current();
            if (aMemoryBlock == null) {
                aMemoryBlock = acquireNextBlockForWrite();
            }
            final int aBytesToCopy = (int) Math.min(aRemaining, blockSize() - aDstOffset);
            aMemoryBlock.copyFromByteArray(theData, aSrcOffset, aDstOffset, aBytesToCopy);
            aDstOffset += aBytesToCopy;
            aSrcOffset += aBytesToCopy;
            aRemaining -= aBytesToCopy;
            if (aDstOffset >= blockSize()) {
                aDstOffset = Utilities.maskIntPowerOfTwoAsInt(aDstOffset, blockSizeMask());
                mMemoryBlockChain.incrementCurrentBlockIndex();
            }
        }
        // The final offset is the starting offset plus the whole length, wrapped, which equals the
        // loop's offset. E.g. starting at 100 with 5000 bytes in 4096-byte blocks, (100 + 5000) &
        // 4095 = 1004.
        setAcquiredBlockOffset(theLength);
    }

    /**
     * Stream-style writes delegate to the append methods, so they advance the same cursor.
     */
    @Override
    public void writeByte(final byte theValue) throws IOException {
        appendByte(theValue);
    }

    /**
     * Four-byte append following the appendLong scheme; it splits when one to three bytes remain
     * in the block.
     */
    @Override
    public void writeInt(final int theValue) throws IOException {
        final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
        MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
        if (aMemoryBlock == null) {
            acquireNextBlockForWrite().putInt(aDstOffset, theValue);
            setAcquiredBlockOffset(Integer.BYTES);
            return;
        }

        final int aAvailableForBlock = blockSize() - aDstOffset;
        if(aAvailableForBlock >= Integer.BYTES) {
            aMemoryBlock.putInt(aDstOffset, theValue);
            stepToNextOffset(mMemoryBlockChain, Integer.BYTES);
        }
        else {
            ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
            aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, aAvailableForBlock);
            acquireNextBlockForWrite().copyFromByteArray(mBuffer, aAvailableForBlock, 0, Integer.BYTES - aAvailableForBlock);
            setAcquiredBlockOffset(Integer.BYTES);
        }
    }

    /**
     * Writes a fixed four-byte int, with no variable-length encoding.
     */
    @Override
    public final void writeVInt(final int theValue) throws IOException {
        writeInt(theValue);
    }

    @Override
    public final void writeLong(final long theValue) throws IOException {
        appendLong(theValue);
    }

    /**
     * Two-byte append; it splits only when a single byte remains in the block.
     */
    @Override
    public final void writeShort(final short theValue) throws IOException {
        final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
        MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
        if (aMemoryBlock == null) {
            acquireNextBlockForWrite().putShort(aDstOffset, theValue);
            setAcquiredBlockOffset(Short.BYTES);
            return;
        }

        final int aAvailableForBlock = blockSize() - aDstOffset;
        if(aAvailableForBlock >= Short.BYTES) {
            aMemoryBlock.putShort(aDstOffset, theValue);
            stepToNextOffset(mMemoryBlockChain, Short.BYTES);
        }
        else {
            ByteOrderUtil.writeShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
            aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, aAvailableForBlock);
            acquireNextBlockForWrite().copyFromByteArray(mBuffer, aAvailableForBlock, 0, Short.BYTES - aAvailableForBlock);
            setAcquiredBlockOffset(Short.BYTES);
        }
    }

    @Override
    public final void writeChar(final char theChar) throws IOException {
        appendChar(theChar);
    }

    /**
     * Writes a fixed eight-byte long, with no variable-length encoding.
     */
    @Override
    public final void writeVLong(final long theValue) throws IOException {
        appendLong(theValue);
    }

    /**
     * Eight-byte append of the double. In the split path ByteOrderUtil encodes it into mBuffer in
     * the configured order before the two copies.
     */
    @Override
    public final void writeDouble(final double theValue) throws IOException {
        final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
        MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
        if (aMemoryBlock == null) {
            acquireNextBlockForWrite().putDouble(aDstOffset, theValue);
            setAcquiredBlockOffset(Double.BYTES);
            return;
        }

        final int aAvailableForBlock = blockSize() - aDstOffset;
        if(aAvailableForBlock >= Double.BYTES) {
            aMemoryBlock.putDouble(aDstOffset, theValue);
            stepToNextOffset(mMemoryBlockChain, Double.BYTES);
        }
        else {
            ByteOrderUtil.writeDouble(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
            aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, aAvailableForBlock);
            acquireNextBlockForWrite().copyFromByteArray(mBuffer, aAvailableForBlock, 0, Double.BYTES - aAvailableForBlock);
            setAcquiredBlockOffset(Double.BYTES);
        }
    }

    /**
     * Four-byte float counterpart of writeDouble.
     */
    @Override
    public final void writeFloat(final float theValue) throws IOException {
        final int aDstOffset = mMemoryBlockChain.currentBlockOffset();
        MemoryBlock aMemoryBlock = mMemoryBlockChain.current();
        if (aMemoryBlock == null) {
            acquireNextBlockForWrite().putFloat(aDstOffset, theValue);
            setAcquiredBlockOffset(Float.BYTES);
            return;
        }

        final int aAvailableForBlock = blockSize() - aDstOffset;
        if(aAvailableForBlock >= Float.BYTES) {
            aMemoryBlock.putFloat(aDstOffset, theValue);
            stepToNextOffset(mMemoryBlockChain, Float.BYTES);
        }
        else {
            ByteOrderUtil.writeFloat(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theValue, mUseBigEndian);
            aMemoryBlock.copyFromByteArray(mBuffer, 0, aDstOffset, aAvailableForBlock);
            acquireNextBlockForWrite().copyFromByteArray(mBuffer, aAvailableForBlock, 0, Float.BYTES - aAvailableForBlock);
            setAcquiredBlockOffset(Float.BYTES);
        }
    }

    /**
     * Delegates to Utilities, passing the source accessor's chain, this area's chain and this
     * area's block geometry.
     */
    @Override
    public final void copyMemory(final long theSourcePosition, final long theTargetPosition, final long theBytesCount,
                                 final DataAreaAccessor theSourceDataAreaAccessor) {
        Utilities.copyMemory(theSourcePosition,
                             theTargetPosition,
                             theBytesCount,
                             theSourceDataAreaAccessor.get(),
                             mMemoryBlockChain,
                             mBlockSizeMask, mBlockSizeBitPosition, mBlockSize);
    }

    /**
     * Writes the UTF-8 byte count as a four-byte int, then the bytes, so the prefix counts bytes
     * rather than chars; e.g. the one-char string "é" gets a prefix of 2. A null string throws
     * NullPointerException before anything is written.
     */
    @Override
    public final void writeString(final String theValue) throws IOException {
        byte[] aBytes = theValue.getBytes(Charsets.UTF_8);
        writeInt(aBytes.length);
        write(aBytes);
    }

    /**
     * Same copy loop as write, reading from a long array. theLength is measured against the room
     * left in each block, and the source offset advances by the same count as the destination
     * offset.
     */
    @Override
    public final void writeBuffer(final long[] theData, final int theOffset, final int theLength) {
        long aRemaining = theLength;
        if (aRemaining <= 0) {
            return;
        }

        int aSrcOffset = theOffset;
        int aDstOffset = mMemoryBlockChain.currentBlockOffset();
        MemoryBlock aMemoryBlock;

        while (aRemaining > 0) {
            aMemoryBlock = mMemoryBlockChain.current();
            if (aMemoryBlock == null) {
                aMemoryBlock = acquireNextBlockForWrite();
            }
            final int aBytesToCopy = (int) Math.min(aRemaining, blockSize() - aDstOffset);
            aMemoryBlock.copyFromLongArray(theData, aSrcOffset, aDstOffset, aBytesToCopy);
            aDstOffset += aBytesToCopy;
            aSrcOffset += aBytesToCopy;
            aRemaining -= aBytesToCopy;
            if (aDstOffset >= blockSize()) {
                aDstOffset = Utilities.maskIntPowerOfTwoAsInt(aDstOffset, blockSizeMask());
                mMemoryBlockChain.incrementCurrentBlockIndex();
            }
        }
        // As in write, the final offset is the starting offset plus theLength, wrapped by the
        // mask.
        setAcquiredBlockOffset(theLength);
    }

    /**
     * Cached block size used by every boundary check in this class.
     */
    public final int blockSize() {
        return mBlockSize;
    }
}
