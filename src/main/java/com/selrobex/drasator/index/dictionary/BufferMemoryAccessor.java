/*
 * Presents a byte array as a MemoryAccessor by forwarding every call to one delegate chosen at
 * construction: an Unsafe-backed accessor when UnsafeUtil reports Unsafe is available, a plain
 * byte-array accessor otherwise. setMemory(byte[]) retargets that delegate and replaces the held
 * array, so one instance can be reused across successive buffers. getBuffer keeps returning
 * whichever array was set last. The get, put and copy methods only forward, so addresses are
 * interpreted by the delegate and this class adds no offset or checks of its own.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.memoryblock.ByteArrayMemoryAccessor;
import com.selrobex.memory.memoryblock.UnsafeByteArrayMemoryAccessor;

/**
 * The delegate field is final but the array behind it is not, so calls always reach the array most
 * recently given to the constructor or to setMemory(byte[]).
 */
public final class BufferMemoryAccessor implements MemoryAccessor {

    /** the memory accessor to which all calls are forwarded */
    private final MemoryAccessor mAccessor;

    /** the buffer this instance serves out */
    private byte[] mBuffer;

    /**
     * Create a new {@link BufferMemoryAccessor} for the specified {@code theBuffer}.
     * @param theBuffer
     */
    BufferMemoryAccessor(final byte[] theBuffer) {
        // Both fields start on the same array, and getBuffer relies on them staying paired.
        mAccessor = createMemoryAccessor(theBuffer);
        mBuffer = theBuffer;
    }

    /**
     * The implementation is chosen by UnsafeUtil.UNSAFE_AVAILABLE, and setMemory(byte[]) casts the
     * delegate by that same flag, so the two must keep choosing the same way or the cast there
     * throws ClassCastException.
     */
    private MemoryAccessor createMemoryAccessor(final byte[] theBlock) {
        return UnsafeUtil.UNSAFE_AVAILABLE ? new UnsafeByteArrayMemoryAccessor(theBlock) : new ByteArrayMemoryAccessor(theBlock);
    }

    /**
     * Set the newly read in {@code theBuffer}, pointing the existing delegate (Unsafe-based if Unsafe is available,
     * plain byte array based otherwise) at it.
     * @param theBuffer
     */
    public void setMemory(byte[] theBuffer) {
        // Branching on the flag the constructor used makes the cast match the delegate's actual
        // class. The delegate is retargeted rather than recreated because mAccessor is final.
        if (UnsafeUtil.UNSAFE_AVAILABLE) {
            ((UnsafeByteArrayMemoryAccessor)mAccessor).setMemory(theBuffer);
        } else {
            ((ByteArrayMemoryAccessor)mAccessor).setMemory(theBuffer);
        }
        // Set after the delegate is retargeted, so getBuffer reports the array that reads and
        // writes now reach.
        mBuffer = theBuffer;
    }

    /**
     * {@inheritDoc}
     */
    public byte getByte(final long theAddress) {
        // Like every accessor method below, this forwards straight to the delegate, so bounds and
        // addressing rules are whatever the chosen implementation enforces.
        return mAccessor.getByte(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    public void putByte(final long theAddress, final byte theValue) {
        mAccessor.putByte(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    public short getShort(final long theAddress) {
        return mAccessor.getShort(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    public void putShort(final long theAddress, final short theValue) {
        mAccessor.putShort(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    public int getInt(final long theAddress) {
        return mAccessor.getInt(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    public void putInt(final long theAddress, final int theValue) {
        mAccessor.putInt(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    public float getFloat(final long theAddress) {
        return mAccessor.getFloat(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    public void putFloat(final long theAddress, final float theValue) {
        mAccessor.putFloat(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    public long getLong(final long theAddress) {
        return mAccessor.getLong(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    public void putLong(final long theAddress, final long theValue) {
        mAccessor.putLong(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    public double getDouble(final long theAddress) {
        return mAccessor.getDouble(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    public void putDouble(final long theAddress, final double theValue) {
        mAccessor.putDouble(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    public boolean getBoolean(final long theAddress) {
        return mAccessor.getBoolean(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    public void putBoolean(final long theAddress, final boolean theValue) {
        mAccessor.putBoolean(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    public char getChar(final long theAddress) {
        return mAccessor.getChar(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    public void putChar(final long theAddress, final char theValue) {
        mAccessor.putChar(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    public void copyMemory(final long theSrcAddress, final long theDstAddress, final long lengthBytes) {
        // Both addresses go to the delegate unchanged, and it resolves them against its current
        // array.
        mAccessor.copyMemory(theSrcAddress, theDstAddress, lengthBytes);
    }

    /**
     * {@inheritDoc}
     */
    public void copyToNativeMemory(final long theSrcAddress, final long theDstAddress, final long lengthBytes) {
        mAccessor.copyToNativeMemory(theSrcAddress, theDstAddress, lengthBytes);
    }

    /**
     * {@inheritDoc}
     */
    public void copyFromByteArray(final byte[] theSourceArray, final int theSrcOffset, final long theDstAddress, final int theLength) {
        mAccessor.copyFromByteArray(theSourceArray, theSrcOffset, theDstAddress, theLength);
    }

    /**
     * {@inheritDoc}
     */
    public void copyFromLongArray(final long[] theSourceArray, final int theSrcOffset, final long theDstAddress, final int theLength) {
        mAccessor.copyFromLongArray(theSourceArray, theSrcOffset, theDstAddress, theLength);
    }

    /**
     * {@inheritDoc}
     */
    public void copyToByteArray(final long theSrcAddress, final byte[] theDstArray, final int theDstOffset, final int theLength) {
        mAccessor.copyToByteArray(theSrcAddress, theDstArray, theDstOffset, theLength);
    }

    /**
     * {@inheritDoc}
     */
    public void copyToLongArray(final long[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLength) {
        mAccessor.copyToLongArray(theDstArray, theSrcAddress, theDstOffset, theLength);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyToCharArray(final char[] theDstArray, final long theSrcAddress, final long theDstOffset, final long theLength) {
        mAccessor.copyToCharArray(theDstArray, theSrcAddress, theDstOffset, theLength);
    }

    /**
     * Return the buffer this instance accesses.
     * @return
     */
    public byte[] getBuffer() {
        // Returns the field itself, not a copy.
        return mBuffer;
    }

    /**
     * {@inheritDoc}
     */
    public void setMemory(long theAddress, long theLengthBytes, byte theValue) {
        // This four-argument overload fills a range through the delegate. It is unrelated to
        // setMemory(byte[]), which swaps the backing array.
        mAccessor.setMemory(theAddress, theLengthBytes, theValue);
    }
}
