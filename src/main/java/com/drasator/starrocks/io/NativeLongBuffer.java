package com.drasator.starrocks.io;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A Byte buffer backed by a native memory allocation.
 * <p>
 * Used to transfer memory in larger blocks across the JNI boundary.
 */
public final class NativeLongBuffer implements AutoCloseable {
  /**
   * The instance of {@link java.nio.ByteBuffer} pointing to the natively allocated
   * memory block.
   */
  private ByteBuffer mByteBuffer;
  /**
   * The address of the native memory block we have allocated.
   */
  private long mNativeAddress;
  /**
   * The maximum supported capacity in bytes of this buffer.
   */
  private final int maxBufferCapacity;

  public NativeLongBuffer(long maxBufferCapacity, boolean theInit) {
    // ByteBuffer capacities are ints, so a larger request is clamped to Integer.MAX_VALUE.
    this.maxBufferCapacity = (int) Math.min(Integer.MAX_VALUE, maxBufferCapacity);
    if (theInit) {
      allocateCapacity(this.maxBufferCapacity);
    }
  }

  /**
   * Reads longs.length values from the current position and advances 8 bytes per value. The Unsafe
   * path copies straight from the native address, so at least longs.length * 8 bytes must remain.
   */
  public void readLong(long[] longs) {
    if (UnsafeUtil.UNSAFE != null) {
      int currentPos = mByteBuffer.position();
      // Shifting by 3 multiplies by Long.BYTES: 4 longs give 32 bytes.
      int len = longs.length << 3;
      SystemMemoryAccessor.NATIVE_MEMORY.copyToLongArray(longs, mNativeAddress + currentPos,
              0L, len);
      mByteBuffer.position(currentPos + len);
    } else {
      for (int i = 0; i < longs.length; i++) {
        longs[i] = mByteBuffer.getLong();
      }
    }
  }

  public long readLong() {
    if (UnsafeUtil.UNSAFE != null) {
      int currentPos = mByteBuffer.position();
      // The position moves first, but the value is read at the old position.
      mByteBuffer.position(currentPos + 8);
      return UnsafeUtil.UNSAFE.getLong(mNativeAddress + currentPos);
    } else {
      return mByteBuffer.getLong();
    }
  }

  public void putLong(long toSink) {
    mByteBuffer.putLong(toSink);
  }

  public void mark() {
    mByteBuffer.mark();
  }

  public void resetToMark() {
    mByteBuffer.reset();
  }

  public void advance(int distanceBytes) {
    int newPos = mByteBuffer.position() + distanceBytes;
    // Uses >= capacity, so a move that lands exactly on capacity is rejected, as is any negative
    // position.
    if (newPos < 0 || newPos >= mByteBuffer.capacity()) {
      throw new IndexOutOfBoundsException();
    }
    mByteBuffer.position(newPos);
  }

  public void clear() {
    mByteBuffer.clear();
  }

  public int capacity() {
    return mByteBuffer.capacity();
  }

  public int remaining() {
    return mByteBuffer.remaining();
  }

  public void limit(int newLimit) {
    mByteBuffer.limit(newLimit);
  }

  /**
   * Allocate a buffer of the requested capacity if we don't have enough
   * room.
   *
   * @return the new capacity, or -1 if the current buffer is already large enough
   */
  public int allocateCapacity(int size) {
    if (mByteBuffer == null || mByteBuffer.capacity() < size) {
      return increaseBuffer(size);
    } else {
      return -1;
    }
  }

  @Override
  public void close() {
    dispose();
  }

  public void dispose() {
    // The null check lets close() and dispose() both be called without a second free.
    if (mByteBuffer != null) {
      Disposables.markReleased(this);
      freeByteBuffer(mByteBuffer);
      mByteBuffer = null;
      // Zeroing the address stops nativeAddress() from returning freed memory.
      mNativeAddress = 0;
    }
  }

  public long nativeAddress() {
    return mNativeAddress;
  }

  public int maxCapacityBytes() {
    return maxBufferCapacity;
  }

  private int increaseBuffer(final int desiredCapacity) {
    // Growth is capped at maxBufferCapacity, so the new capacity can be smaller than requested.
    int allocateBytes = Math.min(desiredCapacity, this.maxBufferCapacity);

    if (mByteBuffer == null) {
      mByteBuffer = newByteBuffer(allocateBytes);
      mNativeAddress = nativeAddress(mByteBuffer);
      Disposables.markCreated(this);
    } else {
      ByteBuffer newBuffer = newByteBuffer(allocateBytes);
      // Only the bytes before the old position are copied, and the new position ends just after
      // them. Limit and mark are not carried over.
      if (mByteBuffer.position() > 0) {
        newBuffer.put(mByteBuffer.flip());
      }
      // The old buffer is freed only after the copy, because the copy reads from it.
      freeByteBuffer(mByteBuffer);
      mByteBuffer = newBuffer;
      mNativeAddress = nativeAddress(mByteBuffer);
    }
    assert (mNativeAddress % 8 == 0) : "address should be 8 byte aligned";
    return mByteBuffer.capacity();
  }

  private ByteBuffer newByteBuffer(int size) {
    // Native order makes ByteBuffer reads and writes agree with the Unsafe reads in readLong.
    return allocateByteBuffer(size).order(ByteOrder.nativeOrder());
  }

  private static native java.nio.ByteBuffer allocateByteBuffer(final int capacity);

  private static native long nativeAddress(final java.nio.ByteBuffer buf);

  private native static void freeByteBuffer(final ByteBuffer buf);
}
