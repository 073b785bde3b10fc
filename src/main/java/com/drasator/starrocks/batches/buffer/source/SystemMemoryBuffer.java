/*
 * Implements MemoryBuffer by reading and writing raw native memory at a base address that native
 * code supplies for a newly allocated write batch. It keeps its own cursor, mPosition. Relative
 * operations access base plus cursor and then advance the cursor by the value's width. The
 * address-taking variants use base plus the given offset and leave the cursor alone. The capacity
 * reported by native code is used only by available(), and writeBatch and dispose pass the batch
 * handle back to native code.
 */
package com.drasator.starrocks.batches.buffer.source;

import com.selrobex.common.base.Disposables;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;

/**
 * A {@link MemoryBuffer} implemented using System memory
 */
@SuppressWarnings("PMD.MethodNamingConventions")
public final class SystemMemoryBuffer implements MemoryBuffer {

    /**
     * Every access goes through this accessor, so the byte layout of stored values is whatever it
     * implements.
     */
    private final MemoryAccessor mSystemMemoryAccess = SystemMemoryAccessor.NATIVE_MEMORY;

    /**
     * Base address of the batch memory; every access adds an offset to it.
     */
    private final long mRootAddress;

    private final long mWriteBatchHandle;

    /**
     * Capacity reported by native code, which can differ from the requested one; only available()
     * reads it.
     */
    private final int mAllocatedCapacity;

    /**
     * Offset of the next relative access; clear and setPosition assign it directly without
     * comparing it to the capacity.
     */
    private int mPosition;

    public SystemMemoryBuffer(final int theRequestedCapacity) {
        long aWriteBatchHandle = allocateWriteBatch(theRequestedCapacity);
        mAllocatedCapacity = getCapacity(aWriteBatchHandle);
        mRootAddress = getBufferAddress(aWriteBatchHandle);

        mWriteBatchHandle = aWriteBatchHandle;
        mPosition = 0;

        Disposables.markCreated(this);
    }

    /**
     * Returns the address at the current cursor and then moves the cursor past theSize bytes. For
     * example, at position 5 a putInt writes at mRootAddress + 5 and leaves the position at 9.
     */
    private long shiftAbsoluteAddress(int theSize) {
        int aPosition = mPosition;
        mPosition += theSize;
        return mRootAddress + aPosition;
    }

    /**
     * Absolute accesses leave mPosition unchanged.
     */
    private long absoluteAddress(long theLocalAddress) {
        return mRootAddress + theLocalAddress;
    }

    @Override
    public byte getByte() {
        // Relative reads also advance the cursor: getByte moves it by 1 and getShort by 2.
        return mSystemMemoryAccess.getByte(shiftAbsoluteAddress(1));
    }

    @Override
    public byte getByte(int theAddress) {
        return mSystemMemoryAccess.getByte(absoluteAddress(theAddress));
    }

    @Override
    public void putByte(final byte theValue) {
        mSystemMemoryAccess.putByte(shiftAbsoluteAddress(1), theValue);
    }

    @Override
    public short getShort() {
        return mSystemMemoryAccess.getShort(shiftAbsoluteAddress(2));
    }

    @Override
    public void putShort(final short theValue) {
        mSystemMemoryAccess.putShort(shiftAbsoluteAddress(2), theValue);
    }

    @Override
    public void putInt(final int theValue) {
        mSystemMemoryAccess.putInt(shiftAbsoluteAddress(4), theValue);
    }

    @Override
    public void putFloat(final float theValue) {
        mSystemMemoryAccess.putFloat(shiftAbsoluteAddress(4), theValue);
    }

    @Override
    public void putLong(final long theValue) {
        mSystemMemoryAccess.putLong(shiftAbsoluteAddress(8), theValue);
    }

    @Override
    public void putDouble(final double theValue) {
        mSystemMemoryAccess.putDouble(shiftAbsoluteAddress(8), theValue);
    }

    @Override
    public void putBoolean(final boolean theValue) {
        // Reserves one byte of the cursor for the boolean.
        mSystemMemoryAccess.putBoolean(shiftAbsoluteAddress(1), theValue);
    }

    @Override
    public void putChar(final char theValue) {
        mSystemMemoryAccess.putChar(shiftAbsoluteAddress(2), theValue);
    }

    @Override
    public void putByte(final int theAddress, final byte theValue) {
        mSystemMemoryAccess.putByte(absoluteAddress(theAddress), theValue);
    }

    @Override
    public void putShort(final int theAddress, final short theValue) {
        mSystemMemoryAccess.putShort(absoluteAddress(theAddress), theValue);
    }

    @Override
    public void putInt(final int theAddress, final int theValue) {
        mSystemMemoryAccess.putInt(absoluteAddress(theAddress), theValue);
    }

    @Override
    public void putFloat(final int theAddress, final float theValue) {
        mSystemMemoryAccess.putFloat(absoluteAddress(theAddress), theValue);
    }

    @Override
    public void putLong(final int theAddress, final long theValue) {
        mSystemMemoryAccess.putLong(absoluteAddress(theAddress), theValue);
    }

    @Override
    public void putDouble(final int theAddress, final double theValue) {
        mSystemMemoryAccess.putDouble(absoluteAddress(theAddress), theValue);
    }

    @Override
    public void putBoolean(final int theAddress, final boolean theValue) {
        mSystemMemoryAccess.putBoolean(absoluteAddress(theAddress), theValue);
    }

    @Override
    public void putChar(final int theAddress, final char theValue) {
        mSystemMemoryAccess.putChar(absoluteAddress(theAddress), theValue);
    }

    @Override
    public void dispose() {
        // markReleased runs only after the native call returns; if the release throws, it is
        // skipped.
        releaseWriteBatch(mWriteBatchHandle);

        Disposables.markReleased(this);
    }

    @Override
    public void setPosition(final int thePosition) {
        mPosition = thePosition;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public void put(final int theAddress, final byte[] theData, final int theOffset, final int theLength) {
        // Bulk copy of theLength bytes starting at theData[theOffset] to base + theAddress; the
        // cursor stays where it is.
        mSystemMemoryAccess.copyFromByteArray(theData, theOffset, absoluteAddress(theAddress), theLength);
    }

    @Override
    public void writeBatch(final long theDbHandle, final boolean theIsBulkMode, final int theWrittenBytes) {
        writeBatch(theDbHandle, mWriteBatchHandle, theIsBulkMode, theWrittenBytes);
    }

    @Override
    public void clear() {
        // Only rewinds the cursor; the memory content is kept and available() again reports the
        // full capacity.
        mPosition = 0;
    }

    @Override
    public int available() {
        // Capacity minus cursor; for example, a capacity of 4096 with the position at 12 gives
        // 4084.
        return mAllocatedCapacity - mPosition;
    }

    private native void releaseWriteBatch(long theWriteBatchHandle);

    private native long allocateWriteBatch(int theRequestedCapacity);

    private native int getCapacity(long theWriteBatchHandle);

    private native long getBufferAddress(long theWriteBatchHandle);

    private native void writeBatch(long theDbHandle, long theWriteBatchHandle, boolean theIsBulkMode, int theWrittenBytes);
}
