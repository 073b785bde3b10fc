/*
 * Implements the explicit-order put methods for a buffer whose plain puts write in big-endian
 * native order. Each big-endian put forwards to the plain put unchanged, and each little-endian
 * put reverses the bytes first, so memory holds the requested order either way. Floats and doubles
 * go through their raw bit patterns, because only integers can be byte-reversed and raw bits keep
 * NaN payloads intact. The variants with an address write at that address; the others write
 * wherever the plain put of the same type writes.
 */
package com.drasator.starrocks.batches.buffer.endianness;

import com.drasator.starrocks.batches.buffer.MemoryBuffer;

/**
 * Byte-order-specific writes over a buffer that stores values in a big-endian machine's native
 * order: big-endian values go in as they are, little-endian ones have their bytes reversed first.
 */
class BigEndianNativeMemoryBuffer extends BaseEndiannessMemoryBuffer {

  BigEndianNativeMemoryBuffer(final MemoryBuffer theMemoryBuffer) {
    super(theMemoryBuffer);
  }

  @Override
  public void putShortLittleEndian(final short theValue) {
    // Short.reverseBytes swaps the two bytes, so 0x1234 becomes 0x3412.
    putShort(Short.reverseBytes(theValue));
  }

  @Override
  public void putIntLittleEndian(final int theValue) {
    // putIntLittleEndian(1) stores 0x01000000, laid out as 01 00 00 00, the little-endian bytes of
    // 1.
    putInt(Integer.reverseBytes(theValue));
  }

  @Override
  public void putFloatLittleEndian(final float theValue) {
    // Reversing the float's raw int bits gives its little-endian layout; Float has no byte
    // reversal of its own.
    putInt(Integer.reverseBytes(Float.floatToRawIntBits(theValue)));
  }

  @Override
  public void putLongLittleEndian(final long theValue) {
    putLong(Long.reverseBytes(theValue));
  }

  @Override
  public void putDoubleLittleEndian(final double theValue) {
    putLong(Long.reverseBytes(Double.doubleToRawLongBits(theValue)));
  }

  @Override
  public void putCharLittleEndian(final char theValue) {
    // A char is two bytes, so 0x0041 is stored as 0x4100.
    putChar(Character.reverseBytes(theValue));
  }

  @Override
  public void putShortLittleEndian(final int theAddress, final short theValue) {
    putShort(theAddress, Short.reverseBytes(theValue));
  }

  @Override
  public void putIntLittleEndian(final int theAddress, final int theValue) {
    putInt(theAddress, Integer.reverseBytes(theValue));
  }

  @Override
  public void putFloatLittleEndian(final int theAddress, final float theValue) {
    putInt(theAddress, Integer.reverseBytes(Float.floatToRawIntBits(theValue)));
  }

  @Override
  public void putLongLittleEndian(final int theAddress, final long theValue) {
    putLong(theAddress, Long.reverseBytes(theValue));
  }

  @Override
  public void putDoubleLittleEndian(final int theAddress, final double theValue) {
    putLong(theAddress, Long.reverseBytes(Double.doubleToRawLongBits(theValue)));
  }

  @Override
  public void putCharLittleEndian(final int theAddress, final char theValue) {
    putChar(theAddress, Character.reverseBytes(theValue));
  }

  @Override
  public void putShortBigEndian(final short theValue) {
    // Native order already matches, so the value goes in unchanged.
    putShort(theValue);
  }

  @Override
  public void putIntBigEndian(final int theValue) {
    putInt(theValue);
  }

  @Override
  public void putFloatBigEndian(final float theValue) {
    putFloat(theValue);
  }

  @Override
  public void putLongBigEndian(final long theValue) {
    putLong(theValue);
  }

  @Override
  public void putDoubleBigEndian(final double theValue) {
    putDouble(theValue);
  }

  @Override
  public void putCharBigEndian(final char theValue) {
    putChar(theValue);
  }

  @Override
  public void putShortBigEndian(final int theAddress, final short theValue) {
    putShort(theAddress, theValue);
  }

  @Override
  public void putIntBigEndian(final int theAddress, final int theValue) {
    putInt(theAddress, theValue);
  }

  @Override
  public void putFloatBigEndian(final int theAddress, final float theValue) {
    putFloat(theAddress, theValue);
  }

  @Override
  public void putLongBigEndian(final int theAddress, final long theValue) {
    putLong(theAddress, theValue);
  }

  @Override
  public void putDoubleBigEndian(final int theAddress, final double theValue) {
    putDouble(theAddress, theValue);
  }

  @Override
  public void putCharBigEndian(final int theAddress, final char theValue) {
    putChar(theAddress, theValue);
  }
}
