package com.drasator.starrocks.batches.buffer;

import com.drasator.starrocks.batches.buffer.endianness.EndiannessMemoryBuffer;

/**
 * No-op buffer: every write is discarded and every read returns 0, so it holds no memory and needs
 * no cleanup.
 */
public final class DummyMemoryBuffer implements EndiannessMemoryBuffer {

  @Override
  public byte getByte(int theAddress) {
    return 0;
  }

  @Override
  public void putByte(int theAddress, byte theValue) {
    // Nothing to do
  }

  @Override
  public void putShort(int theAddress, short theValue) {
    // Nothing to do
  }

  @Override
  public void putInt(int theAddress, int theValue) {
    // Nothing to do
  }

  @Override
  public void putFloat(int theAddress, float theValue) {
    // Nothing to do
  }

  @Override
  public void putLong(int theAddress, long theValue) {
    // Nothing to do
  }

  @Override
  public void putDouble(int theAddress, double theValue) {
    // Nothing to do
  }

  @Override
  public void putBoolean(int theAddress, boolean theValue) {
    // Nothing to do
  }

  @Override
  public void putChar(int theAddress, char theValue) {
    // Nothing to do
  }

  @Override
  public byte getByte() {
    // Reads never reflect earlier writes; the result is always 0.
    return 0;
  }

  @Override
  public void putByte(byte theValue) {
    // Nothing to do
  }

  @Override
  public short getShort() {
    return 0;
  }

  @Override
  public void putShort(short theValue) {
    // Nothing to do
  }

  @Override
  public void putInt(int theValue) {
    // Nothing to do
  }

  @Override
  public void putFloat(float theValue) {
    // Nothing to do
  }

  @Override
  public void putLong(long theValue) {
    // Nothing to do
  }

  @Override
  public void putDouble(double theValue) {
    // Nothing to do
  }

  @Override
  public void putBoolean(boolean theValue) {
    // Nothing to do
  }

  @Override
  public void putChar(char theValue) {
    // Nothing to do
  }

  @Override
  public void setPosition(int thePosition) {
    // Nothing to do
  }

  @Override
  public int getPosition() {
    // Always 0, so every relative write targets address 0 and is still dropped.
    return 0;
  }

  @Override
  public void writeBatch(long theDbHandle, boolean theIsBulkMode, int theWrittenBytes) {
    // Nothing to do
  }

  @Override
  public void clear() {
    // Nothing to do
  }

  @Override
  public int available() {
    // Reports no free space, so callers that check room before writing will find none.
    return 0;
  }

  @Override
  public void putShortBigEndian(short theValue) {
    // Nothing to do
  }

  @Override
  public void putIntBigEndian(int theValue) {
    // Nothing to do
  }

  @Override
  public void putFloatBigEndian(float theValue) {
    // Nothing to do
  }

  @Override
  public void putLongBigEndian(long theValue) {
    // Nothing to do
  }

  @Override
  public void putDoubleBigEndian(double theValue) {
    // Nothing to do
  }

  @Override
  public void putCharBigEndian(char theValue) {
    // Nothing to do
  }

  @Override
  public void putShortBigEndian(int theAddress, short theValue) {
    // Nothing to do
  }

  @Override
  public void putIntBigEndian(int theAddress, int theValue) {
    // Nothing to do
  }

  @Override
  public void putFloatBigEndian(int theAddress, float theValue) {
    // Nothing to do
  }

  @Override
  public void putLongBigEndian(int theAddress, long theValue) {
    // Nothing to do
  }

  @Override
  public void putDoubleBigEndian(int theAddress, double theValue) {
    // Nothing to do
  }

  @Override
  public void putCharBigEndian(int theAddress, char theValue) {
    // Nothing to do
  }
	
	@Override
  public void putShortLittleEndian(short theValue) {
    // Nothing to do
  }

  @Override
  public void putIntLittleEndian(int theValue) {
    // Nothing to do
  }

  @Override
  public void putFloatLittleEndian(float theValue) {
    // Nothing to do
  }

  @Override
  public void putLongLittleEndian(long theValue) {
    // Nothing to do
  }

  @Override
  public void putDoubleLittleEndian(double theValue) {
    // Nothing to do
  }

  @Override
  public void putCharLittleEndian(char theValue) {
    // Nothing to do
  }

  @Override
  public void putShortLittleEndian(int theAddress, short theValue) {
    // Nothing to do
  }

  @Override
  public void putIntLittleEndian(int theAddress, int theValue) {
    // Nothing to do
  }

  @Override
  public void putFloatLittleEndian(int theAddress, float theValue) {
    // Nothing to do
  }

  @Override
  public void putLongLittleEndian(int theAddress, long theValue) {
    // Nothing to do
  }

  @Override
  public void putDoubleLittleEndian(int theAddress, double theValue) {
    // Nothing to do
  }

  @Override
  public void putCharLittleEndian(int theAddress, char theValue) {
    // Nothing to do
  }

	@Override
  public void put(int theAddress, byte[] theData, int theOffset, int theLength) {
    // Nothing to do
  }

	@Override
  public void dispose() {
    // Nothing to do
  }
}
