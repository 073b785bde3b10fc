/*
 * Forwards every MemoryBuffer operation to one wrapped buffer, including the relative and absolute
 * puts, position handling, writeBatch, clear and available, and leaves only the byte-order methods
 * of EndiannessMemoryBuffer to subclasses. Because getPosition and setPosition delegate too, the
 * interface's default methods such as put(byte[]) and putVarInt32 read and advance the wrapped
 * buffer's position, so the wrapper and the wrapped buffer share one cursor. The wrapper owns the
 * buffer it is given, and disposing the wrapper disposes that buffer.
 */
package com.drasator.starrocks.batches.buffer.endianness;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;

public abstract class BaseEndiannessMemoryBuffer implements EndiannessMemoryBuffer {

  /**
   * Holds all data and the position; this class keeps no state of its own.
   */
  private final MemoryBuffer mMemoryBuffer;

  /* package */ BaseEndiannessMemoryBuffer(MemoryBuffer theMemoryAccessor) {
    // The constructor is package-private, so only subclasses in this package, such as those built
    // by EndiannessMemoryBuffer.createNativeWriteBatch, can wrap a buffer.
    mMemoryBuffer = theMemoryAccessor;
    Disposables.markCreated(this);
  }

  @Override
  public void setPosition(int thePosition) {
    mMemoryBuffer.setPosition(thePosition);
  }

  @Override
  public int getPosition() {
    return mMemoryBuffer.getPosition();
  }

  @Override
  public void dispose() {
    // Frees the wrapped buffer first and then marks this wrapper released; the buffer given to the
    // constructor ends its life with the wrapper.
    mMemoryBuffer.dispose();
    Disposables.markReleased(this);
  }

  @Override
  public byte getByte() {
    return mMemoryBuffer.getByte();
  }

	@Override
	public byte getByte(int theAddress) {
		return mMemoryBuffer.getByte(theAddress);
	}

  @Override
  public void putByte(byte theValue) {
    mMemoryBuffer.putByte(theValue);
  }

  @Override
  public short getShort() {
    return mMemoryBuffer.getShort();
  }

  @Override
  public void putShort(short theValue) {
    mMemoryBuffer.putShort(theValue);
  }

  @Override
  public void putInt(int theValue) {
    mMemoryBuffer.putInt(theValue);
  }

  @Override
  public void putFloat(float theValue) {
    mMemoryBuffer.putFloat(theValue);
  }

  @Override
  public void putLong(long theValue) {
    mMemoryBuffer.putLong(theValue);
  }

  @Override
  public void putDouble(double theValue) {
    mMemoryBuffer.putDouble(theValue);
  }

  @Override
  public void putBoolean(boolean theValue) {
    mMemoryBuffer.putBoolean(theValue);
  }

  @Override
  public void putChar(char theValue) {
    mMemoryBuffer.putChar(theValue);
  }

  @Override
  public void putByte(int theAddress, byte theValue) {
    mMemoryBuffer.putByte(theAddress, theValue);
  }

  @Override
  public void putShort(int theAddress, short theValue) {
    mMemoryBuffer.putShort(theAddress, theValue);
  }

  @Override
  public void putInt(int theAddress, int theValue) {
    mMemoryBuffer.putInt(theAddress, theValue);
  }

  @Override
  public void putFloat(int theAddress, float theValue) {
    mMemoryBuffer.putFloat(theAddress, theValue);
  }

  @Override
  public void putLong(int theAddress, long theValue) {
    mMemoryBuffer.putLong(theAddress, theValue);
  }

  @Override
  public void putDouble(int theAddress, double theValue) {
    mMemoryBuffer.putDouble(theAddress, theValue);
  }

  @Override
  public void putBoolean(int theAddress, boolean theValue) {
    mMemoryBuffer.putBoolean(theAddress, theValue);
  }

  @Override
  public void putChar(int theAddress, char theValue) {
    mMemoryBuffer.putChar(theAddress, theValue);
  }
	
	@Override
  public void put(int theAddress, byte[] theData, int theOffset, int theLength) {
    mMemoryBuffer.put(theAddress, theData, theOffset, theLength);
  }
	
	@Override
  public void writeBatch(long theDbHandle, boolean theIsBulkMode, int theWrittenBytes) {
    // Writing the batch is left wholly to the wrapped buffer; no byte-order conversion happens
    // here.
    mMemoryBuffer.writeBatch(theDbHandle, theIsBulkMode, theWrittenBytes);
  }
	
	@Override
	public void clear() {
		mMemoryBuffer.clear();
	}
	
	@Override
	public int available() {
		return mMemoryBuffer.available();
	}
}
